/*
 * Property delegate that stores one String under key in the "game_prefs" file; writes use apply,
 * so they return before reaching disk.
 */
package com.qualevel.game.utils

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A String property kept in the app's SharedPreferences under [key].
 */
class SharedPref(context: Context, private val key: String, private val default: String) :
    ReadWriteProperty<Any?, String> {

    private val prefs = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE)

    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        // The elvis operator guards the platform-typed result; a missing key already yields
        // default.
        return prefs.getString(key, default) ?: default
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
