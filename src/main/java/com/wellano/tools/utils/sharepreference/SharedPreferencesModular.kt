/*
 * Reads and writes strings and booleans, each call opening the private file named by table afresh.
 * A get right after a put sees the new value, because apply updates the in-memory copy before the
 * disk write.
 */
package com.wellano.tools.utils.sharepreference

import android.content.Context

/**
 * Base of the app's preference stores: each value lives in the private SharedPreferences file
 * named by `table`.
 */
open class SharedPreferencesModular {
    companion object {
        fun getSharedString(context: Context, key: String, defValue: String, table: String): String? {
            // Gives defValue when the key is absent; the nullable return type follows the platform
            // getter.
            return context.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, defValue)
        }

        fun putSharedString(context: Context, key: String, value: String, table: String) {
            // apply writes to disk in the background and reports no failure.
            context.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putString(key, value).apply()
        }

        fun getSharedBoolean(context: Context, key: String, defValue: Boolean, table: String): Boolean {
            return context.getSharedPreferences(table, Context.MODE_PRIVATE).getBoolean(key, defValue)
        }

        fun putSharedBoolean(context: Context, key: String, value: Boolean, table: String) {
            context.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
        }
    }
}
