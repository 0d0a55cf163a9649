/*
 * Process-wide session flags. The access token is read from the secure store on each call.
 */
package app.session

import app.store.AppStores

object SessionStore {
    var freshToken: String? = null
    var logoutFlag: Boolean? = null
    var verificationStatus = VerificationStatus.Unknown

    fun accessToken(): String? = AppStores.secureStore.getString("access_token", null)
}
