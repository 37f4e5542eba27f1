/*
 * Builds encrypted account-deletion request bodies. A JSON description of the account is encrypted
 * with AES-CTR under a key made by XOR-ing a REST key with the RFC 7231 form of a timestamp. The
 * result is wrapped in a JSON body together with the Base64 IV and ciphertext. The other static
 * helpers (cipher, XOR, Base64 and date formatting) serve that path and also work alone.
 * Constructing an instance loads the native MxPrivacyCore library.
 */
package com.calranor.privacycore;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class EncryptionHelper {

    /**
     * Static, so SetDebugLog on any instance switches verbose logs for every caller, including the
     * static methods.
     */
    private static boolean debugLog = false;

    /**
     * CTR needs no padding, so the ciphertext has exactly as many bytes as the UTF-8 message. The
     * IV must be 16 bytes.
     */
    private static final String CipherTransformation = "AES/CTR/NoPadding";
    private static final String CipherAlgorithm = "AES";

    public void SetDebugLog(boolean enable) {
        debugLog = enable;
    }

    public EncryptionHelper() {
        Logger.logVerbose(debugLog, "[EncryptionHelper] ctor");
        System.loadLibrary("MxPrivacyCore");
    }

    public static byte[] Encrypt(final byte[] iv, final String key, final String message) throws Exception {
        // The key is used as raw ASCII bytes, so AES accepts it only when the string is 16, 24 or
        // 32 characters long. Any other length makes init throw.
        final byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
        final byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
        final Cipher cipher = Cipher.getInstance(CipherTransformation);
        final Key secretKey = new SecretKeySpec(keyBytes, CipherAlgorithm);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        final byte[] cipherText = cipher.doFinal(messageBytes);

        return cipherText;
    }

    /**
     * Mirrors Encrypt. CTR decryption is the same keystream XOR, so the same IV and key string
     * turn the ciphertext back into the UTF-8 message.
     */
    public static String Decrypt(final byte[] iv, final String key, final byte[] cipherText) throws Exception {
        final byte[] keyBytes = key.getBytes(StandardCharsets.US_ASCII);
        final Cipher cipher = Cipher.getInstance(CipherTransformation);
        final Key secretKey = new SecretKeySpec(keyBytes, CipherAlgorithm);

        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        final byte[] messageBytes = cipher.doFinal(cipherText);

        return new String(messageBytes, StandardCharsets.UTF_8);
    }

    /**
     * The result has arg1's length, and arg2 repeats as needed: "abcd" with "xy" pairs a-x, b-y,
     * c-x, d-y. arg2 must not be empty, because its length is the modulus.
     */
    public static String XorStrings(String arg1, String arg2) throws Exception {
        char[] array1 = arg1.toCharArray();
        char[] array2 = arg2.toCharArray();
        int data1Len = array1.length;
        int data2Len = array2.length;

        char[] xored = new char[data1Len];

        for (int i = 0; i < data1Len; i++) {
            xored[i] = (char)(array1[i] ^ array2[i % data2Len]);
        }

        return new String(xored);
    }

    public static String ToBase64(final byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * NO_WRAP matches the encoding side: no line breaks are written or expected.
     */
    public static byte[] FromBase64(final String data) {
        return Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String ToBase64(final String data)
    {
        final byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(dataBytes, Base64.NO_WRAP);
    }

    public static String ConvertToRfc7231() {
        Calendar c = Calendar.getInstance();
        return ConvertToRfc7231(c.getTime());
    }

    public static String ConvertToRfc7231(Date date) {
        // Locale.ROOT keeps day and month names independent of the device language, and GMT fixes
        // the time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZ", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = sdf.format(date);
        return formattedDate;
    }

    public static String ConvertToRfc7231(long time) {
        Logger.logVerbose(debugLog, "[EncryptionHelper] ConvertToRfc7231");
        // Takes seconds since the epoch: time 1 becomes Date(1000), one second after the epoch.
        return ConvertToRfc7231(new Date(time * 1000));
    }


    public static String CreateHoustonDeleteAccountRequestPayload(final int gameId,
                                                                  final String rest_key,
                                                                  final long now,
                                                                  final String appId,
                                                                  final String platformIdType,
                                                                  final String userId,
                                                                  final boolean isTest) throws Exception {
       // Same payload, without a game-service section.
       return CreateHoustonDeleteAccountRequestPayload(gameId, rest_key, now, appId, platformIdType, userId, isTest, null, null);
    }

    public static String CreateHoustonDeleteAccountRequestPayload(final int gameId,
                                                                  final String rest_key,
                                                                  final long now,
                                                                  final String appId,
                                                                  final String platformIdType,
                                                                  final String userId,
                                                                  final boolean isTest,
                                                                  final String gameServiceId,
                                                                  final String[] gameServiceData) throws Exception {
        Logger.logVerbose(debugLog, "[EncryptionHelper] CreateHoustonDeleteAccountRequestPayload for [" +
                appId + "] " + platformIdType + " = " + userId);

        // Key: XOR of the game key with the RFC 7231 date
        final String date = ConvertToRfc7231(now);
        Logger.logVerbose(debugLog, "[EncryptionHelper] date: " + date);
        // The key has rest_key's length, so rest_key sets the AES key size. Decrypting needs both
        // the same rest_key and the same now.
        final String key = XorStrings(rest_key, date);
        Logger.logVerbose(debugLog, "[EncryptionHelper] key derived");

        final JSONObject biObj = new JSONObject();
        biObj.put("appId", appId);
        biObj.put("idType", platformIdType);
        biObj.put("id", userId);
        // isTest is sent as the string "true" or "false", not as a JSON boolean.
        biObj.put("isTest", isTest ? "true" : "false");

        final JSONObject gameObj = new JSONObject();

        // The game section appears only when gameServiceId is non-empty. gameServiceData is then
        // read as key, value pairs.
        if (gameServiceId != null && !gameServiceId.equals("")) {
            gameObj.put("id", gameServiceId);
            if (gameServiceData != null) {
                // The bound length - 1 drops an unpaired trailing entry: for the three items a, 1,
                // b only a=1 is added.
                for (int i = 0; i < gameServiceData.length - 1; i+=2) {
                    gameObj.put(gameServiceData[i], gameServiceData[i + 1]);
                }
            }
        }

        final JSONObject servicesObj = new JSONObject();

        servicesObj.put("bi", biObj);

        if (gameObj.length() != 0) {
            servicesObj.put("game", gameObj);
        }

        final JSONObject obj = new JSONObject();
        // The same seconds value that fixed the key, stored inside the encrypted JSON.
        obj.put("timestamp", now);
        obj.put("platform", "Google");
        obj.put("services", servicesObj);

        final String bi = obj.toString();
        Logger.logVerbose(debugLog, "[EncryptionHelper] bi: " + bi);

        // Random 16-byte IV
        final byte[] iv = new byte[16];
        // A fresh IV per request avoids reusing a CTR keystream when the same key recurs within
        // one second.
        new SecureRandom().nextBytes(iv);

        final byte[] encrypted = Encrypt(iv, key, bi);
        final String ivStr = ToBase64(iv);
        final String encryptedStr = ToBase64(encrypted);

        // This outer body is not encrypted: gameId and platform sit beside the Base64 IV and
        // ciphertext.
        final JSONObject bodyObj = new JSONObject();
        bodyObj.put("gameId", gameId);
        bodyObj.put("iv", ivStr);
        bodyObj.put("data", encryptedStr);
        bodyObj.put("platform", "Google");

        return bodyObj.toString();
    }

}
