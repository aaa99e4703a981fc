package com.valvino.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Token and reply encryption shared with the server, the at-rest encryption of the local UserData
 * columns, the device id and the web-site address.
 *
 * Scheme: AES-256 in GCM mode (no padding, 128-bit tag). The AES key is the SHA-256 of the key
 * text in UTF-8; a null or empty key text means DEFAULT_KEY. Each call draws a random 12-byte IV.
 * The output is Base64 (java.util.Base64, no line breaks) of IV followed by ciphertext and tag, so
 * it holds no '#', '¶' or ';'. Decrypt throws on anything that is not such a text (bad Base64, too
 * short, or a tag that doesn't match), and callers then keep the raw text.
 *
 * Only java.* is used for Encrypt/Decrypt, so a plain Java program can call them.
 */
public final class Crypto {

    /**
     * Key text used when the caller passes null or "" (sign-up traffic, saved preferences).
     */
    public static final String DEFAULT_KEY = "Crypto/default-key/1";
    /**
     * Key text of EncryptKey/DecryptKey; it never leaves the device.
     */
    private static final String LOCAL_KEY = "Crypto/local-key/1";

    /**
     * Web-site address; when null or empty, the system property "app.web.url" or a placeholder.
     */
    public static String APP_URL = null;
    private static final String DEFAULT_APP_URL = "http://127.0.0.1/";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    public static String Encrypt(String plain, String key) throws Exception {
        return encrypt(plain, keyText(key));
    }

    public static String Decrypt(String cipher, String key) throws Exception {
        return decrypt(cipher, keyText(key));
    }

    /**
     * At-rest encryption of UserData columns; never returns "" (an empty text still carries IV and
     * tag).
     */
    public static String EncryptKey(String plain) throws Exception {
        return encrypt(plain, LOCAL_KEY);
    }

    /**
     * Throws on a value that EncryptKey did not make, such as a plaintext column.
     */
    public static String DecryptKey(String cipher) throws Exception {
        return decrypt(cipher, LOCAL_KEY);
    }

    /**
     * Stable device id: the phone's device id where the system gives it, else ANDROID_ID, else an
     * id made once and kept in this app's preferences. Never null.
     */
    public static String getDeviceESN(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
                id = tm.getDeviceId();
        } catch (Exception e) {
            // SecurityException without READ_PHONE_STATE, and always on Android 10 and later.
            id = null;
        }
        if (isEmpty(id)) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                id = null;
            }
        }
        if (isEmpty(id)) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("CryptoPrefs", Context.MODE_PRIVATE);
                id = prefs.getString("DeviceId", "");
                if (isEmpty(id)) {
                    id = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("DeviceId", id).commit();
                }
            } catch (Exception e) {
                id = null;
            }
        }
        return isEmpty(id) ? "000000000000000" : id;
    }

    public static String getAppUrl() {
        if (!isEmpty(APP_URL))
            return APP_URL;
        String url = System.getProperty("app.web.url");
        return isEmpty(url) ? DEFAULT_APP_URL : url;
    }

    private static String keyText(String key) {
        return isEmpty(key) ? DEFAULT_KEY : key;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.equals("");
    }

    private static SecretKeySpec secretKey(String keyText) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }

    private static String encrypt(String plain, String keyText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(keyText), new GCMParameterSpec(TAG_BITS, iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String decrypt(String text, String keyText) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted text");
        }
        if (data.length < IV_LENGTH + TAG_BITS / 8)
            throw new GeneralSecurityException("Not an encrypted text");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(keyText), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
