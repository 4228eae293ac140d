/*
 * Handles a failed auth-code request. Connectivity failures and timeouts are logged as warnings
 * with the network description, and any other error is logged as an error with its stack. In every
 * case the callback then receives failure with no code.
 */
package app.session

import app.session.NetworkStateReceiver.describeNetwork
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import timber.log.Timber

class AuthCodeErrorListener(private val component: AppComponent, private val callback: CallbackDispatcher) :
    Response.ErrorListener {
  override fun onErrorResponse(error: VolleyError) {
    when (error) {
      is NetworkError,
      is NoConnectionError,
      is TimeoutError -> {
        Timber.w("authCodeStatus=networkError %s", describeNetwork(component.context))
      }

      else -> {
        Timber.e(error, "authCodeStatus=networkError %s", describeNetwork(component.context))
      }
    }
    callback.dispatch(false,
      null
    )
  }
}
