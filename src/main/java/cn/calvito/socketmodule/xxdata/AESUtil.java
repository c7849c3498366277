/*
 * Both directions share one helper that makes a fresh Cipher for each call, so no cipher state
 * carries over from one message to the next.
 */
package cn.calvito.socketmodule.xxdata;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS#5 padding, as every message to and from the controller is sent.
 */
public class AESUtil {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        // doFinal throws on input whose length is not a multiple of 16, or whose padding is wrong
        // after decryption.
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init throws unless the key is 16, 24 or 32 bytes long and the IV is 16 bytes long.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
