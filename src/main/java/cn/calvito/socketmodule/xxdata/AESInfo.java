/*
 * Builds one shared set of link keys on first use and hands it out from then on; the key text read
 * at that moment is kept, so later changes to SocketApp.aesKey are not seen.
 */
package cn.calvito.socketmodule.xxdata;

import cn.calvito.socketmodule.SocketApp;

import java.util.Arrays;

/**
 * Keys and IVs of the controller link. The tree holds no other key material: all four are
 * SocketApp.aesKey, zero-padded to the 16 bytes of an AES-128 key, so getInstance must run after
 * SocketApp.onCreate has set aesKey.
 */
public class AESInfo {
    private static AESInfo instance;

    public byte[] sendKey;
    public byte[] sendIv;
    public byte[] receiveKey;
    public byte[] receiveIv;

    private AESInfo(String aesKey) {
        // Arrays.copyOf pads a shorter byte form with zeros and cuts a longer one to 16 bytes;
        // getBytes uses the platform charset.
        sendKey = Arrays.copyOf(aesKey.getBytes(), 16);
        // All four fields refer to one array, so writing into any of them changes the others.
        sendIv = sendKey;
        receiveKey = sendKey;
        receiveIv = sendKey;
    }

    public static AESInfo getInstance() {
        if (instance == null) instance = new AESInfo(SocketApp.aesKey);
        return instance;
    }
}
