/*
 * Keeps session and appearance settings in a Preferences DataStore. Every value is a Flow mapped
 * from the same data stream, and every write is a suspend setter that runs one edit. Login stores
 * a token, a JSON-serialized User and a logged-in flag. The two-factor step keeps a pending user
 * ID and username in their own keys, and passing null to their setters removes them. Appearance
 * pairs a skin id with an optional dark-mode flag, where a missing flag means follow the system.
 * logout drops only the session keys, while clearAll wipes every key.
 */
package cn.belmedex.mtclab.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import cn.belmedex.mtclab.data.model.User
import cn.belmedex.mtclab.ui.theme.skin.AppearancePrefs
import cn.belmedex.mtclab.ui.theme.skin.Skin
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore 持久化存储仓库
 * 用于保存登录凭据、用户信息等
 * 支持暗色模式保存
 */
@Singleton
class DataStoreRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * These strings are the stored key names, so renaming one leaves values saved under the old
     * name unread.
     */
    companion object {
        private val TOKEN_KEY = stringPreferencesKey("auth_token")
        private val USER_KEY = stringPreferencesKey("user_data")
        private val IS_LOGGED_IN_KEY = booleanPreferencesKey("is_logged_in")
        private val PENDING_2FA_USER_ID_KEY = intPreferencesKey("pending_2fa_user_id")
        /**
         * appearance and isDarkMode both read this key, and setDarkMode and setDarkModeOrSystem
         * both write it, but only setDarkModeOrSystem can remove it.
         */
        private val DARK_MODE_KEY = booleanPreferencesKey("dark_mode")
        private val PENDING_USERNAME_KEY = stringPreferencesKey("pending_username")
        private val SKIN_KEY = stringPreferencesKey("ui_skin")
    }
    
    /**
     * The same Gson instance serializes in saveUser and parses in the user flow, so both sides use
     * the same JSON field mapping.
     */
    private val gson = Gson()

    /** 外观偏好（皮肤 + 深色）。深色 null = 默认，跟随系统。 */
    val appearance: Flow<AppearancePrefs> = context.dataStore.data.map { prefs ->
        AppearancePrefs(
            skin = Skin.of(prefs[SKIN_KEY]),
            darkMode = prefs[DARK_MODE_KEY]
        )
    }

    suspend fun setSkin(skin: Skin) {
        // Only the id is stored, and appearance turns it back into a Skin through Skin.of.
        context.dataStore.edit { it[SKIN_KEY] = skin.id }
    }

    /** 深色：null = 默认跟随系统，true/false = 强制。 */
    suspend fun setDarkModeOrSystem(dark: Boolean?) {
        // Passing null removes the key instead of writing false, so appearance then emits darkMode
        // null rather than a forced light mode.
        context.dataStore.edit { if (dark == null) it.remove(DARK_MODE_KEY) else it[DARK_MODE_KEY] = dark }
    }

    /** 获取 Token */
    val token: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[TOKEN_KEY]
    }
    
    /** 获取用户信息 */
    val user: Flow<User?> = context.dataStore.data.map { preferences ->
        preferences[USER_KEY]?.let { json ->
            try {
                // Parsing reruns on each emission of the data stream, including emissions caused
                // by edits to unrelated keys.
                gson.fromJson(json, User::class.java)
            } catch (e: Exception) {
                // Malformed or incompatible JSON yields a null user instead of throwing inside
                // map, which would end the flow for its collectors.
                null
            }
        }
    }
    
    /** 获取登录状态 */
    val isLoggedIn: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[IS_LOGGED_IN_KEY] ?: false
    }

    /** 2FA过渡状态：待验证的用户ID */
    val pending2faUserId: Flow<Int?> = context.dataStore.data.map { preferences ->
        preferences[PENDING_2FA_USER_ID_KEY]
    }

    /** 获取暗色模式设置 */
    val isDarkMode: Flow<Boolean?> = context.dataStore.data.map { preferences ->
        preferences[DARK_MODE_KEY]
    }

    /** 2FA过渡状态：待验证的用户名 */
    val pendingUsername: Flow<String?> = context.dataStore.data.map { preferences ->
        preferences[PENDING_USERNAME_KEY]
    }
    
    /** 保存 Token */
    suspend fun saveToken(token: String) {
        // Each setter commits its own edit, so a login that calls saveToken, saveUser and
        // setLoggedIn makes three commits, and a collector can see the token before the flag turns
        // true.
        context.dataStore.edit { preferences ->
            preferences[TOKEN_KEY] = token
        }
    }
    
    /** 保存用户信息 */
    suspend fun saveUser(user: User) {
        context.dataStore.edit { preferences ->
            preferences[USER_KEY] = gson.toJson(user)
        }
    }
    
    /** 设置登录状态 */
    suspend fun setLoggedIn(isLoggedIn: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_LOGGED_IN_KEY] = isLoggedIn
        }
    }

    /** 保存2FA过渡状态的用户ID */
    suspend fun savePending2faUserId(userId: Int?) {
        context.dataStore.edit { preferences ->
            if (userId != null) {
                preferences[PENDING_2FA_USER_ID_KEY] = userId
            } else {
                // Removing the key makes pending2faUserId emit null, the same as a fresh install.
                preferences.remove(PENDING_2FA_USER_ID_KEY)
            }
        }
    }

    /** 保存2FA过渡状态的用户名 */
    suspend fun savePendingUsername(username: String?) {
        context.dataStore.edit { preferences ->
            if (username != null) {
                preferences[PENDING_USERNAME_KEY] = username
            } else {
                preferences.remove(PENDING_USERNAME_KEY)
            }
        }
    }

    /** 设置暗色模式 */
    suspend fun setDarkMode(isDarkMode: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[DARK_MODE_KEY] = isDarkMode
        }
    }

    /** 登出 - 清除所有登录相关信息 */
    suspend fun logout() {
        context.dataStore.edit { preferences ->
            preferences.remove(TOKEN_KEY)
            preferences.remove(USER_KEY)
            // The flag is written as false rather than removed, and isLoggedIn maps a missing key
            // to false as well, so both states read the same.
            preferences[IS_LOGGED_IN_KEY] = false
            // _pending 键保留，暗色模式也保留
        }
    }
    
    /** 清除所有数据 */
    suspend fun clearAll() {
        // This also drops the skin and dark-mode keys, so appearance then emits Skin.of(null) with
        // darkMode null.
        context.dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
