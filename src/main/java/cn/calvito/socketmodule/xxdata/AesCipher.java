/*
 * Passes calls straight to AESUtil; the string form of decrypt decodes the bytes with the
 * platform's default charset.
 */
package cn.calvito.socketmodule.xxdata;

/**
 * The schedule screen's name for AESUtil; its decrypt gives the plain text.
 */
public class AesCipher {

    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        return AESUtil.encrypt(key, iv, data);
    }

    public static String decrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        return new String(AESUtil.decrypt(key, iv, data));
    }
}
