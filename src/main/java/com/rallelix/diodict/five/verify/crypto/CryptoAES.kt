package com.rallelix.diodict.five.verify.crypto

import android.util.Base64
import com.rallelix.diodict.common.setting.DictSettings
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class CryptoAES {
    // The IV is the first 16 characters of the configured key.
    private fun createCipher(opmode: Int): Cipher {
        val cipher= Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKeySpec=SecretKeySpec(DictSettings.getAESKey().toByteArray(Charsets.UTF_8),"AES")
        val iv = IvParameterSpec(DictSettings.getAESKey().substring(0,16).toByteArray(Charsets.UTF_8))
        cipher.init(opmode,secretKeySpec,iv)
        return cipher
    }

    fun decryptString(encrypted:String):String{
        // Flag 0 is Base64.DEFAULT. Malformed Base64 throws here, before the runCatching guard.
        val data = Base64.decode(encrypted,0)
        // A key that does not fit (Define.AES_KEY is a placeholder) decrypts nothing: no text.
        val cipher=runCatching { createCipher(Cipher.DECRYPT_MODE) }.getOrElse { return "" }
        // A wrong key or damaged data makes doFinal throw, and this is not caught.
        val dataDecrypted=cipher.doFinal(data)
        return String(dataDecrypted, Charsets.UTF_8)
    }
}
