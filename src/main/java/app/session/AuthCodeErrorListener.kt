package app.session

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import timber.log.Timber

/**
 * Every request failure dispatches false with null. The error type only changes logging, and
 * connectivity failures omit the throwable.
 */
class AuthCodeErrorListener(private val component: AppComponent, private val callback: CallbackDispatcher) :
    Response.ErrorListener {
  override fun onErrorResponse(error: VolleyError) {
    when (error) {
      is NetworkError,
      is NoConnectionError,
      is TimeoutError -> {
        Timber.d.m("authCodeStatus=networkError %s", describeNetwork(component.context))
      }

      else -> {
        Timber.d.d(error, "authCodeStatus=networkError %s", describeNetwork(component.context))
      }
    }
    callback.dispatch(false,
      null
    )
  }
}
