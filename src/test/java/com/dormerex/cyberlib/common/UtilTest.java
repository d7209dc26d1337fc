/*
 * Pins down Util's behaviour for encrypted codes, checksums, byte conversions, hex, stream copying
 * and URL handling. encryptCode builds the input decryptCode expects from the same key and cookie
 * value, so the first test can change one of these at a time and expect null. The checksum and
 * hash tests use "123456789" as input. The byte tests trace a single 8-byte buffer through several
 * writes whose results build on each other.
 */
package com.dormerex.cyberlib.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Util's rules: codes, checksums, byte orders, hex, streams and URLs. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Input for the check values below.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    /** IV || AES-CTR(data || CRC8(code) || CRC32 LE(data)), each code byte split over two data bytes. */
    private static byte[] encryptCode(byte[] code, byte[] key, String cookieValue) throws Exception {
        // The HMAC key is the AES key itself, and the message is the cookie's value alone, without
        // its name.
        byte[] hmac = Util.hmac_sha256(key, cookieValue.getBytes());
        // Five code bytes give 5 * 2 data bytes, 1 CRC8 byte and 4 CRC32 bytes: 15 bytes in all.
        byte[] plain = new byte[code.length * 2 + 5];
        for (int i = 0; i < code.length; i++) {
            // Byte 2i is a filler, 31i + 7; byte 2i+1 is that filler XOR the code byte XOR HMAC
            // byte i. For i = 0 the filler is 7 and the second byte is 7 ^ 0xC0 ^ hmac[0].
            plain[i * 2] = (byte) (31 * i + 7);
            plain[i * 2 + 1] = (byte) (plain[i * 2] ^ code[i] ^ hmac[i % hmac.length]);
        }
        // The CRC8 covers the code bytes themselves; the CRC32 covers only the 10 data bytes,
        // written little-endian at index 11.
        plain[code.length * 2] = Util.crc8(code);
        CRC32 crc32 = new CRC32();
        crc32.update(plain, 0, code.length * 2);
        Util.uint32_to_LE((int) crc32.getValue(), plain, code.length * 2 + 1);
        byte[] iv = Util.parseHex("000102030405060708090A0B0C0D0E0F");
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Output is the 16-byte IV followed by the 15 encrypted bytes, 31 bytes in all.
        byte[] out = Arrays.copyOf(iv, 16 + plain.length);
        System.arraycopy(aes.doFinal(plain), 0, out, 16, plain.length);
        return out;
    }

    @Test
    public void decryptCodeGivesTheCodeBackOnlyWithItsKeyCookieAndChecksums() throws Exception {
        byte[] key = Util.parseHex("2B7E151628AED2A6ABF7158809CF4F3C");
        String base64Key = Base64.encodeToString(key, Base64.NO_WRAP);
        byte[] code = Util.parseHex("C0FFEE0042");
        byte[] encrypted = encryptCode(code, key, "abc123");

        // The decrypting side takes the value after "=" in the cookie, so "session=abc123" matches
        // the "abc123" used to encrypt.
        assertArrayEquals(code, Util.decryptCode(encrypted, "session=abc123", base64Key));
        // A cookie value off by one character changes the HMAC, and the code no longer checks out.
        assertNull(Util.decryptCode(encrypted, "session=abc124", base64Key));
        assertNull(Util.decryptCode(encrypted, "session=abc123",
                Base64.encodeToString(Util.parseHex("000102030405060708090A0B0C0D0E0F"), Base64.NO_WRAP)));
        // Under CTR, flipping a ciphertext bit flips the same plaintext bit, so this breaks only
        // the top CRC32 byte, and that alone is enough to be refused.
        encrypted[encrypted.length - 1] ^= 1;
        assertNull(Util.decryptCode(encrypted, "session=abc123", base64Key));
        // Input shorter than the 16-byte IV yields null rather than an exception.
        assertNull(Util.decryptCode(new byte[15], "session=abc123", base64Key));
    }

    @Test
    public void checksumsMatchTheirCatalogueCheckValues() {
        // CRC8(data, length) and crc8(data, offset, length) agree; the second skips a leading zero
        // byte through offset 1 and length 9.
        assertEquals((byte) 0xA1, Util.CRC8(CHECK, CHECK.length));
        assertEquals((byte) 0xA1, Util.crc8(Util.parseHex("00313233343536373839"), 1, 9));
        // The uppercase and lowercase CRC16 methods give the same value.
        assertEquals(0xBB3D, Util.CRC16(CHECK, 0, CHECK.length));
        assertEquals(0xBB3D, Util.crc16(CHECK, 0, CHECK.length));
        assertEquals("15E2B0D3C33891EBB0F1EF609EC419420C20E320CE94C65FBC8C3312448EB225",
                Util.bytes2hex(Util.sha256(CHECK)));
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                Util.bytes2hex(Util.hmac_sha256("Jefe".getBytes(), "what do ya want for nothing?".getBytes())));
        // hmac_sha256 throws IllegalArgumentException for a 3-byte key instead of computing a MAC.
        assertThrows(IllegalArgumentException.class, () -> Util.hmac_sha256(new byte[3], CHECK));
    }

    @Test
    public void bytesConvertBothWays() {
        // The byte is taken as unsigned: -1 becomes U+00FF, not a sign-extended U+FFFF.
        assertEquals("\u00FF", new String(Util.bytesToChars(new byte[]{-1})));
        // BCD keeps one decimal digit per nibble: 95 becomes 0x95 and back.
        assertEquals((byte) 0x95, Util.toBCD((byte) 95));
        assertEquals(95, Util.fromBCD((byte) 0x95));
        byte[] buf = new byte[8];
        // Trace: LE 0xBEEF at index 1 writes EF BE; BE 0xBEEF at index 4 writes BE EF; the rest
        // stays zero, giving 00EFBE00BEEF0000.
        Util.uint16_to_LE((short) 0xBEEF, buf, 1);
        assertEquals(0xBEEF, Util.uint16_from_LE(buf, 1));
        Util.uint16_to_BE((short) 0xBEEF, buf, 4);
        assertEquals("00EFBE00BEEF0000", Util.bytes2hex(buf));
        // This overwrites bytes 0..3 with EF BE AD DE, leaving EF BE AD DE BE EF 00 00: read back
        // LE as the unsigned long 0xDEADBEEF, the eight bytes BE as 0xEFBEADDEBEEF0000, and byte 0
        // as 0xEF, that is 239, not -17.
        Util.uint32_to_LE(0xDEADBEEF, buf, 0);
        assertEquals(0xDEADBEEFL, Util.uint32_from_LE(buf, 0));
        assertEquals(0xEFBEADDEBEEF0000L, Util.uint64_from_BE(buf, 0));
        assertEquals(0xEF, Util.uint8_from_BE(buf, 0));
        // parseHex accepts lowercase; with true, bytes2hex puts a space between bytes and prints
        // uppercase.
        assertEquals("01 AB", Util.bytes2hex(Util.parseHex("01ab"), true, 0, 2));
        // An odd number of hex digits throws.
        assertThrows(RuntimeException.class, () -> Util.parseHex("ABC"));
        byte[] fob = Util.parseHex("0000000000");
        // On an all-zero code the result is the four given bytes repeated from the start over its
        // five bytes: 01 02 03 04 01.
        Util.scrambleFobCode(5, fob, Util.parseHex("01020304"));
        assertEquals("0102030401", Util.bytes2hex(fob));
    }

    @Test
    public void streamsCopyWithProgressUntilCancelled() throws Exception {
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> progress = new ArrayList<>();
        // Each report packs done and max into one int as done * 10000 + max, so 10242500 means
        // 1024 of 2500; the reports show 1024-byte steps and a final report at 2500.
        Util.copyStream(new ByteArrayInputStream(data), out, (done, max) -> progress.add(done * 10000 + max), 2500);
        assertArrayEquals(data, out.toByteArray());
        assertEquals(Arrays.asList(10242500, 20482500, 25002500), progress);

        // A one-element array so the anonymous class can change the count.
        int[] checks = {0};
        ICancellable cancelAtThird = new ICancellable() {
            public void checkCancel() throws CancelException {
                // The third check throws; partial then holds 2048 bytes, so two 1024-byte chunks
                // got through before the copy stopped.
                if (++checks[0] == 3) {
                    throw new CancelException();
                }
            }

            public void forceCancel() {
            }
        };
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        assertThrows(ICancellable.CancelException.class,
                () -> Util.copyStream(new ByteArrayInputStream(data), partial, cancelAtThird));
        assertEquals(2048, partial.size());
    }

    @Test
    public void urlsLoseTheirParts() {
        // A URL with a port, a path and a query that ends in a parameter without a value.
        String url = "https://h.example:9/CyberAuditWeb/mobile/Logon.act?account=acme&remember";
        assertEquals("https://h.example:9", Util.getURLWithoutPath(url));
        assertEquals("https://h.example:9/CyberAuditWeb/mobile/Logon.act", Util.getURLWithoutQuery(url));
        assertEquals("h.example:9/CyberAuditWeb/mobile/Logon.act?account=acme&remember", Util.getURLWithoutProtocol(url));
        assertEquals("h.example", Util.getURLWithoutProtocol("www.h.example"));
        HashMap<String, String> query = new HashMap<>();
        query.put("account", "acme");
        // A parameter without "=" maps to an empty string.
        query.put("remember", "");
        assertEquals(query, Util.parseQueryParameters(url));
        // This input without a scheme yields null, not an empty map.
        assertNull(Util.parseQueryParameters("h.example/?a=1"));
        query.put("account", "a=b");
        // A value is cut only at its first "=", so "a=b" stays whole; "remember=" still maps to an
        // empty string.
        assertEquals(query, Util.parseQueryParameters("https://h/?account=a=b&remember="));
        // The host name comes back without its port.
        assertEquals("h.example", Util.getHostname(url));
        // The flashaccess scheme is swapped for https, and the host and path are kept.
        assertEquals("https://h.example/x", Util.getValidHttpsUrl("flashaccess://h.example/x"));
        // Same shape as printStackTrace: the exception's text, then tab-prefixed "at" frames.
        assertTrue(Util.exceptionToString(new IllegalStateException("boom"))
                .startsWith("java.lang.IllegalStateException: boom\n\tat "));
    }
}
