/*
 * Builds a token from the current epoch seconds and an HMAC-SHA256 over package, version code and
 * those seconds, keyed by the given secret.
 */
package id.weltazo.exambro

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * App token for the exambro_app cookie: "<epoch seconds>.<hex HMAC-SHA256>", the HMAC keyed by the
 * secret over "<package>:<version code>:<seconds>", so a server holding the secret can check it.
 */
object AppToken {

    fun create(secret: String, packageName: String, versionCode: Int): String {
        val seconds = System.currentTimeMillis() / 1000
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sig = mac.doFinal("$packageName:$versionCode:$seconds".toByteArray(Charsets.UTF_8))
        // %02x gives each MAC byte two lowercase hex digits, with negative bytes shown unsigned,
        // so the 32-byte MAC always yields 64 characters.
        return "$seconds." + sig.joinToString("") { "%02x".format(it) }
    }
}
