/*
 * A bodiless class whose constructor takes a context and a SecurePrefs without storing either.
 */
package app.session

import android.content.Context

class BiometricAuthManager(context: Context, secureStore: SecurePrefs)
