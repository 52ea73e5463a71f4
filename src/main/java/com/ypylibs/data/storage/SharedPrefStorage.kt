/*
 * Keeps session values and timestamps in one private preferences file, app_prefs. get and put
 * accept only String, Int, Long and Boolean, and throw for any other type. Writes use apply().
 * isLoggedIn and saveUser share the keys id and user_token, so saving a user with a positive id
 * and a non-empty token makes isLoggedIn true.
 */
package com.ypylibs.data.storage

import android.content.Context
import com.ypylibs.data.model.UserModel
import kotlin.reflect.KClass

/** The app's preferences; missing values read as "", 0, 0L or false. */
class SharedPrefStorage(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, clazz: KClass<T>): T = when (clazz) {
        String::class -> prefs.getString(key, "") ?: ""
        Int::class -> prefs.getInt(key, 0)
        Long::class -> prefs.getLong(key, 0L)
        Boolean::class -> prefs.getBoolean(key, false)
        else -> throw IllegalArgumentException("Unsupported type $clazz")
    } as T

    fun put(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> throw IllegalArgumentException("Unsupported type ${value.javaClass}")
        }
        editor.apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** True when the time stored under key is older than duration ms (or absent); the time is then renewed. */
    fun isExpired(key: String, duration: Long): Boolean {
        val now = System.currentTimeMillis()
        // For example, with duration 60000 and a time stored 30 s ago, 30000 < 60000 gives false
        // and nothing is written. An absent key reads 0, so now exceeds any ordinary duration.
        if (now - prefs.getLong(key, 0L) < duration) return false
        put(key, now)
        return true
    }

    fun isLoggedIn(): Boolean = get("id", Long::class) > 0 && get("user_token", String::class).isNotEmpty()

    fun saveUser(user: UserModel) {
        put("id", user.id)
        put("user_name", user.name ?: "")
        put("user_email", user.email ?: "")
        put("user_avatar", user.img ?: "")
        put("user_token", user.token ?: "")
    }
}
