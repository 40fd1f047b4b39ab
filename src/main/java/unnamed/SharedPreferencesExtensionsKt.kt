/*
 * Single-change SharedPreferences helpers: each opens an editor, makes one change and commits it
 * with apply(), which writes in the background.
 */
package unnamed

import android.content.SharedPreferences

fun SharedPreferences.remove(key: String) {
    val editor = edit()
    editor.remove(key)
    editor.apply()
}

fun SharedPreferences.putValue(key: String, value: Any?) {
    val editor = edit()
    // String? also matches null, so a null value goes to putString.
    when(value) {
        is String? -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Boolean -> editor.putBoolean(key, value)
        is Float -> editor.putFloat(key, value)
        is Long -> editor.putLong(key, value)
        else -> throw UnsupportedOperationException("Not yet implemented")
    }
    editor.apply()
}
