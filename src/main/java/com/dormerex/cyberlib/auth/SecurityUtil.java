/*
 * Encrypts and decrypts short strings with an RSA-OAEP key pair kept in the Android keystore under
 * a caller-chosen alias. Encryption loads the keystore, creates the pair on first use, and
 * initialises a cipher with the public key. Decryption initialises a cipher with the private key,
 * either directly or through a BiometricPrompt CryptoObject whose cipher is later passed back to
 * decode. Ciphertext travels as Base64 without line breaks, and strings are converted with the
 * platform default charset in both directions. The singleton holds no state, so every call reloads
 * the keystore.
 */
package com.dormerex.cyberlib.auth;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class SecurityUtil {
    /**
     * Created eagerly; the class has no instance fields, so all callers share one stateless
     * object.
     */
    private static SecurityUtil instance = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return instance;
    }

    private SecurityUtil() {
    }

    /**
     * A KeyStore must be loaded before any lookup; load(null) opens the Android keystore without a
     * stream or password, and any failure is rethrown as PinSecurityException.
     */
    private KeyStore loadKeyStore() throws PinSecurityException {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
            throw new PinSecurityException("Can't load keystore: " + e.getMessage());
        }

        return keyStore;
    }

    /**
     * The plaintext must fit in one OAEP block: with a 2048-bit key and SHA-256 the limit is 256 -
     * 2*32 - 2 = 190 bytes, and longer input surfaces as PinSecurityException.
     */
    public String encode(String alias, String data, boolean isBiometricEnabled) throws PinSecurityException {
        //Generate the key
        try {
            return Base64.encodeToString(getEncodeCipher(alias, false).doFinal(data.getBytes()), Base64.NO_WRAP);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new PinSecurityException("Error while encoding: " + e.getMessage());
        }
    }

    /**
     * Order matters: the key pair must exist before initEncodeCipher reads its certificate, so the
     * keystore is loaded and the key ensured first.
     */
    private Cipher getEncodeCipher(String alias, boolean isBiometricEnabled) throws PinSecurityException {
        Cipher input = getCipherInstance();
        KeyStore keyStore = loadKeyStore();

        generateKeyIfNecessary(keyStore, alias, isBiometricEnabled);

        initEncodeCipher(input, alias, keyStore);
        return input;
    }

    /**
     * Short-circuits so a key is generated only when the alias is absent; returns true if the key
     * exists or was just created, and false when the lookup or generation fails.
     */
    private boolean generateKeyIfNecessary(KeyStore keyStore, String alias, boolean isBiometricEnabled) {
        try {
            if (keyStore.containsAlias(alias) || generateKey(alias, isBiometricEnabled)) {
                return true;
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * output must already be in decrypt mode, for example the cipher wrapped by getCryptoObject;
     * Base64 that cannot be parsed raises IllegalArgumentException, which is not turned into
     * PinSecurityException.
     */
    public String decode(String alias, String data, Cipher output) throws PinSecurityException {
        try {
            byte[] encodedData = Base64.decode(data, Base64.NO_WRAP);
            byte[] decode = output.doFinal(encodedData);
            return new String(decode);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new PinSecurityException("Error while decoding: " + e.getMessage());
        }
    }

    /**
     * Builds and initialises its own decrypting cipher from the private key under alias, so the
     * caller supplies no cipher.
     */
    public String decode(String alias, String data) throws PinSecurityException {
        try {
            Cipher output = getCipherInstance();

            initDecodeCipher(output, alias);

            byte[] encodedData = Base64.decode(data, Base64.NO_WRAP);
            byte[] decode = output.doFinal(encodedData);
            return new String(decode);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new PinSecurityException("Error while decoding: " + e.getMessage());
        }
    }

    /**
     * Same as the three-argument form without the alias; padding or block errors, such as data
     * encrypted under a different key, become PinSecurityException.
     */
    public String decode(String data, Cipher output) throws PinSecurityException {
        try {
            byte[] encodedData = Base64.decode(data, Base64.NO_WRAP);
            byte[] decode = output.doFinal(encodedData);
            return new String(decode);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
            throw new PinSecurityException("Error while decoding: " + e.getMessage());
        }
    }

    /**
     * Creates the RSA pair inside the Android keystore; the private key is limited to OAEP padding
     * with SHA-256 or SHA-512 digests, and isBiometricEnabled sets whether the key needs user
     * authentication. Provider or parameter errors yield false rather than an exception.
     */
    private boolean generateKey(String alias, boolean isBiometricEnabled) {

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setUserAuthenticationRequired(isBiometricEnabled)
                    .build());
            kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * ECB is nominal for RSA, which handles a single block; the returned cipher is uninitialised
     * and must go through initEncodeCipher or initDecodeCipher.
     */
    private Cipher getCipherInstance() throws PinSecurityException {
        Cipher input;
        try {
            input = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            throw new PinSecurityException("Can not get instance of Cipher object" + e.getMessage());
        }
        return input;
    }

    private void initDecodeCipher(Cipher output, String alias) throws PinSecurityException {
        try {
            KeyStore keyStore = loadKeyStore();

            // The Android keystore takes no password, hence null; this yields the private half of
            // the pair.
            Key privateKey = keyStore.getKey(alias, null);
            output.init(Cipher.DECRYPT_MODE, privateKey);

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeyException e) {
            e.printStackTrace();
            throw new PinSecurityException("Error while decoding: " + e.getMessage());
        }
    }

    private void initEncodeCipher(Cipher input, String alias, KeyStore keyStore) throws PinSecurityException {
        try {
            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();

            // Rebuild the public key through the default KeyFactory from its X.509 encoding
            KeyFactory publicKeyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());
            publicKey = publicKeyFactory.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));

            // The explicit spec fixes SHA-256 as the OAEP digest and SHA-1 for MGF1; a decrypting
            // cipher must use the same pair or doFinal fails with BadPaddingException.
            input.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        } catch (KeyStoreException | InvalidKeySpecException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new PinSecurityException("Can not initialize Encode Cipher:" + e.getMessage());
        }
    }

    public boolean isKeystoreContainAlias(String alias) throws PinSecurityException {
        KeyStore keyStore = loadKeyStore();
        try {
            return keyStore.containsAlias(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            throw new PinSecurityException(e.getMessage());
        }
    }

    /**
     * Removes the whole pair; the next encode creates a fresh one, and strings encrypted under the
     * old pair can no longer be decoded.
     */
    public void deleteKey(String alias) throws PinSecurityException {
        KeyStore keyStore = loadKeyStore();
        //Remove the key
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            throw new PinSecurityException("Can not delete key: " + e.getMessage());
        }
    }

    /**
     * Wraps a decrypt-mode cipher so BiometricPrompt can authorise it; the authorised cipher is
     * then handed to decode(data, output).
     */
    public BiometricPrompt.CryptoObject getCryptoObject(String alias) throws PinSecurityException {
        //Get an instance of Cipher used in OAEP asymmetric encryption
        Cipher cipher = getCipherInstance();
        initDecodeCipher(cipher, alias);
        return new BiometricPrompt.CryptoObject(cipher);
    }
}
