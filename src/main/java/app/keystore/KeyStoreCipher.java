/*
 * Encrypts strings with AES-GCM under a random 16-byte key, and stores that key in preferences,
 * wrapped by an RSA key pair held in the Android keystore under one alias. The constructor creates
 * the pair, the AES key and a fixed IV when any of them is missing. encrypt puts a fresh random IV
 * in front of each result. encode uses the stored IV, so equal input gives equal output. decrypt
 * and decode read both forms: first the IV-prefixed form, then the stored-IV form. Public methods
 * catch every exception and return an empty string.
 */
package app.keystore;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {

    /**
     * One alias names the key pair at creation, at lookup of the public certificate and at lookup
     * of the private key.
     */
    private static final String KEYSTORE_ALIAS = "KEYSTORE_JBL";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * With a 12-byte IV and a 16-byte GCM tag, any IV-prefixed result is at least 28 bytes;
     * decryptAes uses that bound to pick a format.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 16;

    private KeyStore keyStore;
    private PreferenceStorage preferences;

    public KeyStoreCipher(Context context, PreferenceStorage preferences) {
        try {
            this.preferences = preferences;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore is loaded without a stream or password.
            keyStore.load(null);

            // The key pair and the AES key are created together, when the alias or the stored AES
            // key is absent. An existing pair reuses the stored AES key, which all earlier
            // ciphertexts depend on.
            if (!keyStore.containsAlias(KEYSTORE_ALIAS) || preferences.getAesKey().isEmpty()) {

                // The stored IV is cleared first; generateAndStoreKey then writes a new one
                // together with the new wrapped key.
                preferences.setIv("");
                // The pair has to exist before generateAndStoreKey, because rsaEncrypt reads the
                // public key from the certificate under this alias.
                createKeyPairForDevice(context);
                generateAndStoreKey();
            }

        } catch (Exception e) {
            // On failure the object is still constructed, and later calls that reach missing keys
            // throw inside the public methods, which then return "".
            e.printStackTrace();
        }
    }

    public String encrypt(String dataToEncrypt) {
        try {
            return encryptAes(dataToEncrypt);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        // Empty input and failure both return "", so callers cannot tell them apart by the result.
        return "";
    }

    public String decrypt(String encryptedData) {
        try {
            return decryptAes(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Like encrypt, but under the IV kept in preferences, so the same text always gives the same
     * result (callers use it as a preferences key). decode reads it back.
     */
    public String encode(String dataToEncode) {
        try {
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            // The key and IV are the same on every call, so the same text always gives the same
            // Base64, with no IV in front; only decryptAes's fallback path can read it.
            cipher.init(Cipher.ENCRYPT_MODE, getAesSecretKey(), new IvParameterSpec(getIv()));
            return Base64.encodeToString(cipher.doFinal(dataToEncode.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
        return "";
    }

    public String decode(String encodedData) {
        // decode has no logic of its own; decrypt's two-step attempt covers both encode output and
        // encrypt output.
        return decrypt(encodedData);
    }

    /*encryption*/
    private String encryptAes(String input) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh IV for every call, so encrypting the same text twice gives different results.
        new SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, getAesSecretKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(input.getBytes());
        // The layout is IV then ciphertext with its tag: for 5 input bytes, 5 + 16 = 21 cipher
        // bytes, plus 12 IV bytes gives 33 bytes before Base64.
        byte[] output = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
        return Base64.encodeToString(output, Base64.DEFAULT);
    }

    private String decryptAes(String encryptedText) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decrypted = Base64.decode(encryptedText.getBytes(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        final SecretKeySpec secretKey = getAesSecretKey();
        // Shorter data cannot hold an IV and a tag, so it goes straight to the stored-IV path;
        // encode of an empty string gives 16 bytes, for example.
        if (decrypted.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(decrypted, 0, GCM_IV_LENGTH));
                // The first 12 bytes are used as the IV, and the rest is ciphertext plus tag.
                return new String(cipher.doFinal(decrypted, GCM_IV_LENGTH, decrypted.length - GCM_IV_LENGTH));
            } catch (BadPaddingException e) {
                // Data written with the IV kept in the preferences
            }
        }
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(getIv()));
        // new String uses the platform default charset, the same one getBytes used when
        // encrypting.
        return new String(cipher.doFinal(decrypted));
    }

    private SecretKeySpec getAesSecretKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The AES key is unwrapped with the RSA private key on every call, and is never kept in a
        // field.
        byte[] key = rsaDecrypt(preferences.getAesKey());
        return new SecretKeySpec(key, AES_TRANSFORMATION);
    }

    private byte[] getIv() {
        // If no IV is stored, this decodes "" to an empty array.
        return Base64.decode(preferences.getIv(), Base64.DEFAULT);
    }

    /*asymmetric encryption*/
    private String rsaEncrypt(byte[] secret) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // Get public key
        PublicKey publicKey = keyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();

        // Encrypt the secret
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        // PKCS1 padding here matches the padding allowed when the key pair was created.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return Base64.encodeToString(cipher.doFinal(secret), Base64.DEFAULT);
    }

    private byte[] rsaDecrypt(String encrypted) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // Keystore entries are read without a password, so null is passed.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        return cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
    }

    /*key generation for symmetric encryption*/
    private void generateAndStoreKey() throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 16 random bytes make an AES-128 key.
        byte[] aesKey = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(aesKey);
        // 12 bytes, the same IV length that encrypt uses for GCM.
        String iv = Base64.encodeToString(secureRandom.generateSeed(GCM_IV_LENGTH), Base64.DEFAULT);
        preferences.setIv(iv);
        // Only the RSA-wrapped, Base64 form of the AES key goes into preferences.
        String key = rsaEncrypt(aesKey);
        preferences.setAesKey(key);
    }

    private void createKeyPairForDevice(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // API 23 and later take KeyGenParameterSpec; older versions take KeyPairGeneratorSpec,
        // which needs a Context and certificate details.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createKeyPairMarshmallow();
        } else {
            createKeyPairLegacy(context);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void createKeyPairMarshmallow() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The key may encrypt and decrypt, and PKCS1 is the only encryption padding allowed for
        // it.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build();

        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyGenerator.initialize(keyGenParameterSpec);
        keyGenerator.generateKeyPair();
    }

    private void createKeyPairLegacy(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now for 30 years, with serial number 10 and
        // the alias as its subject.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEYSTORE_ALIAS)
                .setSubject(new X500Principal("CN=" + KEYSTORE_ALIAS))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        generator.generateKeyPair();
    }

}
