/*
 * Static helpers for the rest of the library. The two decryptCode overloads unpack a stored blob:
 * they AES-CTR decrypt it, check a CRC32 of the payload, fold byte pairs together with an
 * HMAC-SHA256 of a cookie value, and check a CRC8 of the result. The other methods cover
 * checksums, little- and big-endian integer packing, BCD conversion, hex formatting and parsing,
 * stream copying with optional progress and cancellation hooks, and URL string handling. Nothing
 * keeps per-call state; the one shared field is a nibble table read by both CRC16 routines.
 */
package com.dormerex.cyberlib.common;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Miscellaneous utility methods.
 */
public class Util {
    /**
     * Indexed by a 4-bit nibble in CRC16 and crc16; XORing the entries for a byte's low and high
     * nibbles gives the bit that decides whether 49153 is XORed into the running crc.
     */
    private static short oddparity[] = {0x0, 0x1, 0x1, 0x0, 0x1, 0x0, 0x0, 0x1,
            0x1, 0x0, 0x0, 0x1, 0x0, 0x1, 0x1, 0x0};

    /**
     * General method for decrypting stored code. Code stored in the form:
     * <p>
     * IV (16 bytes) || Ciphertext
     * <p>
     * where ciphertext blob is encrypted using AES-CTR and is stored in following format:
     * Encrypted data || CRC8 byte || CRC32 four bytes
     * <p>
     * The cookie value is the message for the hmac calculation; the deobfuscation key is the secret key.
     * <p>
     * Returns the decrypted data, or null when decryption or CRC check fails.
     */
    public static byte[] decryptCode(final byte[] ivCiphertext, final String cookie, final String deobfuscationKey) {
        // The IV length matches the AES block size that the AES/CTR cipher expects.
        final int ivSize = 16;

        if (ivCiphertext == null) {
            return null;
        }

        // A blob of exactly 16 bytes passes this check but yields an empty ciphertext, which the
        // other overload turns into null.
        if (ivCiphertext.length < ivSize) {
            return null;
        }

        final byte[] iv = new byte[ivSize];
        final byte[] ciphertext = new byte[ivCiphertext.length - ivSize];
        System.arraycopy(ivCiphertext, 0, iv, 0, ivSize);
        System.arraycopy(ivCiphertext, ivSize, ciphertext, 0, ciphertext.length);
        // The arrays are split by copying, so the caller's buffer is never changed.
        return decryptCode(iv, ciphertext, cookie, deobfuscationKey);
    }

    /**
     * General method for decrypting stored code. Code stored in the form:
     * <p>
     * <br/> Ciphertext
     * <p>
     * where ciphertext blob is encrypted using AES-CTR and is stored in following format:
     * Encrypted data || CRC8 byte || CRC32 four bytes
     * <p>
     * The cookie value is the message for the hmac calculation; the deobfuscation key is the secret key.
     * <p>
     * Returns the decrypted data, or null when decryption or CRC check fails.
     */
    public static byte[] decryptCode(final byte[] iv, final byte[] ciphertext, final String cookie, final String deobfuscationKey) {

        byte[] decrypted;
        byte[] data;
        byte crc8;
        byte[] code;
        byte[] hmac;
        byte[] secretKeyBytes;
        long crc32;
        long checksum;
        int len, len2;


        if (ciphertext == null) {
            return null;
        }
        // Only the first cookie from the header string is used; any exception from parsing it, or
        // an empty result, makes the method return null.
        HttpCookie tmpCookie;
        try {
            tmpCookie = HttpCookie.parse(cookie).get(0);
        } catch (Exception ignored) {
            return null;
        }

        // These decoded bytes are both the AES key and the HMAC key. Base64.decode and hmac_sha256
        // run outside the try block, so bad Base64 or a key shorter than 4 bytes throws
        // IllegalArgumentException instead of returning null.
        secretKeyBytes = Base64.decode(deobfuscationKey, Base64.DEFAULT);
        // getBytes() uses the platform default charset. The 32-byte result is used in the
        // key-mixing loop below.
        hmac = hmac_sha256(secretKeyBytes, tmpCookie.getValue().getBytes());

        try {
            Cipher ciph = Cipher.getInstance("AES/CTR/NoPadding");
            // An AES key length other than 16, 24 or 32 bytes fails here; the catch turns that
            // into null.
            ciph.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKeyBytes, "AES"), new IvParameterSpec(iv));
            decrypted = ciph.doFinal(ciphertext);
            // The last 5 bytes are the trailer: one CRC8 byte, then a CRC32 stored least
            // significant byte first. Input shorter than 5 bytes makes len negative, so the array
            // allocation throws and the method returns null. For example, a 0-byte ciphertext
            // gives len = -5.
            len = decrypted.length - 5;
            data = new byte[len];
            System.arraycopy(decrypted, 0, data, 0, len);
            crc8 = decrypted[len];
            final CRC32 crc32Algorithm = new CRC32();
            // The CRC32 covers only the payload bytes; the CRC8 byte and the stored CRC32 are
            // outside it.
            crc32Algorithm.update(data);
            // stored crc32 follows the crc8 byte
            crc32 = uint32_from_LE(decrypted, len + 1);
            checksum = crc32Algorithm.getValue();

        } catch (Exception ignored) {
            return null;
        }

        // Both values lie in 0..2^32-1, because uint32_from_LE masks each byte and CRC32.getValue
        // returns an unsigned 32-bit value. A plain long comparison is therefore exact.
        if (crc32 != checksum) {
            return null;
        }

        // The payload is read in pairs, so an odd len leaves its last byte unused. A 7-byte
        // payload yields 3 output bytes.
        len2 = len / 2;
        code = new byte[len2];
        // key mixing
        for (int i = 0, j = 0; i < len2; i++, j = j >= hmac.length - 1 ? 0 : ++j) {
            // Each output byte is the XOR of two adjacent payload bytes and one HMAC byte. j steps
            // through the 32 HMAC bytes and wraps to 0 after index 31, so output byte 32 uses
            // hmac[0] again.
            code[i] = (byte) ((data[i * 2] ^ data[i * 2 + 1]) ^ hmac[j]);
        }

        // The CRC8 is checked against the mixed result, not the raw payload. A wrong cookie or key
        // can pass the CRC32 check and still fail here.
        if (crc8 != crc8(code)) {
            return null;
        }

        return code;
    }

    /**
     * Same as the three-argument form over the whole array; a null array throws
     * NullPointerException.
     */
    public static byte crc8(final byte[] id) {
        return crc8(id, 0, id.length);
    }

    /**
     * Bitwise CRC8 with polynomial 140 (0x8C), processed least significant bit first with an
     * initial value of 0. bits is sign-extended from the byte, but each of the 8 shifts tests only
     * bit 0, so each source bit is still used. crc stays within 0..255 because it starts at 0 and
     * the polynomial fits in 8 bits.
     */
    public static byte crc8(final byte[] id, int start, int length) {
        short crc;
        short poly;

        poly = (short) 140;

        crc = 0;
        for (int i = 0; i < length; i++) {
            short bits = id[start + i];
            for (int j = 0; j < 8; j++) {
                short mix = (short) ((bits ^ crc) & 1);
                crc >>= 1;
                bits >>= 1;
                if ((mix != 0)) crc ^= poly;
            }
        }
        return (byte) crc;
    }


    /**
     * Same arithmetic as crc8(arr_in, 0, nSize). It returns 0 when nSize exceeds the array length,
     * and 0 can also be a genuine checksum, so callers cannot tell the two cases apart.
     */
    public static byte CRC8(final byte[] arr_in, final int nSize) {
        int nLength = arr_in.length;
        if (nSize > nLength) return 0;

        short poly = (short) 140;

        short crc = 0;
        for (int i = 0; i < nSize; i++) {
            short bits = arr_in[i];
            for (int j = 0; j < 8; j++) {
                short mix = (short) ((bits ^ crc) & 1);
                crc >>= 1;
                bits >>= 1;
                if ((mix != 0)) crc ^= poly;
            }
        }

        return (byte) crc;
    }

    /**
     * Table-free CRC16 with an initial value of 0. Each step XORs the next byte into the low 8
     * bits and shifts right by 8. When the parity bit from oddparity is 1 it XORs 49153 (0xC001),
     * then mixes in cp shifted left by 7 and by 6. Only nSize is compared with the array length,
     * and a failed check returns 0.
     */
    public static int CRC16(final byte[] arr_in, final int nStart, final int nSize) {
        int nLength = arr_in.length;
        if (nSize > nLength) return 0;

        int crc = 0;
        for (int i = 0; i < nSize; i++) {
            int cp = (arr_in[(nStart + i)] & 0xFF ^ crc & 0xFF) & 0xFF;
            crc >>= 8;
            int boolval = ((oddparity[(cp & 0xF)] ^ oddparity[(cp >> 4)]) != 0) ? 1 : 0;
            if (boolval == 1) crc ^= 49153;
            crc = crc ^ cp << 6 << 1 ^ cp << 6;
        }
        return crc;
    }

    /**
     * Packs a value from 0 to 99 into two decimal digits, tens in the high nibble. For 42: tmp =
     * 4, and (4 << 4) + 42 - 40 = 66 = 0x42.
     */
    public static byte toBCD(final byte value) {
        byte tmp = (byte) (value / 10);
        return (byte) ((tmp << 4) + value - tmp * 10);
    }

    /*
        Put uint16 value to the byte[] buffer starting from the offset as least significant byte first.
     */
    public static void uint16_to_LE(final short value, final byte[] buf, final int offset) {
        // Value 0x1234 stores 0x34 at offset and 0x12 at offset + 1.
        buf[offset] = (byte) (value & 0xff);
        buf[offset + 1] = (byte) ((value & 0xff00) >> 8);
    }


    /*
        Parse uint16 value from the least significant byte first byte[] buffer starting from the offset.
     */
    public static int uint16_from_LE(final byte[] buf, final int offset) {
        int value;

        value = (buf[offset] & 0xFF) + ((buf[offset + 1] & 0xFF) << 8);

        return value;
    }

    /*
        Parse uint32 value from the least significant byte first byte[] buffer starting from the offset.
     */
    public static long uint32_from_LE(final byte[] buf, final int offset) {
        long value;

        // Each byte is masked with 0xFFL before shifting, so the result is always non-negative.
        // Bytes 78 56 34 12 give 0x12345678.
        value = ((buf[offset + 3] & 0xFFL) << 24)
                + ((buf[offset + 2] & 0xFFL) << 16)
                + ((buf[offset + 1] & 0xFFL) << 8)
                + (buf[offset + 0] & 0xFFL);
        return value;
    }

    /*
        Parse uint64 value from the most significant byte first byte[] buffer starting from the offset.
     */
    public static long uint64_from_BE(final byte[] buf, final int offset) {
        long value;

        // A first byte of 0x80 or above lands in the sign bit, so the long is negative. The full
        // 64 bits are still kept.
        value = ((buf[offset] & 0xFFL) << 56)
                + ((buf[offset + 1] & 0xFFL) << 48)
                + ((buf[offset + 2] & 0xFFL) << 40)
                + ((buf[offset + 3] & 0xFFL) << 32)
                + ((buf[offset + 4] & 0xFFL) << 24)
                + ((buf[offset + 5] & 0xFFL) << 16)
                + ((buf[offset + 6] & 0xFFL) << 8)
                + (buf[offset + 7] & 0xFFL);
        return value;
    }

    /*
        Parse uint8 value from the most significant byte first byte[] buffer starting from the offset.
     */
    public static int uint8_from_BE(final byte[] buf, final int offset) {
        int value;

        value = (buf[offset] & 0xFF);
        return value;
    }

    /*
        Put uint16 value to the byte[] buffer starting from the offset as most significant byte first.
     */
    public static void uint16_to_BE(final short value, final byte[] buf, final int offset) {
        // Mirror of uint16_to_LE: 0x1234 stores 0x12 at offset and 0x34 at offset + 1.
        buf[offset + 1] = (byte) (value & 0xff);
        buf[offset] = (byte) ((value & 0xff00) >> 8);
    }

    public static String bytes2hex(final byte[] bytes) {
        return bytes2hex(bytes, false, -1, -1, -1);
    }

    public static String bytes2hex(final byte[] bytes, boolean lines, int offset) {
        return bytes2hex(bytes, lines, offset, -1, -1);
    }

    public static String bytes2hex(final byte[] bytes, boolean lines) {
        return bytes2hex(bytes, lines, -1, -1, -1);
    }

    /**
     * A negative offset means 0, a negative len means the rest of the array, and a non-positive
     * blen means 16. When lines is false, bytes are joined with no separator; when it is true, a
     * newline comes before every blen-th byte and a space before the others. For {0x0A, 0xFF}:
     * lines=false gives "0AFF" and lines=true gives "0A FF". A range running past the array end
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String bytes2hex(final byte[] bytes, boolean lines, int offset, int len, int blen) {
        int i;

        if (offset < 0) offset = 0;
        if (len < 0) len = bytes.length - offset;
        if (blen <= 0) blen = 16;

        StringBuilder sb = new StringBuilder(len * 3);
        boolean first = true;

        for (i = 0; i < len; i++) {
            int b;

            if (first) {
                first = false;
            } else if (lines) {
                if (i % blen == 0) {
                    sb.append('\n');
                } else {
                    sb.append(' ');
                }
            }

            b = bytes[offset++];

            // Integer.toHexString gives a single digit for values up to 0xF, so a '0' is added to
            // keep two characters per byte.
            if ((b & 0xFF) <= 0xF) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b & 0xFF).toUpperCase());
        }

        return sb.toString();
    }

    /**
     * Unlike the five-argument form, rows are always 16 bytes and end with "\r\n". Digits come
     * from nibbleToHex, so they are uppercase and two per byte with no padding step.
     */
    public static String bytes2hex(final byte[] bytes, boolean lines, int offset, int len) {
        int i;

        if (offset < 0) offset = 0;
        if (len < 0) len = bytes.length - offset;

        StringBuilder sb = new StringBuilder(len * 3);
        boolean first = true;

        for (i = 0; i < len; i++) {
            int b;

            if (first) {
                first = false;
            } else if (lines) {
                if (i % 16 == 0) {
                    sb.append("\r\n");
                } else {
                    sb.append(' ');
                }
            }

            b = bytes[offset++] & 0xFF;

            sb.append(nibbleToHex(b >> 4));
            sb.append(nibbleToHex(b & 0xF));
        }

        return sb.toString();
    }

    public static byte[] parseHex(final String str) {
        int i;
        int len;

        // An odd length throws here. A non-hex pair throws NumberFormatException from
        // Integer.parseInt. "FF" parses to 255 and is stored as the byte -1.
        if ((str.length() & 1) != 0) {
            throw new RuntimeException("String length must be even");
        }

        len = str.length() / 2;

        byte[] result = new byte[len];

        for (i = 0; i < len; i++) {
            result[i] = (byte) Integer.parseInt(str.substring(i * 2, (i + 1) * 2), 16);
        }

        return result;
    }

    public static byte[] getBytes(long data) {
        // The little-endian order puts the lowest byte first, so keeping 4 bytes keeps the low 32
        // bits. 0x0102030405L gives {05, 04, 03, 02}.
        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(data);
        byte[] value = bb.array();

        // use 4 byte
        byte[] result = new byte[4];
        System.arraycopy(value, 0, result, 0, result.length);

        return result;
    }

    private static char nibbleToHex(int nibble) {
        // Expects 0..15 and returns uppercase digits; 11 gives 'B'.
        return (char) ((nibble <= 9) ? (nibble + '0') : (nibble - 10 + 'A'));
    }

    public static byte fromBCD(final byte BCD) {
        // Reverses toBCD: 0x42 gives 10 * 4 + 2 = 42. Nibbles above 9 are not rejected.
        return (byte) (10 * ((BCD & 0xFF) >> 4) + (BCD & 0x0F));
    }

    public static void printBytes(final byte[] bytes) {

        String _prefix = "";
        // Prints the signed decimal value of each byte, so 0xFF appears as -1. Values are
        // separated by ", " and the line ends with a newline.
        for (byte b : bytes) {
            System.out.print(_prefix);
            System.out.print(b);
            _prefix = ", ";
        }
        System.out.println();
    }

    /**
     * Converts a string of bytes to a string of chars as
     * Java does not have unsigned bytes.
     *
     * @param num is the byte array.
     * @return the char array (string).
     */
    public static char[] bytesToChars(final byte[] num) {
        StringBuilder sb = new StringBuilder();
        for (byte b : num) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString().toCharArray();
    }

    /**
     * Body identical to CRC16, including the nSize guard and the 0 result.
     */
    static public int crc16(final byte[] arr_in, final int nStart, final int nSize) {
        int nLength = arr_in.length;
        if (nSize > nLength) return 0;

        int crc = 0;
        for (int i = 0; i < nSize; i++) {
            int cp = (arr_in[(nStart + i)] & 0xFF ^ crc & 0xFF) & 0xFF;
            crc >>= 8;
            int boolval = ((oddparity[(cp & 0xF)] ^ oddparity[(cp >> 4)]) != 0) ? 1 : 0;
            if (boolval == 1) crc ^= 49153;
            crc = crc ^ cp << 6 << 1 ^ cp << 6;
        }
        return crc;
    }

    static public void uint32_to_LE(final int value, final byte[] buf, final int offset) {
        // The arithmetic shift copies sign bits into the upper bits, but the byte cast keeps only
        // the low 8 bits. 0x12345678 stores 78 56 34 12.
        buf[offset + 3] = (byte) ((value & 0xff000000) >> 24);
        buf[offset + 2] = (byte) ((value & 0x00ff0000) >> 16);
        buf[offset + 1] = (byte) ((value & 0x0000ff00) >> 8);
        buf[offset] = (byte) (value & 0x000000ff);
    }

    static public void scrambleFobCode(int arrayLength, byte[] bytes, byte[] keyTab) {
        for (int i = 0; i < arrayLength; i++) {
            // i & 0b11 cycles through keyTab indices 0 to 3, so keyTab needs 4 entries once
            // arrayLength exceeds 3. Because XOR is its own inverse, a second call with the same
            // key restores the bytes.
            bytes[i] ^= keyTab[i & 0b11];
        }
    }

    static public void sleep(int miliseconds) {
        try {
            // An interrupt ends the sleep early. Re-setting the interrupt flag lets the caller
            // still see that the thread was interrupted.
            Thread.sleep(miliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    static public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    static public long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms is reported as 1 s.
        return System.currentTimeMillis() / 1000;
    }

    static public void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] b = new byte[1024];
        int len;

        // The loop stops when read returns 0 or -1. Neither stream is closed or flushed here; the
        // caller owns both.
        while ((len = inputStream.read(b)) > 0) {
            outputStream.write(b, 0, len);
        }
    }

    static public void copyStream(InputStream inputStream, OutputStream outputStream, IProgress progress, Integer size) throws IOException {
        byte[] b = new byte[1024];
        int len;
        int total = 0;

        while ((len = inputStream.read(b)) > 0) {
            outputStream.write(b, 0, len);
            total += len;
            // total is the running byte count since the start of the copy. Progress is reported
            // after each chunk of up to 1024 bytes, and only when both progress and size are
            // non-null.
            if (progress != null && size != null) {
                progress.updateProgress(total, size);
            }
        }

    }

    static public void copyStream(InputStream inputStream, OutputStream outputStream, ICancellable cancellable) throws IOException, ICancellable.CancelException {
        byte[] b = new byte[1024];
        int len;

        while (true) {
            if (cancellable != null) {
                // Cancellation is checked before every read, so it takes effect between chunks.
                // Any CancelException leaves the output partly written. This is the only call here
                // that can raise the declared CancelException.
                cancellable.checkCancel();
            }

            len = inputStream.read(b);

            if (len <= 0) {
                break;
            }

            outputStream.write(b, 0, len);
        }
    }

    static public void copyStream(InputStream inputStream, OutputStream outputStream, ICancellable cancellable, IProgress progress, Integer size) throws IOException, ICancellable.CancelException {
        byte[] b = new byte[1024];
        int len;
        int total = 0;

        while (true) {
            // Combines the two behaviours above: cancel is checked before each read, and progress
            // is reported after each write.
            if (cancellable != null) {
                cancellable.checkCancel();
            }

            len = inputStream.read(b);

            if (len <= 0) {
                break;
            }

            outputStream.write(b, 0, len);
            total += len;
            if (progress != null && size != null) {
                progress.updateProgress(total, size);
            }
        }

    }

    static public <T> Iterable<T> emptyIfNull(Iterable<T> val) {
        // Lets callers use a for-each loop on a possibly null Iterable without checking first.
        return (val == null) ? Collections.emptyList() : val;
    }

    public static byte[] hmac_sha256(final byte[] key, final byte[] content) {
        // Null arguments and keys under 4 bytes are rejected up front. The checked JCA exceptions
        // are wrapped in RuntimeException. The result is always 32 bytes.
        if (key == null || content == null || key.length < 4) {
            throw new IllegalArgumentException();
        }

        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
            sha256_HMAC.init(secret_key);
            return sha256_HMAC.doFinal(content);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getURLWithoutPath(final String url) {
        int find = url.indexOf("://");

        if (find > 0 && find < url.length() - 4) {
            find += 4;
            find = url.indexOf('/', find - 1);
            if (find > 0) {
                return url.substring(0, find);
            }
        }

        return url;
    }

    public static String getURLWithoutQuery(final String url) {
        int find = url.indexOf("?");
        // A '?' at index 0 is not treated as a query start, so that string is returned whole.
        // "a/b?x=1" gives "a/b".
        if (find > 0) {
            return url.substring(0, find);
        }
        return url;
    }

    public static String getURLWithoutProtocol(final String url) {
        int find;

        find = url.indexOf("://");
        if (find > 0) {
            return url.substring(find + 3);
        } else if (find == -1) {
            find = url.indexOf("www.");
            if (find >= 0) {
                return url.substring(find + 4);
            }
        }
        return url;
    }

    public static Map<String, String> parseQueryParameters(final String url) {

        if (url == null || url.isEmpty()) return null;

        try {
            final Map<String, String> result = new HashMap<>();
            final URL urlObject = new URL(url);

            // A URL without a query makes getQuery return null. The resulting NullPointerException
            // is caught and turned into null, as are malformed or unsupported URLs.
            for (final String pair : urlObject.getQuery().split("&")) {
                // "a=1&b&c=x=y" gives a→"1", b→"" and c→"x=y", because split with limit 2 keeps
                // later '=' characters in the value. A pair starting with '=' is stored whole as a
                // key with an empty value. Repeated keys keep the last value. Nothing is
                // percent-decoded.
                if (pair.indexOf("=") > 0) {
                    final String[] keyValueArr = pair.split("=", 2);
                    if (keyValueArr.length < 2) {
                        throw new MalformedURLException();
                    } else {
                        result.put(keyValueArr[0], keyValueArr[1]);
                    }
                } else {
                    result.put(pair, "");
                }
            }

            return result;
        } catch (MalformedURLException | NullPointerException ex) {
            return null;
        }
    }

    public static String getHostname(String url) {
        String hostname = null;

        try {
            final URL urlObject = new URL(url);
            // Stays null when the URL cannot be parsed.
            hostname = urlObject.getHost();
        } catch (MalformedURLException e) {
        }

        return hostname;
    }

    public static String getValidHttpsUrl(String url) {
        if (url != null) return url.replace("flashaccess", "https");
        else return null;
    }

    /**
     * Returns the 32-byte SHA-256 digest. The JCA NoSuchAlgorithmException is wrapped in
     * RuntimeException.
     */
    public static byte[] sha256(byte[] content) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(content);
            return sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String exceptionToString(final Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the full trace, including any "Caused by" sections, so the string
        // matches what would appear on stderr.
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
