/*
 * Keeps the signed-in session (two tokens, user id, email, display name) in one encrypted
 * preferences file, one key per value. The property setters write one key at a time through edit,
 * while saveSession and clearSession change all five keys in a single batch.
 */
package com.prilalio.nav.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Tempat menyimpan token login di HP. Kalau ada apa-apa dan gak bisa nyala
 * (misal crash), fungsinya otomatis "pura-pura" kosong biar aplikasi tetap
 * jalan. Jadi jangan sampai aplikasi mati cuma gara-gara token/token boleh hilang.
 */

class TokenStore(context: Context) {

    /**
     * runCatching catches any error from building the key or the file, and getOrNull turns it into
     * null; this happens once per instance and is never retried.
     */
    private val prefs: SharedPreferences? = runCatching {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()

    var accessToken: String?
        get() = prefs?.getString(KEY_ACCESS, null)
        set(v) = edit(v, KEY_ACCESS)

    var refreshToken: String?
        get() = prefs?.getString(KEY_REFRESH, null)
        set(v) = edit(v, KEY_REFRESH)

    /**
     * The id is stored as a string, so the getter returns 0 when it is missing or does not parse,
     * e.g. "abc" gives 0.
     */
    var userId: Long
        get() = prefs?.getString(KEY_UID, null)?.toLongOrNull() ?: 0L
        set(v) { prefs?.edit()?.putString(KEY_UID, v.toString())?.apply() }

    var email: String?
        get() = prefs?.getString(KEY_EMAIL, null)
        set(v) = edit(v, KEY_EMAIL)

    var displayName: String?
        get() = prefs?.getString(KEY_NAME, null)
        set(v) = edit(v, KEY_NAME)

    /**
     * Both tokens must be non-blank, so a token of only spaces counts as signed out.
     */
    val signedIn: Boolean get() = !accessToken.isNullOrBlank() && !refreshToken.isNullOrBlank()

    /**
     * A null displayName is saved as "", so the displayName getter then returns "" instead of
     * null; apply writes in the background.
     */
    fun saveSession(accessToken: String, refreshToken: String, userId: Long, email: String, displayName: String?) {
        prefs?.edit()
            ?.putString(KEY_ACCESS, accessToken)
            ?.putString(KEY_REFRESH, refreshToken)
            ?.putString(KEY_UID, userId.toString())
            ?.putString(KEY_EMAIL, email)
            ?.putString(KEY_NAME, displayName ?: "")
            ?.apply()
    }

    fun clearSession() {
        prefs?.edit()
            ?.remove(KEY_ACCESS)
            ?.remove(KEY_REFRESH)
            ?.remove(KEY_UID)
            ?.remove(KEY_EMAIL)
            ?.remove(KEY_NAME)
            ?.apply()
    }

    /**
     * Null removes the key instead of storing null; with no prefs it returns without writing.
     */
    private fun edit(v: String?, key: String) {
        val e = prefs?.edit() ?: return
        if (v == null) e.remove(key) else e.putString(key, v)
        e.apply()
    }

    private companion object {
        const val FILE = "prilalio_account"
        const val KEY_ACCESS = "access"
        const val KEY_REFRESH = "refresh"
        const val KEY_UID = "uid"
        const val KEY_EMAIL = "email"
        const val KEY_NAME = "name"
    }
}
