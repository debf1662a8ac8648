/*
 * Keeps the phone number, owner token and role flags in one private SharedPreferences file that
 * every function here reads or writes. Numbers pass through normalize before being stored or
 * compared. Changing the number drops the old token, so token() later generates a new one.
 * isAuthenticated only returns true after saveLogin, or setAdmin plus a login flag, has been
 * written.
 */
package com.weltaro

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.security.SecureRandom

object SessionIdentity {
    private const val PREFS = "weltaro_sync"
    private const val PHONE = "telefono"
    private const val TOKEN = "owner_token"
    private const val AUTHENTICATED = "authenticated"
    private const val ADMIN = "admin"
    private const val ROLE_KNOWN = "role_known"

    /**
     * Trims, removes every space, then drops one leading +34 or 0034; for example " +34 600 11 22"
     * becomes "6001122".
     */
    fun normalize(phone: String): String = phone.trim()
        .replace(" ", "")
        .let {
            when {
                it.startsWith("+34") -> it.removePrefix("+34")
                it.startsWith("0034") -> it.removePrefix("0034")
                else -> it
            }
        }
        .trim()
    /**
     * Normalizes the stored value again and turns a missing or empty result into null.
     */
    fun get(context: Context): String? = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(PHONE, null)?.let(::normalize)?.takeIf { it.isNotEmpty() }

    fun save(context: Context, phone: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val normalized = normalize(phone)
        // Al cambiar de teléfono se olvida el token anterior.
        val editor = prefs.edit()
        // The token is removed only when a non-blank number was stored before and differs after
        // normalization, so a first save keeps any existing token.
        if (!prefs.getString(PHONE, null)?.let(::normalize).isNullOrBlank() && prefs.getString(PHONE, null)?.let(::normalize) != normalized) {
            editor.remove(TOKEN)
        }
        editor.putString(PHONE, normalized)
        editor.apply()
        // Arranca la sincronización de ubicación solo si ya hay permiso de ubicación.
        if (ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            LocationSyncService.start(context)
        }
    }

    /**
     * Writes the whole login in one edit and sets both AUTHENTICATED and ROLE_KNOWN, which
     * isAuthenticated needs.
     */
    fun saveLogin(context: Context, phone: String, token: String, isAdmin: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PHONE, normalize(phone))
            .putString(TOKEN, token)
            .putBoolean(AUTHENTICATED, true)
            .putBoolean(ADMIN, isAdmin)
            .putBoolean(ROLE_KNOWN, true)
            .apply()
    }

    fun isAdmin(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(ADMIN, false)

    /**
     * Also marks the role as known, which isAuthenticated requires.
     */
    fun setAdmin(context: Context, isAdmin: Boolean) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(ADMIN, isAdmin).putBoolean(ROLE_KNOWN, true).apply()

    /**
     * True only when a login was recorded, the role is known, and get returns a non-blank number.
     */
    fun isAuthenticated(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(AUTHENTICATED, false)
            && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ROLE_KNOWN, false)
            && !get(context).isNullOrBlank()

    /** Número propio si la SIM/operador lo expone; si no, null. */
    fun detect(context: Context): String? = runCatching {
        // Any exception thrown during the lookup is caught by runCatching and gives null, as does
        // a missing service or a blank number.
        val tm = context.getSystemService(TelephonyManager::class.java)
        @Suppress("DEPRECATION")
        tm?.line1Number?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun token(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(TOKEN, null)
        // Reuses the stored token until save clears it on a phone change.
        if (!existing.isNullOrBlank()) return existing
        val random = SecureRandom()
        // Appends 32 digits from 0 to 9, so the token is always 32 characters and leading zeros
        // are kept.
        val generated = buildString { repeat(32) { append(random.nextInt(10)) } }
        prefs.edit().putString(TOKEN, generated).apply()
        return generated
    }
}
