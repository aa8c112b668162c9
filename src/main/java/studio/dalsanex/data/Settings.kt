/*
 * Keeps app settings in two stores: plain preferences (proxy URL, aspect, a boolean flag, device
 * id) live in a Preferences DataStore, read as Flows and written by suspend setters, while the API
 * key and login session live in encrypted SharedPreferences, read and written synchronously. A
 * saved session is tied to the server base it was saved for, so its token is only returned for
 * that same base.
 */
package studio.dalsanex.data

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Settings(private val context: Context) {
    private val proxy = stringPreferencesKey("proxy")
    private val ratio = stringPreferencesKey("aspect")
    private val device = stringPreferencesKey("device")
    private val own = booleanPreferencesKey("")

    /**
     * A stored blank value counts as unset, so saving an empty proxy brings back the built-in
     * default.
     */
    val proxyUrl: Flow<String> = context.studioSettings.data.map { it[proxy]?.ifBlank { null } ?: "https://gallery.example" }
    val aspect: Flow<String> = context.studioSettings.data.map { it[ratio] ?: "Landscape" }
    val useOwn: Flow<Boolean> = context.studioSettings.data.map { it[own] ?: false }

    suspend fun setProxy(value: String) {
        // Drops surrounding whitespace and every trailing slash, so " host/ " is stored as "host".
        context.studioSettings.edit { it[proxy] = value.trim().trimEnd('/') }
    }

    suspend fun setAspect(value: String) {
        context.studioSettings.edit { it[ratio] = value }
    }

    suspend fun setOwn(value: Boolean) {
        context.studioSettings.edit { it[own] = value }
    }

    // Returns the stored device id, creating and persisting a random one on first use.
    suspend fun deviceToken(): String {
        var token = ""
        context.studioSettings.edit {
            // The id is written back even when it already existed; edit runs this lambda before
            // returning, so token is set by the return below.
            token = it[device] ?: UUID.randomUUID().toString()
            it[device] = token
        }
        return token
    }

    /**
     * Builds a new encrypted preferences instance on every call, keyed by an AES-256-GCM master
     * key; each secret accessor below goes through it.
     */
    private fun secrets(): SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "owner-key",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun apiKey(): String = secrets().getString("key", "").orEmpty()

    var key: String
        get() = apiKey()
        /**
         * JvmName keeps this generated setter from clashing with the JVM signature of the setKey
         * function below.
         */
        @JvmName("putKey") set(value) = setKey(value)

    fun setKey(value: String) {
        val saved = secrets().edit().putString("key", value.trim()).commit()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(saved) { "The key could not be saved securely." }
    }

    fun sessionToken(base: String): String {
        val saved = secrets()
        // Only trailing slashes are dropped before comparing, so base "host/" matches a session
        // saved for "host"; any other base yields an empty token.
        return if (saved.getString("session-base", "") == base.trimEnd('/')) {
            saved.getString("session", "").orEmpty()
        } else {
            ""
        }
    }

    fun sessionEmail(): String = secrets().getString("session-email", "").orEmpty()

    fun mustChangePassword(): Boolean = secrets().getBoolean("session-change", false)

    fun adminSession(): Boolean = secrets().getBoolean("session-admin", false)

    fun saveSession(base: String, token: String, email: String, change: Boolean, admin: Boolean) {
        val saved = secrets().edit()
            .putString("session-base", base.trimEnd('/'))
            .putString("session", token)
            .putString("session-email", email)
            .putBoolean("session-change", change)
            .putBoolean("session-admin", admin)
            .commit()
        check(saved) { "Your session could not be saved securely." }
    }

    /**
     * After removal the session getters fall back to their empty-string or false defaults.
     */
    fun clearSession() {
        secrets().edit()
            .remove("session-base")
            .remove("session")
            .remove("session-email")
            .remove("session-change")
            .remove("session-admin")
            .commit()
    }
}
