/*
 * Persists the push token under fcm_token in the user store, asynchronously through apply.
 */
package app.session

import app.store.AppStores

object FcmTokenSaver {
    fun save(token: String) = AppStores.store.prefs.edit().putString("fcm_token", token).apply()
}
