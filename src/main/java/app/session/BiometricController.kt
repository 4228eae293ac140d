/*
 * A bodiless class whose constructor takes a BiometricAuthManager without storing it.
 */
package app.session

class BiometricController(biometricAuthManager: BiometricAuthManager)
