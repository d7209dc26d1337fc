/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore, an AES KeyGenerator and an RSA KeyPairGenerator
 * that take a KeyGenParameterSpec and keep the key under its alias. As on the device, an RSA pair's
 * private key never leaves the keystore: only this provider's OAEP cipher decrypts with it, using
 * SHA-256 and MGF1 over SHA-1. install() gives a new, empty keystore.
 */
package com.dormerex.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static Map<String, Entry> entries = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaKeyPairGenerator.class.getName());
        put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
    }

    /** Registers the provider with an empty keystore, replacing any earlier one. */
    public static synchronized void install() {
        entries = new ConcurrentHashMap<>();
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static KeyGenParameterSpec required(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        return (KeyGenParameterSpec) params;
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.chain;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null || chain.length == 0 ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, new Entry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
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
            throw new UnsupportedOperationException("The keystore is not stored");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = required(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // A key from the Android keystore gives null from getEncoded. This SecretKeySpec
            // exposes its bytes and works with any AES provider.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Only the alias and key size are read from the spec; its purposes, block modes,
            // paddings and digests are ignored. The Android keystore refuses uses they don't
            // authorize.
            entries.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            this.spec = required(params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            KeyPair pair;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
                pair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            KeystorePrivateKey privateKey = new KeystorePrivateKey(pair.getPrivate());
            entries.put(spec.getKeystoreAlias(),
                    new Entry(privateKey, new Certificate[]{new PublicKeyCertificate(pair.getPublic())}));
            return new KeyPair(pair.getPublic(), privateKey);
        }
    }

    /** A private key held by the keystore: it gives out no encoding. */
    private static final class KeystorePrivateKey implements PrivateKey {
        final PrivateKey key;

        KeystorePrivateKey(PrivateKey key) {
            this.key = key;
        }

        @Override
        public String getAlgorithm() {
            return key.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** The certificate stored with a pair: it gives the public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        /**
         * Gives the public key's encoding, not the DER encoding of an X.509 certificate. The
         * Android keystore makes a self-signed certificate for each generated pair, whereas this
         * one can't be parsed by CertificateFactory.
         */
        @Override
        public byte[] getEncoded() {
            return publicKey.getEncoded();
        }

        /**
         * Checks nothing here, while a real certificate's verify throws when its signature doesn't
         * match the given key.
         */
        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "Keystore certificate for " + publicKey;
        }
    }

    /** Decrypts with this keystore's private keys; other keys go to other providers. */
    public static final class OaepCipher extends CipherSpi {
        private Cipher cipher;

        private void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof KeystorePrivateKey) || opmode != Cipher.DECRYPT_MODE) {
                throw new InvalidKeyException("Only decryption with a key of this keystore");
            }
            if (params == null) {
                params = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            }
            try {
                cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            cipher.init(opmode, ((KeystorePrivateKey) key).key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(opmode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(opmode, key, params == null ? null : params.getParameterSpec(OAEPParameterSpec.class), random);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
