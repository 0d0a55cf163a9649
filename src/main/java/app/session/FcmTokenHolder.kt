/*
 * Process-wide holder for the current push token, marked volatile for cross-thread reads, plus a
 * supervised IO scope.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object FcmTokenHolder {
    @Volatile
    var fcmToken: String? = null
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
