/*
 * Static crypto helpers used to read identity cards over NFC: hex and ISO-2022-JP text conversion,
 * one-byte-length TLV building and header stripping, ISO 7816 padding, DES parity fixing, 3DES and
 * AES ciphers, retail MAC and AES-CMAC, and digest-based key derivation. deriveKey and
 * deriveKeyPair hash a seed with a 32-bit counter and cut the digest into keys, and deriveKeyPair
 * runs each half through adjustParity. computeAuthToken reads a public key from a native context
 * through OpenSSLNative, wraps it with wrapTlv into a 7F 49 record and MACs it with retailMac or
 * aesCmac. The cipher, MAC and digest helpers return null instead of throwing when the JCA calls
 * fail.
 */
package nfc.reader;

import android.os.Build;
import android.util.Log;

import com.fujitsu.mobile_phone.trusteyelib.OpenSSLNative;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {
    /**
     * One shared provider instance: both MAC helpers always pass it, and the cipher helpers pass
     * it only on API level 23.
     */
    public static final BouncyCastleProvider provider = new BouncyCastleProvider();

    /**
     * Writes two lowercase hex digits per byte; the format prints a negative byte as its unsigned
     * value, so {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte aData : data) {
            sb.append(String.format("%02x", aData));
        }
        return sb.toString();
    }

    /**
     * Converts the missing-charset case into the package's checked NfcException so callers handle
     * a single exception type.
     */
    public static String decodeIso2022(byte[] data) throws NfcException {
        try {
            return new String(data, "ISO2022JP");
        }
        catch (UnsupportedEncodingException e) {
            throw new NfcException(e);
        }
    }

    /**
     * Builds tag, one length byte, value; the length byte holds content.length modulo 256, so only
     * values up to 255 bytes are recorded faithfully. Example: tag 0x06 with 8 bytes gives 10
     * bytes starting 06 08.
     */
    public static byte[] wrapTlv(byte tag, byte[] content) {
        byte[] res = new byte[2 + content.length];
        res[0] = tag;
        res[1] = (byte) content.length;
        System.arraycopy(content, 0, res, 2, content.length);
        return res;
    }

    /**
     * Assumes a one-byte tag and returns an empty array for input of 4 bytes or fewer, whatever
     * the length form.
     */
    public static byte[] stripTlvHeader(byte[] content) {
        // The default of 4 fits the 0x82 form: tag, 0x82 and two length bytes. For 61 81 05 ...
        // the offset becomes 3, and for 61 05 ... it becomes 2.
        int dataOffset = 4;
        byte[] res = new byte[0];
        if (content.length <= dataOffset)
            return res;

        // 長さ表記: 0x81 は後続1バイト、0x82 は後続2バイト、それ以外は短形式
        if ((content[1] & 0xFF) == 0x81) {
            dataOffset = 3;
        } else if ((content[1] & 0xFF) != 0x82) {
            dataOffset = 2;
        }

        // タグと長さのヘッダを取り除く
        res = Arrays.copyOfRange(content, dataOffset, content.length);
        return res;
    }

    /**
     * Gives each byte odd parity by rewriting only its lowest bit, as DES keys expect. Example:
     * 0x00 becomes 0x01, and 0x03 (bit 1 set, odd) becomes 0x02.
     */
    public static byte[] adjustParity(byte[] seed) {
        byte[] result = new byte[seed.length];
        for (int i = 0; i < seed.length; i++) {
            // Bit 0 of a starts as bit 1 of the byte; each shift below brings bit j into position
            // 0, so after the loop bit 0 of a is the XOR of bits 1 to 7. Sign extension of the
            // signed byte only touches higher bits, which are ignored.
            int a = (seed[i] & 0xFF) >> 1;
            for (int j = 2; j < 8; j++) {
                a = a ^ (seed[i] >> j);
            }
            // If the upper seven bits already hold an odd number of ones, bit 0 is cleared;
            // otherwise it is set, making the total odd in both cases.
            if ((a & 1) == 1) {
                result[i] = (byte) (seed[i] & 0xFE);
            } else {
                result[i] = (byte) (seed[i] | 1);
            }
        }
        return result;
    }

    /**
     * 0x80 と 0x00 でブロック長の倍数までパディングする
     */
    public static byte[] padIso7816(byte[] data, int blockSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        // 0x80 is always appended, so already aligned input still grows by a full block: 8 bytes
        // with blockSize 8 become 16, and 5 bytes become 8.
        out.write(0x80);
        while (out.size() % blockSize != 0) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /**
     * Triple-DES in CBC without padding, encrypting or decrypting as opmode says; key must be a
     * valid DESede key and iv 8 bytes. Returns null on any of the caught failures.
     */
    public static byte[] desCbc(byte[] msg, byte[] key, byte[] iv, int opmode) {
        final SecretKeySpec secretKey = new SecretKeySpec(key, "DESede");
        final IvParameterSpec ivParams = new IvParameterSpec(iv);
        try {
            Cipher cipher;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                // Android 6.0 の場合のみプロバイダを明示的に指定する
                cipher = Cipher.getInstance("DESede/CBC/NoPadding", provider);

            } else {
                cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            }
            cipher.init(opmode, secretKey, ivParams);
            // NoPadding means msg must already be a multiple of 8 bytes, for example via
            // padIso7816; otherwise doFinal throws IllegalBlockSizeException and the method
            // returns null.
            return cipher.doFinal(msg);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            Log.getStackTraceString(e);
        }
        return null;
    }

    /**
     * Maps an MRZ character to its check-digit weight value: digits keep their value, the filler
     * '<' counts as 0, and letters follow on from 9, so 'A' is 65 - 55 = 10 and 'Z' is 35.
     */
    public static int mrzCharValue(char c) {
        if (Character.isDigit(c)) {
            return Character.getNumericValue(c);
        }
        if (c == '<') {
            return 0;
        }
        return c - 0x37;  // 0x41(A) - 0A(10) = 0x37
    }

    /**
     * ISO 9797-1 algorithm 3 MAC over DESede with ISO 7816-4 padding from the provider, giving an
     * 8-byte result; any exception yields null.
     */
    public static byte[] retailMac(byte[] key, byte[] message) {
        try {
            final Mac mac = Mac.getInstance("ISO9797ALG3WITHISO7816-4PADDING", provider);
            mac.init(new SecretKeySpec(key, "DESede"));
            return mac.doFinal(message);
        }
        catch (Exception e) {
            return null;

        }
    }

    /**
     * Hashes seed plus a 4-byte counter and slices the digest into a key. DESede and AES-128 use
     * SHA-1 (20 bytes); AES-192 and AES-256 use SHA-256 (32 bytes). Key lengths not handled below
     * return null.
     */
    public static byte[] deriveKey(byte[] seed, String cipherAlg, int keyLength, int mode) throws NoSuchAlgorithmException {
        String digestAlg = "";
        if("DESede".equals(cipherAlg) || "AES-128".equals(cipherAlg) || ("AES".equals(cipherAlg) && keyLength == 128)) {
            digestAlg = "SHA-1";
        }
        else if("AES-256".equals(cipherAlg) || "AES-192".equals(cipherAlg) || ("AES".equals(cipherAlg) && (keyLength == 192 || keyLength == 256))) {
            digestAlg = "SHA-256";
        }

        // SHA-1 or SHA-256 のダイジェストを取得する
        MessageDigest md = MessageDigest.getInstance(digestAlg);
        md.reset();
        md.update(seed);

        // mode を 32bit ビッグエンディアンで付加する
        byte[] c = new byte[4];
        // Only the low byte of mode is stored, so the counter is 00 00 00 mode; mode 1 appends 00
        // 00 00 01, and values above 255 lose their upper bits.
        c[3] = (byte) mode;

        // Seed と mode で、ダイジェスト情報を作成する。
        md.update(c);
        byte[] digest = md.digest();

        // 得られたダイジェスト情報から、加工して、共有鍵を生成する。
        byte[] key = null;
        // DES鍵の場合は、K1 K2 K1 の 24バイト鍵を生成する。
        if ("DESede".equalsIgnoreCase(cipherAlg) || "3DES".equalsIgnoreCase(cipherAlg)) {
            // Both 112 and 128 give the same 24-byte K1 K2 K1 layout: digest bytes 0-7, then 8-15,
            // then 0-7 again.
            if (keyLength == 112) {
                key = new byte[24];
                System.arraycopy(digest, 0, key, 0, 8);
                System.arraycopy(digest, 8, key, 8, 8);
                System.arraycopy(digest, 0, key, 16, 8);
            } else if (keyLength == 128) {
                key = new byte[24];
                System.arraycopy(digest, 0, key, 0, 8);
                System.arraycopy(digest, 8, key, 8, 8);
                System.arraycopy(digest, 0, key, 16, 8);
            }
        }
        // AES 鍵の場合は、必要なサイズの鍵を取り出す
        else if ("AES".equalsIgnoreCase(cipherAlg) || cipherAlg.startsWith("AES")) {
            // Each AES size takes the leading bytes of the digest; 192 and 256 need the 32-byte
            // SHA-256 digest chosen above.
            if (keyLength == 128) {
                key = new byte[16];
                System.arraycopy(digest, 0, key, 0, 16);
            } else if (keyLength == 192) {
                key = new byte[24];
                System.arraycopy(digest, 0, key, 0, 24);
            } else if (keyLength == 256) {
                key = new byte[32];
                System.arraycopy(digest, 0, key, 0, 32);
            }
        }
        return key;
    }

    /**
     * 指定長のランダムなバイト列を生成する
     */
    public static byte[] randomBytes(int len) {

        SecureRandom sr = new SecureRandom();
        byte[] rnd = new byte[len];
        sr.nextBytes(rnd);
        return rnd;
    }


    /**
     * Returns a 16-byte two-key 3DES key: SHA-1 over seed followed by a 4-byte counter whose low
     * byte is c, with its first 16 bytes parity-adjusted in two 8-byte halves. Example: c = 1
     * appends 00 00 00 01 to the seed.
     */
    public static byte[] deriveKeyPair(byte[] seed, int c) {
        byte[] bytesC = new byte[4];
        bytesC[3] = (byte) c;
        byte[] data = new byte[seed.length + 4];

        // seed の後ろに 32bit ビッグエンディアンのカウンタを連結する
        System.arraycopy(seed, 0, data, 0, seed.length);
        System.arraycopy(bytesC, 0, data, seed.length, 4);

        byte[] h = CryptoUtil.digest(data, "SHA-1");
        // 上位 16byte を取り出して、8byte ずつ２つに分ける
        byte[] half1 = new byte[8];
        byte[] half2 = new byte[8];
        System.arraycopy(h, 0, half1, 0, 8);
        System.arraycopy(h, 8, half2, 0, 8);

        // それぞれパリティ調整して 16byte の鍵とする
        byte[] adjusted1 = adjustParity(half1);
        byte[] adjusted2 = adjustParity(half2);
        byte[] result = new byte[16];
        System.arraycopy(adjusted1, 0, result, 0, adjusted1.length);
        System.arraycopy(adjusted2, 0, result, adjusted1.length, adjusted2.length);

        return result;
    }

    /**
     * Returns null rather than throwing when the named algorithm is unavailable.
     */
    public static byte[] digest(byte[] data, String algorithm) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.getStackTraceString(e);
            md = null;
        }
        if (md != null) {
            return md.digest(data);
        }
        return null;
    }

    /**
     * AES/CBC で暗号化・復号
     */
    public static byte[] aesCbc(byte[] msg, byte[] key, byte[] iv, int opmode) {
        // Key must be 16, 24 or 32 bytes and iv 16 bytes; with NoPadding, msg must be a multiple
        // of 16 bytes, or null is returned.
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParams = new IvParameterSpec(iv);
        try {

            Cipher cipher;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                // Android 6.0 の場合のみプロバイダを明示的に指定する
                cipher = Cipher.getInstance("AES/CBC/NoPadding", provider);
            } else {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
            }

            cipher.init(opmode, secretKey, ivParams);
            return cipher.doFinal(msg);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            Log.getStackTraceString(e);
        }
        return null;
    }

    /**
     * Encrypts with ECB and no padding, so msg must be whole 16-byte blocks; each block is
     * encrypted independently with no IV.
     */
    public static byte[] aesEcbEncrypt(byte[] msg, byte[] key) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        try {

            Cipher cipher;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                // Android 6.0 の場合のみプロバイダを明示的に指定する
                cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
            } else {
                cipher = Cipher.getInstance("AES/ECB/NoPadding");
            }

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher.doFinal(msg);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            Log.getStackTraceString(e);
        }
        return null;
    }

    /**
     * Full 16-byte AES-CMAC from the provider; any exception, such as a bad key length, yields
     * null.
     */
    public static byte[] aesCmac(byte[] key, byte[] pData) {
        try {
            final Mac mac = Mac.getInstance("AESCMAC", provider);
            mac.init(new SecretKeySpec(key, "AES"));
            return mac.doFinal(pData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 認証トークン (MAC の上位 8byte) を計算する
     */
    public static byte[] computeAuthToken(long pointer, byte[] rndPCD, String taPubKeyName, byte[] KMac, boolean passport) {

        // 公開鍵データと対応するタグを取得
        byte[] oidPICC;
        byte tagIdPICC;
        // pointer is a native context; the flag selects whether the passport-side or the PCD-side
        // public key and its tag are read from it.
        if (passport) {
            oidPICC = OpenSSLNative.getPassportPublicKeyData(pointer);
            tagIdPICC = OpenSSLNative.getPassportPublicKeyTag(pointer);
        } else {
            oidPICC = OpenSSLNative.getPcdPublicKeyData(pointer);
            tagIdPICC = OpenSSLNative.getPcdPublicKeyTag(pointer);
        }

        // BER-TLV ライクに 7F 49 長さ値 の複合 TLV を作成する。
        byte[] rndPCDTlv = wrapTlv((byte) 0x06, rndPCD);

        byte[] oidPICCTlv = wrapTlv(tagIdPICC, oidPICC);
        byte[] recordTlv = new byte[3 + oidPICCTlv.length + rndPCDTlv.length];

        // Record layout is 7F 49, one length byte, the rndPCD TLV, then the key TLV. Example:
        // 10-byte rndPCD (12-byte TLV) and 65-byte key (67-byte TLV) give length byte 79 and an
        // 82-byte record.
        recordTlv[0] = 0x7F;
        recordTlv[1] = 0x49;
        recordTlv[2] = (byte) (oidPICCTlv.length + rndPCDTlv.length);
        System.arraycopy(rndPCDTlv, 0, recordTlv, 3, rndPCDTlv.length);
        System.arraycopy(oidPICCTlv, 0, recordTlv, rndPCDTlv.length + 3, oidPICCTlv.length);

        byte[] macValue;
        // DESede keys take the retail MAC, which pads the input itself; all others take AES-CMAC.
        if (taPubKeyName.contains("DESede")) {
            macValue = retailMac(KMac, recordTlv);
        } else {
            macValue = aesCmac(KMac, recordTlv);
        }

        // Only the first 8 bytes of the MAC form the token, whether the 8-byte retail MAC or the
        // 16-byte CMAC produced it.
        return Arrays.copyOfRange(macValue, 0, 8);

    }
}
