/*
 * Process-wide access to two private SharedPreferences files. init must run before either property
 * is read, since both are lateinit.
 */
package app.store

import android.content.Context
import android.content.SharedPreferences

object AppStores {
    lateinit var store: UserStore
    lateinit var secureStore: SharedPreferences

    fun init(context: Context) {
        store = UserStore(context.getSharedPreferences("user_store", Context.MODE_PRIVATE))
        secureStore = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)
    }
}
