/*
 * Posts a push token as the raw body to the configured API base URL plus /push/token, with the
 * stored access token as a Bearer header, on the IO dispatcher. A response outside 200 to 299 is
 * thrown as an IOException.
 */
package app.session

import app.store.AppStores
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FcmTokenBinder {
    suspend fun bind(token: String) = withContext(Dispatchers.IO) {
        // AppStores.init must have run first, because store is lateinit. The default URL applies
        // only when the key is absent.
        val base = AppStores.store.prefs.getString("api_base_url", "http://localhost:8080")
        val connection = URL("$base/push/token").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${SessionStore.accessToken()}")
        connection.outputStream.use { it.write(token.toByteArray()) }
        if (connection.responseCode !in 200..299) throw IOException("push token bind: HTTP ${connection.responseCode}")
    }
}
