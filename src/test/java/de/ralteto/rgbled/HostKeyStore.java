/*
 * Registers an AndroidKeyStore provider for host tests: a KeyStore and an RSA KeyPairGenerator
 * backed by one static map from alias to key pair. A pair made by the generator, once it is
 * initialized with a KeyGenParameterSpec, can be read back through the KeyStore under the same
 * alias, as a private key and as a minimal certificate holding the public key. install must run
 * before the app looks the provider up, and forgetKeys clears the keys while the provider stays
 * registered.
 */
package de.ralteto.rgbled;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone's AndroidKeyStore, which the host lacks: RSA key pairs kept by alias, made by an RSA
 * KeyPairGenerator that takes a KeyGenParameterSpec. AppTestBase installs it before the app starts
 * (@BeforeClass, which Robolectric runs before it creates the Application) and forgets the keys
 * after each test, as a new install of the app has none.
 */
public final class HostKeyStore extends Provider {

    /**
     * Shared by every Store and Generator instance and across installs, so a pair stays readable
     * from any KeyStore until forgetKeys or uninstall clears it; as a ConcurrentHashMap it refuses
     * null keys.
     */
    private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

    private HostKeyStore() {
        super("AndroidKeyStore", "1.0", "host stand-in of the phone's key store");
        // Each Service builds its engine directly rather than leaving Provider.Service to
        // instantiate the class by name.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    public static void install() {
        // Security.addProvider adds nothing while a provider of the same name is registered, so
        // the old one is removed first, and its keys go with it.
        uninstall();
        Security.addProvider(new HostKeyStore());
    }

    public static void forgetKeys() {
        PAIRS.clear();
    }

    private static void uninstall() {
        Security.removeProvider("AndroidKeyStore");
        PAIRS.clear();
    }

    /**
     * The spec form of initialize must be called first: it sets the alias the pair is stored
     * under, and a spec of any other type fails the cast. The keysize form leaves the alias as it
     * was.
     */
    static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // Naming SunRsaSign keeps the request from resolving to this provider's own RSA
                // generator. The size is always 2048, and a pair already stored under the alias is
                // replaced.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                PAIRS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                // A generateKeyPair with no alias set also ends here, because the map refuses a
                // null key.
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return PAIRS.containsKey(alias) ? PAIRS.get(alias).getPrivate() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            if (!PAIRS.containsKey(alias)) return null;
            PublicKey key = PAIRS.get(alias).getPublic();
            // Not a parsed certificate: getEncoded gives the public key's own encoding, verify
            // accepts any key, and toString gives the alias.
            return new Certificate("X.509") {
                @Override
                public byte[] getEncoded() {
                    return key.getEncoded();
                }

                @Override
                public void verify(PublicKey k) {
                }

                @Override
                public void verify(PublicKey k, String sigProvider) {
                }

                @Override
                public String toString() {
                    return alias;
                }

                @Override
                public PublicKey getPublicKey() {
                    return key;
                }
            };
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Entries come only from Generator; adding them through the KeyStore API throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PAIRS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(PAIRS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return PAIRS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every alias is a key entry, and none is a certificate entry.
            return PAIRS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * KeyStore needs load to be called before use; nothing is read or written here because the
         * keys live only in PAIRS.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
