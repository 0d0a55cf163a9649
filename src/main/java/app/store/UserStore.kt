/*
 * Thin wrapper that exposes a SharedPreferences instance.
 */
package app.store

import android.content.SharedPreferences

class UserStore(val prefs: SharedPreferences)
