/*
 * Stand-in for the host SDK (not the real one): one SQLite database per instance, and AES
 * encryption of stored values when the instance has an encryption key.
 */
package com.moengage.core.internal.storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.utils.getApplicationContext
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val IV_LENGTH = 12

private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
    val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    return Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
    }
}

fun Context.encryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    val key = sdkInstance.initConfig.encryptionKey ?: return value
    val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
    val encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.toByteArray())
    return Base64.getEncoder().encodeToString(iv + encrypted)
}

fun Context.decryptValueIfRequired(sdkInstance: SdkInstance, value: String): String {
    val key = sdkInstance.initConfig.encryptionKey ?: return value
    val bytes = Base64.getDecoder().decode(value)
    val iv = bytes.copyOfRange(0, IV_LENGTH)
    return String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH))
}

object StorageProvider {
    private val adapters = ConcurrentHashMap<String, DbAdapter>()

    /** Unencrypted and encrypted instances of one app id get separate databases. */
    fun getDbAdapter(context: Context, sdkInstance: SdkInstance): DbAdapter {
        val suffix = if (sdkInstance.initConfig.encryptionKey != null) "_encrypted" else ""
        val name = "MOEInteractions_${sdkInstance.instanceMeta.instanceId}$suffix"
        return adapters.getOrPut(name) { DbAdapter(getApplicationContext(context), name) }
    }
}
