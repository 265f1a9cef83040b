/*
 * Reads an electronic travel document chip over ISO-DEP and returns what it finds as a map of
 * named values. readData first sets up access: a password-based key agreement runs when the
 * card-access file can be read and holds data, and the basic access protocol runs when that read
 * throws. It then reads EF.COM, the security object and each listed data group, and parses each
 * group into the map. After access is set up, transceive wraps every command in secure messaging
 * using encKey, macKey and sendSequenceCounter, so every card command must go through it in order.
 * Finally it checks the chip's signature over a challenge and the security object's signature and
 * hashes, and stores both results as booleans.
 */
package nfc.reader;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import android.nfc.Tag;
import android.util.Log;

import com.fujitsu.mobile_phone.trusteyelib.OpenSSLNative;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds the state of one read. The three MRZ strings must be set before readData. The flags, keys
 * and counter are written during access setup and then read by transceive on every exchange.
 * parseOffset is the cursor shared by the tag-length-value helpers.
 */
public final class PassportReader extends IsoDepReader {
    /**
     * Provider passed to Signature.getInstance when passive authentication verifies the security
     * object's signature.
     */
    public static final BouncyCastleProvider securityProvider;
    /**
     * The documentNumber, birthDate and expiryDate fields are used exactly as given by
     * deriveKeySeed, which adds no padding and reads them without a null check, so each must be
     * set before readData.
     */
    public String documentNumber;
    public String birthDate;
    public String expiryDate;
    /**
     * Set by the key agreement branch. Like accessEstablished, it switches transceive from plain
     * to protected commands and responses.
     */
    public boolean secureMessaging;
    /**
     * Set by the basic access branch once the card's reply has been checked and the session keys
     * are derived.
     */
    public boolean accessEstablished;
    /**
     * Session encryption key, used for DES-CBC when cipherMode is 1 and for AES-CBC otherwise.
     */
    public byte[] encKey;
    /**
     * Session MAC key, used for a retail MAC when cipherMode is 1 and for AES-CMAC otherwise.
     */
    public byte[] macKey;
    /**
     * 1 selects the DES path with 8-byte blocks and 2 selects the AES path with 16-byte blocks,
     * both in transceive and when the response is unwrapped.
     */
    public int cipherMode;
    /**
     * Eight-byte counter. incrementSsc advances it before each protected command and again before
     * its response is checked, so each exchange moves it by two.
     */
    public byte[] sendSequenceCounter;
    /**
     * Maps a Byte data-group tag to the hash listed for it in the security object. It is filled by
     * storeSecurityInfo and stays null when that never runs.
     */
    public TreeMap dataGroupHashes;
    /**
     * JCA digest name taken from the security object. The final hash loop uses it to recompute
     * each data group's hash.
     */
    public String hashAlgorithm;
    /**
     * Progress counter, reset at the start of readData and advanced by countCommand after each
     * major step.
     */
    public int commandCount = 0;
    /**
     * Must be non-null whenever countCommand runs, otherwise readData fails at its first step.
     */
    public ReaderListener listener;
    /**
     * Read position inside the value being parsed. readTag, readLength and readValue all advance
     * it, and each parseDataGroup case resets it to 0 first.
     */
    public int parseOffset = 0;
    /**
     * Handle from OpenSSLNative.create. When it is 0, the native key-agreement and EC-signature
     * steps are skipped or yield null.
     */
    public long nativeHandle;

    static {
        // Created once per class load and shared by every reader instance.
        securityProvider = new BouncyCastleProvider();
    }

    /**
     * Group name to the key under which readData stores that group's raw bytes in the result map.
     * The final hash check reads them back with the same key.
     */
    public static final Map DG_NAME_TO_HASH_KEY;
    /**
     * Group name to its Byte tag. readData reads only listed groups found here, and uses the tag
     * to look up the expected hash.
     */
    public static final Map DG_NAME_TO_TAG;
    /**
     * Group name to the two-byte file identifier passed to readBinary.
     */
    public static final Map DG_NAME_TO_FILE;
    /**
     * Integer group number from the security object to the Byte tag, so storeSecurityInfo keys
     * hashes the same way DG_NAME_TO_TAG does.
     */
    public static final Map HASH_INDEX_TO_TAG;
    /**
     * Byte tag from EF.COM's tag list to a group name. A tag missing here produces a null entry in
     * DATA_GROUPS_PRESENT.
     */
    public static final Map DG_TAG_TO_NAME;
    /**
     * Each command constant holds the CLA and INS bytes. Callers pass element 0 and element 1 as
     * the first two header bytes of a CommandApdu.
     */
    public static final byte[] SELECT = new byte[] { 0, (byte)0xA4 };
    public static final byte[] GET_CHALLENGE = new byte[] { 0, (byte)0x84 };
    public static final byte[] EXTERNAL_AUTHENTICATE = new byte[] { 0, (byte)0x82 };
    public static final byte[] INTERNAL_AUTHENTICATE = new byte[] { 0, (byte)0x88 };
    public static final byte[] READ_BINARY = new byte[] { 0, (byte)0xB0 };
    public static final byte[] MSE_SET = new byte[] { 0, (byte)0x22 };
    /**
     * These three pairs are the P1 and P2 bytes of SELECT: one selects the master file, one
     * selects an applet by name, and one selects an elementary file by identifier, each with no
     * response data requested.
     */
    public static final byte[] SELECT_FILE_00_0C = new byte[] { 0, 12 };
    public static final byte[] SELECT_APPLET_04_0C = new byte[] { 4, 12 };
    public static final byte[] SELECT_EF_02_0C = new byte[] { 2, 12 };
    /**
     * Application identifier sent by selectApplet.
     */
    public static final byte[] EMRTD_AID = new byte[] { (byte)0xA0, 0, 0, 2, 0x47, 0x10, 1 };
    /**
     * Two-byte file identifiers that readBinary selects before reading. EF_CARD_ACCESS is read in
     * plain before any access protocol runs.
     */
    public static final byte[] EF_CARD_ACCESS = new byte[] { 1, 28 };
    public static final byte[] EF_COM = new byte[] { 1, 30 };
    public static final byte[] EF_SOD = new byte[] { 1, 29 };
    /**
     * The DG1 to DG16 identifiers share the first byte and carry the group number in the second
     * byte.
     */
    public static final byte[] DG1 = new byte[] { 1, 1 };
    public static final byte[] DG2 = new byte[] { 1, 2 };
    public static final byte[] DG3 = new byte[] { 1, 3 };
    public static final byte[] DG4 = new byte[] { 1, 4 };
    public static final byte[] DG5 = new byte[] { 1, 5 };
    public static final byte[] DG6 = new byte[] { 1, 6 };
    public static final byte[] DG7 = new byte[] { 1, 7 };
    public static final byte[] DG8 = new byte[] { 1, 8 };
    public static final byte[] DG9 = new byte[] { 1, 9 };
    public static final byte[] DG10 = new byte[] { 1, 10 };
    public static final byte[] DG11 = new byte[] { 1, 11 };
    public static final byte[] DG12 = new byte[] { 1, 12 };
    public static final byte[] DG13 = new byte[] { 1, 13 };
    public static final byte[] DG14 = new byte[] { 1, 14 };
    public static final byte[] DG15 = new byte[] { 1, 15 };
    public static final byte[] DG16 = new byte[] { 1, 16 };

    // the maps refer to the file identifiers above, so they are filled after them
    static {
        // Keys are Byte objects because of the casts, so lookups must also use a Byte, as
        // parseDataGroup does when it autoboxes each tag-list byte.
        DG_TAG_TO_NAME = Collections.unmodifiableMap(new HashMap() {
            {
                put((byte) 96, "");
                put((byte) 97, "");
                put((byte) 117, "");
                put((byte) 99, "");
                put((byte) 118, "");
                put((byte) 101, "");
                put((byte) 102, "");
                put((byte) 103, "");
                put((byte) 104, "");
                put((byte) 105, "");
                put((byte) 106, "");
                put((byte) 107, "");
                put((byte) 108, "");
                put((byte) 109, "");
                put((byte) 110, "");
                put((byte) 111, "");
                put((byte) 112, "");
                put((byte) 119, "");
            }
        });
        // Values are the shared identifier arrays declared above. That is why this block must run
        // after their initialisers.
        DG_NAME_TO_FILE = Collections.unmodifiableMap(new HashMap() {
            {
                put("", EF_COM);
                put("", DG1);
                put("", DG2);
                put("", DG3);
                put("", DG4);
                put("", DG5);
                put("", DG6);
                put("", DG7);
                put("", DG8);
                put("", DG9);
                put("", DG10);
                put("", DG11);
                put("", DG12);
                put("", DG13);
                put("", DG14);
                put("", DG15);
                put("", DG16);
                put("", EF_SOD);
            }
        });
        // Keys are boxed Integers 1 to 16 and match DataGroupHash.getDataGroupNumber. A group
        // number outside that range maps to null.
        HASH_INDEX_TO_TAG = Collections.unmodifiableMap(new HashMap() {
            {
                put(1, (byte) 97);
                put(2, (byte) 117);
                put(3, (byte) 99);
                put(4, (byte) 118);
                put(5, (byte) 101);
                put(6, (byte) 102);
                put(7, (byte) 103);
                put(8, (byte) 104);
                put(9, (byte) 105);
                put(10, (byte) 106);
                put(11, (byte) 107);
                put(12, (byte) 108);
                put(13, (byte) 109);
                put(14, (byte) 110);
                put(15, (byte) 111);
                put(16, (byte) 112);
            }
        });
        // Values are Byte tags, the same objects used as dataGroupHashes keys, so containsKey and
        // get in the hash check line up.
        DG_NAME_TO_TAG = Collections.unmodifiableMap(new HashMap() {
            {
                put("", (byte) 97);
                put("", (byte) 117);
                put("", (byte) 99);
                put("", (byte) 118);
                put("", (byte) 101);
                put("", (byte) 102);
                put("", (byte) 103);
                put("", (byte) 104);
                put("", (byte) 105);
                put("", (byte) 106);
                put("", (byte) 107);
                put("", (byte) 108);
                put("", (byte) 109);
                put("", (byte) 110);
                put("", (byte) 111);
                put("", (byte) 112);
            }
        });
        DG_NAME_TO_HASH_KEY = Collections.unmodifiableMap(new HashMap() {
            {
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
                put("", "");
            }
        });
    }

    /**
     * The listener is checked but not called here. Passing a null listener to the constructor
     * makes every countCommand call throw NullPointerException.
     */
    public final void countCommand() {
        Objects.requireNonNull(this.listener);
        this.commandCount++;
    }

    /**
     * Maps a dotted OID string to a name accepted by JCA digest or Signature lookups by testing
     * each known identifier in turn; the first match wins. A null input, or an OID not in the
     * chain, returns null. In readData, a null signature name makes passive authentication false.
     */
    public static String toAlgorithmName(String str) {
        if (str == null) return null;
        if (str.equals(OIWObjectIdentifiers.sha1WithRSA.getId())) {
            return "";
        }
        if (str.equals(OIWObjectIdentifiers.elGamalAlgorithm.getId())) {
            return "";
        }
        if (str.equals(OIWObjectIdentifiers.md4WithRSA.getId())) {
            return "";
        }
        if (str.equals(OIWObjectIdentifiers.md5WithRSA.getId())) {
            return "";
        }
        if (str.equals(OIWObjectIdentifiers.dsaWithSHA1.getId())) {
            return "";
        }
        if (str.equals(OIWObjectIdentifiers.md4WithRSAEncryption.getId())) {
            return "";
        }
        // The digest OIDs below return MessageDigest names. storeSecurityInfo and getDigestName
        // depend on this, and readData strips the hyphen to build a signature name.
        if (str.equals(OIWObjectIdentifiers.idSHA1.getId())) {
            return "SHA-1";
        }
        if (str.equals(NISTObjectIdentifiers.id_sha224.getId())) {
            return "SHA-224";
        }
        if (str.equals(NISTObjectIdentifiers.id_sha256.getId())) {
            return "SHA-256";
        }
        if (str.equals(NISTObjectIdentifiers.id_sha384.getId())) {
            return "SHA-384";
        }
        if (str.equals(NISTObjectIdentifiers.id_sha512.getId())) {
            return "SHA-512";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        // Only plain "RSA" and "SSAwithRSA/PSS" are rewritten by readData: each has the digest
        // name from the signer info prefixed to it.
        if (str.equals("")) {
            return "RSA";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "";
        }
        if (str.equals("")) {
            return "SHA-1";
        }
        if (str.equals("")) {
            return "SSAwithRSA/PSS";
        }
        if (str.equals("")) {
            return "";
        }
        return null;
    }

    /**
     * Decodes the security object carried as the encapsulated content of the SignedData. The
     * content octets are parsed as a single ASN.1 object and then converted to an
     * LDSSecurityObject. It returns null when parsing throws IOException or yields no object.
     */
    public static LDSSecurityObject parseSecurityObject(SignedData signedData) {
        try {
            // The cast assumes the encapsulated content is an octet string. Any other type throws
            // ClassCastException, which is not caught here.
            ASN1OctetString content = (ASN1OctetString) signedData.getEncapContentInfo().getContent();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content.getOctets());
            ASN1Primitive securityObject = new ASN1InputStream(byteArrayInputStream).readObject();
            if ((Object) securityObject instanceof LDSSecurityObject) {
                return (LDSSecurityObject) (Object) securityObject;
            }
            // A non-null primitive is treated as the security object's sequence. getInstance
            // throws if its structure does not match.
            if (securityObject != null) {
                return LDSSecurityObject.getInstance(ASN1Sequence.getInstance(securityObject));
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Fills hashAlgorithm and dataGroupHashes from the security object. It parses the SignedData
     * twice, once for the hash list and once for the digest algorithm. A null result from
     * parseSecurityObject throws NullPointerException here, and readData's passive-authentication
     * catch turns that into a false result.
     */
    public final void storeSecurityInfo(SignedData signedData) {
        DataGroupHash[] hashes = parseSecurityObject(signedData).getDatagroupHash();
        int length = hashes.length;
        DataGroupHash[] hashesCopy = new DataGroupHash[length];
        System.arraycopy(hashes, 0, hashesCopy, 0, length);
        // Unknown digest OIDs leave hashAlgorithm null. CryptoUtil.digest then receives null in
        // the final hash loop of readData.
        this.hashAlgorithm = toAlgorithmName(parseSecurityObject(signedData).getDigestAlgorithmIdentifier().getAlgorithm().getId());
        TreeMap treeMap = new TreeMap();
        for (int i = 0; i < length; i++) {
            DataGroupHash dataGroupHash = hashesCopy[i];
            // For example, the entry for group 1 is stored under Byte 97 from HASH_INDEX_TO_TAG. A
            // group number with no entry gives a null key, which TreeMap.put rejects with
            // NullPointerException.
            treeMap.put(HASH_INDEX_TO_TAG.get(dataGroupHash.getDataGroupNumber()), dataGroupHash.getDataGroupHashValue().getOctets());
        }
        this.dataGroupHashes = treeMap;
    }

    /**
     * The MRZ fields and session state start unset. Callers set documentNumber, birthDate and
     * expiryDate before calling readData.
     */
    public PassportReader(Tag tag, ReaderListener readerListener) throws NfcException {
        super(tag);
        this.listener = readerListener;
    }

    /**
     * Sends one key-agreement step. The data is wrapped in a 0x7C template and sent with INS 0x86
     * and Le 256, and one TLV header is stripped from the reply. isLast false sets CLA 0x10,
     * marking the command as part of a chain; only the final token exchange passes true. The
     * command goes through transceive, so it is protected once secure messaging is on.
     */
    public final byte[] sendEncrypted(byte[] data, boolean isLast) throws NfcException {
        byte[] wrapped = CryptoUtil.wrapTlv((byte) 0x7C, data);

        CommandApdu apdu = new CommandApdu(isLast ? 0x00 : 0x10, 0x86, 0x00, 0x00, wrapped, 256);

        byte[] response = this.transceive(apdu);

        return CryptoUtil.stripTlvHeader(response);
    }

    @Override
    public final Map readData() throws NfcException {
        // The handle feeds the native key-agreement and EC-signature calls, and is released with
        // OpenSSLNative.destroy at the end of this method.
        this.nativeHandle = OpenSSLNative.create();
        // IsoDep timeout in milliseconds, raised so long card operations are not cut off.
        this.isoDep.setTimeout(200000);
        byte[] SSV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        byte[] SSD = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        CryptoUtil.aesCmac(SSD, SSV);
        HashMap hashMap = new HashMap();
        this.commandCount = 0;
        this.countCommand();
        // Both flags are cleared so the opening SELECT and the card-access read go out as plain
        // APDUs, and transceive does not touch counters from an earlier session.
        this.accessEstablished = false;
        this.secureMessaging = false;
        byte[] cardAccessData = new byte[0];
        boolean isAccessControlSupported = false;
        // Any exception from this select or read, including a card error status, leaves
        // isAccessControlSupported false. That routes the read to the basic access branch below.
        try {
            this.transceive(new CommandApdu(SELECT[0], SELECT[1], SELECT_FILE_00_0C[0], SELECT_FILE_00_0C[1], new byte[0]));
            cardAccessData = this.readBinary(EF_CARD_ACCESS);
            isAccessControlSupported = true;
        } catch (Exception ignored) {
        }
        String signatureAlgorithm = null;
        // When the read succeeds but returns zero bytes, neither access branch runs, and the later
        // reads go out without secure messaging.
        if (isAccessControlSupported) {
            if (cardAccessData.length > 0) {
                // PACE
                PaceInfo paceInfo = new CardAccessParser(cardAccessData).paceInfo;
                // The protocol OID from EF.CardAccess drives every choice below: the mapping type,
                // the cipher, the key length and the OID bytes sent in MSE:Set.
                String oid = paceInfo.protocol;
                String mappingType;
                // The mapping type is chosen by comparing the OID against fixed lists. Later it
                // becomes the 0 or 1 flag passed to the native mapping steps.
                if (!"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && ("".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || ("".equals(oid) || "".equals(oid)
                        || "".equals(oid)))) {
                    mappingType = "";
                } else {
                    mappingType = "";
                }
                // Only "AES" and "DESede" can result. The nonce decryption and transceive's
                // cipherMode both switch on this name.
                String cipherAlgorithm = !"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && ("".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid) || ("".equals(oid)
                        || "".equals(oid) || "".equals(oid)
                        || "".equals(oid))) ? "AES" : "DESede";
                int keyLength;
                // Key length in bits for CryptoUtil.deriveKey. It falls back to 128 when no list
                // matches.
                if (!"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid) && !"".equals(oid)
                        && !"".equals(oid)) {
                    if ("".equals(oid) || "".equals(oid)
                            || "".equals(oid) || "".equals(oid)
                            || "".equals(oid)) {
                        keyLength = 192;
                    } else if ("".equals(oid) || "".equals(oid)
                            || "".equals(oid) || "".equals(oid)
                            || "".equals(oid)) {
                        keyLength = 256;
                    } else {
                        keyLength = 128;
                    }
                } else {
                    keyLength = 128;
                }
                // false keeps the full 20-byte SHA-1 of the MRZ information as the password seed,
                // unlike the 16-byte seed used by the basic access branch.
                byte[] keySeed = this.deriveKeySeed(false);
                byte[] passwordKey = new byte[0];
                try {
                    // Counter 3 derives the password key that decrypts the card's nonce. If
                    // derivation throws, the key stays empty and the decryption below is left to
                    // fail.
                    passwordKey = CryptoUtil.deriveKey(keySeed, cipherAlgorithm, keyLength, 3);
                } catch (GeneralSecurityException e1) {
                    Log.getStackTraceString(e1);
                }
                byte[] oidBytes = new byte[0];
                try {
                    // The DER encoding starts with a tag byte and a one-byte length, so dropping
                    // two bytes leaves only the OID content. For example, a 10-byte content
                    // encodes as 12 bytes and copyOfRange(2, 12) keeps those 10.
                    oidBytes = new ASN1ObjectIdentifier(oid).getEncoded();
                    oidBytes = Arrays.copyOfRange(oidBytes, 2, oidBytes.length);
                } catch (IOException e1) {
                    Log.getStackTraceString(e1);
                }
                // The MSE:Set data is the OID content under tag 0x80, followed by a password
                // reference of 1 under tag 0x83, concatenated in that order.
                byte[] protocolObject = CryptoUtil.wrapTlv((byte) -128, oidBytes);
                byte[] passwordObject = CryptoUtil.wrapTlv((byte) -125, new byte[]{1});
                byte[] mseData = new byte[protocolObject.length + passwordObject.length];
                System.arraycopy(protocolObject, 0, mseData, 0, protocolObject.length);
                System.arraycopy(passwordObject, 0, mseData, protocolObject.length, passwordObject.length);
                // P1 0xC1 and P2 0xA4 set the authentication template. This runs before any
                // general authenticate step, so it is still sent in plain.
                this.transceive(new CommandApdu(MSE_SET[0], MSE_SET[1], 193, 164, mseData, 0));
                // The first step sends empty data. sendEncrypted strips the outer template, and
                // this call strips the inner nonce object, leaving the raw encrypted nonce.
                byte[] encryptedNonce = CryptoUtil.stripTlvHeader(this.sendEncrypted(new byte[0], false));
                byte[] nonce;
                // The nonce is decrypted with a zero IV sized to the cipher's block: 8 bytes for
                // DESede and 16 for AES. Any other name throws before the mapping step.
                if (cipherAlgorithm.contains("DESede")) {
                    nonce = CryptoUtil.desCbc(encryptedNonce, passwordKey, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, Cipher.DECRYPT_MODE);
                } else {
                    if (!cipherAlgorithm.contains("AES")) {
                        throw new CardErrorException("E_EXECUTE");
                    }
                    nonce = CryptoUtil.aesCbc(encryptedNonce, passwordKey, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Cipher.DECRYPT_MODE);
                }
                byte[] mappingData;
                if (this.nativeHandle != 0L) {
                    // The native side builds the terminal's mapping data from the mapping flag and
                    // the domain parameter id. With no handle, null is wrapped and sent instead.
                    mappingData = OpenSSLNative.createStep2SendData(this.nativeHandle, mappingType == "" ? 0 : 1, paceInfo.parameterId.intValue());
                } else {
                    mappingData = null;
                }
                // Tag 0x81 carries the terminal's mapping data. The stripped reply is the card's
                // mapping data and is passed back to the native step that follows.
                byte[] mappingResponse = CryptoUtil.stripTlvHeader(this.sendEncrypted(CryptoUtil.wrapTlv((byte) -127, mappingData), false));
                // Tag 0x83 carries the terminal's ephemeral public key, built natively from the
                // decrypted nonce and the card's mapping reply. The reply is the card's ephemeral
                // key.
                byte[] ephemeralResponse = CryptoUtil.stripTlvHeader(this.sendEncrypted(CryptoUtil.wrapTlv((byte) -125,
                        this.nativeHandle != 0L
                        ? OpenSSLNative.createStep3SendData(this.nativeHandle, nonce, nonce.length, mappingType == "" ? 0 : 1,
                        mappingResponse, mappingResponse.length) : null), false));
                byte[] sharedSecret;
                if (this.nativeHandle != 0L) {
                    // The native side combines its own ephemeral key with the card's to produce
                    // the shared secret that both session keys come from.
                    sharedSecret = OpenSSLNative.computeSharedSecret(this.nativeHandle, ephemeralResponse, ephemeralResponse.length);
                } else {
                    sharedSecret = null;
                }
                byte[] sessionEncKey = new byte[0];
                byte[] sessionMacKey = new byte[0];
                try {
                    // Counter 1 gives the encryption key and counter 2 the MAC key, with the same
                    // cipher and length as the password key.
                    sessionEncKey = CryptoUtil.deriveKey(sharedSecret, cipherAlgorithm, keyLength, 1);
                    sessionMacKey = CryptoUtil.deriveKey(sharedSecret, cipherAlgorithm, keyLength, 2);
                } catch (GeneralSecurityException e1) {
                    Log.getStackTraceString(e1);
                }
                byte[] encodedOid = new byte[0];
                try {
                    encodedOid = new ASN1ObjectIdentifier(oid).getEncoded();
                } catch (IOException e1) {
                    Log.getStackTraceString(e1);
                }
                // The OID content is recomputed the same way as for MSE:Set and fed into both
                // authentication tokens.
                byte[] oidContent = Arrays.copyOfRange(encodedOid, 2, encodedOid.length);
                // Tag 0x85 sends the terminal token. This is the last step of the chain, so CLA is
                // 0x00, and the reply is the card's token.
                byte[] cardToken = CryptoUtil.stripTlvHeader(this.sendEncrypted(CryptoUtil.wrapTlv((byte) -123,
                        CryptoUtil.computeAuthToken(this.nativeHandle, oidContent, cipherAlgorithm, sessionMacKey, true)), true));
                // The card's token must equal the one computed locally with the false flag. A
                // mismatch means the card did not derive the same keys, and the read stops.
                if (!Arrays.equals(CryptoUtil.computeAuthToken(this.nativeHandle, oidContent, cipherAlgorithm, sessionMacKey, false), cardToken)) {
                    throw new CardErrorException("E_EXECUTE");
                }
                // This branch starts the counter at zero. For AES, transceive widens it to 16
                // bytes with eight leading zeros.
                this.sendSequenceCounter = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                this.encKey = sessionEncKey;
                this.macKey = sessionMacKey;
                this.cipherMode = cipherAlgorithm.contains("DES") ? 1 : 2;
                // The flag is set before selectApplet, so the applet SELECT and everything after
                // it go out under secure messaging.
                this.secureMessaging = true;
                this.selectApplet();
            }
        } else {
            // BAC
            this.selectApplet();
            // GET CHALLENGE with Le 8 returns the card's 8-byte random number, which feeds both
            // the authentication data and the send sequence counter.
            byte[] rndIcc = this.transceive(new CommandApdu(GET_CHALLENGE[0], GET_CHALLENGE[1], 0, 0, 8));
            byte[] rndIfd = CryptoUtil.randomBytes(8);
            byte[] kIfd = CryptoUtil.randomBytes(16);
            // The authentication data is the terminal random, the card random and the terminal key
            // share, in that order: 8 + 8 + 16 = 32 bytes.
            byte[] s = new byte[rndIfd.length + rndIcc.length + kIfd.length];
            System.arraycopy(rndIfd, 0, s, 0, rndIfd.length);
            System.arraycopy(rndIcc, 0, s, rndIfd.length, rndIcc.length);
            System.arraycopy(kIfd, 0, s, rndIfd.length + rndIcc.length, kIfd.length);
            // true truncates the MRZ SHA-1 to 16 bytes, the seed length the two DESede keys are
            // derived from.
            byte[] acKeySeed = this.deriveKeySeed(true);
            byte[] acKenc = null;
            byte[] acKmac = null;

            try {
                // Counters 1 and 2 give the access encryption and MAC keys. A derivation failure
                // ends the read with a card error.
                acKenc = CryptoUtil.deriveKey(acKeySeed, "DESede", 128, 1);
                acKmac = CryptoUtil.deriveKey(acKeySeed, "DESede", 128, 2);
            } catch (GeneralSecurityException e) {
                throw new CardErrorException("E_EXECUTE");
            }

            byte[] zeroIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            // The 32 bytes are four DES blocks, encrypted with a zero IV. The retail MAC over the
            // ciphertext adds 8 bytes, giving a 40-byte command.
            byte[] encryptedS = CryptoUtil.desCbc(s, acKenc, zeroIv, Cipher.ENCRYPT_MODE);
            byte[] encMac = CryptoUtil.retailMac(acKmac, encryptedS);

            byte[] authCommand = new byte[encryptedS.length + encMac.length];
            System.arraycopy(encryptedS, 0, authCommand, 0, encryptedS.length);
            System.arraycopy(encMac, 0, authCommand, encryptedS.length, encMac.length);
            byte[] encryptedResponse;
            byte[] expectedMac;
            byte[] responseMac;
            byte[] decryptedResponse;

            // EXTERNAL AUTHENTICATE with Le 256. The reply is expected to hold a 32-byte
            // ciphertext followed by an 8-byte MAC.
            byte[] authResponse = this.transceive(new CommandApdu(EXTERNAL_AUTHENTICATE[0], EXTERNAL_AUTHENTICATE[1], 0, 0, authCommand, 256));
            encryptedResponse = Arrays.copyOfRange(authResponse, 0, 32);
            responseMac = Arrays.copyOfRange(authResponse, 32, 40);
            // The MAC is recomputed over the received ciphertext and must match before anything is
            // decrypted.
            expectedMac = CryptoUtil.retailMac(acKmac, encryptedResponse);

            if (Arrays.equals(responseMac, expectedMac) == false) {
                throw new CardErrorException("E_EXECUTE");
            }

            // The plaintext holds the card random, the echoed terminal random and the card key
            // share, at offsets 0, 8 and 16.
            decryptedResponse = CryptoUtil.desCbc(encryptedResponse, acKenc, zeroIv, Cipher.DECRYPT_MODE);

            Arrays.copyOfRange(decryptedResponse, 0, 8);
            byte[] rndIfdEcho = Arrays.copyOfRange(decryptedResponse, 8, 16);
            byte[] kIcc = Arrays.copyOfRange(decryptedResponse, 16, 32);

            // The card must echo the terminal random exactly. This proves it decrypted the data
            // generated for this session.
            if (!Arrays.equals(rndIfd, rndIfdEcho)) {
                throw new CardErrorException("E_EXECUTE");
            }

            byte[] keySeed;
            // The session seed is the byte-wise XOR of the two 16-byte key shares. The length
            // check only guards the loop.
            if (kIfd.length != kIcc.length) {
                keySeed = null;
            } else {
                keySeed = new byte[kIfd.length];
                for (int index = 0; index < kIfd.length; index++) {
                    keySeed[index] = (byte) (kIfd[index] ^ kIcc[index]);
                }
            }

            // deriveKeyPair with counters 1 and 2 gives the session encryption and MAC keys.
            byte[] ksEnc = CryptoUtil.deriveKeyPair(keySeed, 1);
            byte[] ksMac = CryptoUtil.deriveKeyPair(keySeed, 2);
            // The counter is the last four bytes of the card random followed by the last four of
            // the terminal random. For example, card bytes 4 to 7 of 11 22 33 44 and terminal
            // bytes 55 66 77 88 give 11 22 33 44 55 66 77 88.
            this.sendSequenceCounter = new byte[8];
            System.arraycopy(rndIcc, 4, this.sendSequenceCounter, 0, 4);
            System.arraycopy(rndIfd, 4, this.sendSequenceCounter, 4, 4);
            this.encKey = ksEnc;
            this.macKey = ksMac;
            // cipherMode 1 selects DES with retail MAC in transceive. Setting accessEstablished
            // last means every later command is protected.
            this.cipherMode = 1;
            this.accessEstablished = true;
        }

        // EF.COM is read first because parsing it fills DATA_GROUPS_PRESENT, which decides which
        // data groups are read next.
        this.parseDataGroup(hashMap, this.readBinary(EF_COM));
        this.countCommand();
        // The SOD bytes are kept whole in the map and reused below for passive authentication.
        byte[] sodData = this.readBinary(EF_SOD);
        hashMap.put("", sodData);
        this.countCommand();
        String[] dataGroups;
        // When EF.COM did not yield a tag list, no data groups are read and the hash loop at the
        // end does nothing.
        if (hashMap.containsKey("DATA_GROUPS_PRESENT")) {
            dataGroups = (String[]) hashMap.get("DATA_GROUPS_PRESENT");
        } else {
            dataGroups = new String[0];
        }

        for (String dataGroup : dataGroups) {
            // Names missing from DG_NAME_TO_TAG, including null entries for unknown tags, are
            // skipped without a card command.
            if (DG_NAME_TO_TAG.containsKey(dataGroup)) {
                // Each group is parsed into named fields, and its raw bytes are kept under its
                // hash key for the later hash comparison.
                byte[] dataGroupBytes = this.readBinary((byte[]) DG_NAME_TO_FILE.get(dataGroup));
                this.parseDataGroup(hashMap, dataGroupBytes);
                hashMap.put(DG_NAME_TO_HASH_KEY.get(dataGroup), dataGroupBytes);
                this.countCommand();
            }
        }

        // active authentication
        if (Arrays.asList(dataGroups).contains("")) {
            // The check needs both a listing in EF.COM and the group's stored bytes. When the
            // group is listed but not stored, no result key is written at all.
            if (hashMap.containsKey("")) {
                // A fresh 8-byte random challenge is sent with INTERNAL AUTHENTICATE and Le 256.
                // The reply is the chip's signature over it.
                byte[] challenge = CryptoUtil.randomBytes(8);
                byte[] externalAuthResult = this.transceive(new CommandApdu(INTERNAL_AUTHENTICATE[0], INTERNAL_AUTHENTICATE[1], 0, 0, challenge, 256));
                byte[] publicKeyData = (byte[]) hashMap.get("");
                boolean activeAuthvalue;
                verification:
                {
                    failed:
                    {
                        PublicKey pubKey;
                        // Data of four bytes or fewer gives no key, and the result falls through
                        // to false. Otherwise the group's outer TLV header is stripped to leave
                        // the encoded public key.
                        if (publicKeyData.length > 4) {
                            byte[] keyBytes = CryptoUtil.stripTlvHeader(publicKeyData);
                            try {
                                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
                                // The key is first tried as RSA. If that parse throws, the
                                // signature is handed to the native EC verifier, and with no
                                // native handle the result is false.
                                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                                try {
                                    pubKey = keyFactory.generatePublic(keySpec);
                                } catch (Exception e1) {
                                    // not an RSA key: the signature is checked as an EC signature
                                    if (this.nativeHandle != 0L) {
                                        activeAuthvalue = OpenSSLNative.verifyECSignature(this.nativeHandle, keyBytes, keyBytes.length,
                                                externalAuthResult, externalAuthResult.length, challenge, challenge.length);
                                        break verification;
                                    }
                                    break failed;
                                }
                            } catch (Exception e2) {
                                // Other failures while building the key spec or factory also count
                                // as a failed check.
                                break failed;
                            }
                        } else {
                            pubKey = null;
                        }
                        if (pubKey != null) {
                            byte[] decryptedData;
                            try {
                                // A raw RSA public-key operation without padding recovers the
                                // signed message block. Its last byte or two form the ISO/IEC
                                // 9796-2 style trailer examined next.
                                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                                cipher.init(Cipher.DECRYPT_MODE, pubKey);
                                decryptedData = cipher.doFinal(externalAuthResult);
                            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e3) {
                                Log.getStackTraceString(e3);
                                break failed;
                            }
                            byte trailer = decryptedData[decryptedData.length - 1];
                            int trailerLength;
                            // A last byte of 0xCC marks a two-byte trailer, and the hash
                            // identifier is then the byte before it. Any other last byte is a
                            // one-byte trailer.
                            if ((trailer & 0xff) == 204) {
                                trailer = decryptedData[decryptedData.length - 2];
                                trailerLength = 2;
                            } else {
                                trailerLength = 1;
                            }
                            int digestLength;
                            String digestAlgorithm;
                            // A 0xBC single trailer means SHA-1 without an explicit identifier.
                            // Otherwise the identifier picks the digest and its length, and an
                            // unknown one fails.
                            if (trailer != -68) {
                                switch (trailer) {
                                    case 51:
                                        digestLength = 20;
                                        digestAlgorithm = "SHA-1";
                                        break;
                                    case 52:
                                        digestAlgorithm = "SHA-256";
                                        digestLength = 32;
                                        break;
                                    case 53:
                                        digestLength = 64;
                                        digestAlgorithm = "SHA-512";
                                        break;
                                    case 54:
                                        digestLength = 48;
                                        digestAlgorithm = "SHA-384";
                                        break;
                                    default:
                                        break failed;
                                }
                            } else {
                                digestLength = 20;
                                digestAlgorithm = "SHA-1";
                            }
                            // The recovered message starts after the first byte and ends where the
                            // digest begins. For a 128-byte block with SHA-1 and a one-byte
                            // trailer, the message is bytes 1 to 106 and the digest is bytes 107
                            // to 126.
                            byte[] recoveredMessage = Arrays.copyOfRange(decryptedData, 1, decryptedData.length - digestLength - trailerLength);
                            byte[] recoveredDigest = Arrays.copyOfRange(decryptedData, decryptedData.length - digestLength - trailerLength,
                                    decryptedData.length - trailerLength);
                            // The signature is accepted only when the digest of the recovered
                            // message followed by the challenge equals the digest found in the
                            // block.
                            byte[] signedMessage = new byte[recoveredMessage.length + challenge.length];
                            System.arraycopy(recoveredMessage, 0, signedMessage, 0, recoveredMessage.length);
                            System.arraycopy(challenge, 0, signedMessage, recoveredMessage.length, challenge.length);
                            if (Arrays.equals(CryptoUtil.digest(signedMessage, digestAlgorithm), recoveredDigest)) {
                                activeAuthvalue = true;
                                break verification;
                            }
                        }
                    }
                    // Every break out of the failed block lands here and records a failed check.
                    activeAuthvalue = false;
                }
                hashMap.put("ACTIVE_AUTHENTICATION_RESULT", activeAuthvalue);
            }
        } else {
            // When the group is not listed in EF.COM, the result is recorded as false rather than
            // left out.
            hashMap.put("ACTIVE_AUTHENTICATION_RESULT", Boolean.FALSE);
        }

        // passive authentication
        byte[] sodValue = Arrays.copyOfRange(sodData, 4, sodData.length);
        boolean passportAuthResult;

        // sodValue drops a four-byte header from the SOD, a tag plus a two-byte length. Any
        // exception in this block sets the passive result to false instead of ending the read.
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("")
                    .generateCertificate(new ByteArrayInputStream(sodValue));
            ByteArrayInputStream theResult = new ByteArrayInputStream(sodValue);
            // The body is parsed as a ContentInfo sequence. It must have exactly two elements,
            // with the expected content-type OID first, before its content is used.
            ASN1Sequence contentInfo = (ASN1Sequence) new ASN1InputStream(theResult).readObject();

            if (contentInfo.size() == 2 && "".equals(((ASN1ObjectIdentifier) contentInfo.getObjectAt(0)).getId())) {
                ASN1Encodable content = contentInfo.getObjectAt(1);
                ASN1TaggedObject taggedObject;
                ASN1Primitive signedDataObject;
                // The SignedData sits inside an explicit context tag. The parser may return any of
                // these tagged-object classes, so each one is unwrapped through getBaseObject.
                if (content instanceof DLTaggedObject) {
                    taggedObject = (DLTaggedObject) content;
                    signedDataObject = taggedObject.getBaseObject().toASN1Primitive();
                } else if (content instanceof BERTaggedObject) {
                    taggedObject = (BERTaggedObject) content;
                    signedDataObject = taggedObject.getBaseObject().toASN1Primitive();
                } else if (content instanceof ASN1TaggedObject) {
                    taggedObject = (DERTaggedObject) content;
                    signedDataObject = taggedObject.getBaseObject().toASN1Primitive();
                } else if (!(content instanceof ASN1TaggedObject)) {
                    signedDataObject = null;
                } else {
                    taggedObject = (ASN1TaggedObject) content;
                    signedDataObject = taggedObject.getBaseObject().toASN1Primitive();
                }
                SignedData signedData;
                // The unwrapped primitive is converted to SignedData. Null is left to throw later,
                // which the catch turns into a false result.
                if ((Object) signedDataObject instanceof SignedData) {
                    signedData = (SignedData) (Object) signedDataObject;
                } else if (signedDataObject != null) {
                    signedData = SignedData.getInstance(ASN1Sequence.getInstance(signedDataObject));
                } else {
                    signedData = null;
                }

                // signed attributes, falling back to the encapsulated content
                ASN1Set attributes = getSignerInfo(signedData).getAuthenticatedAttributes();
                // The signature covers the encoded signed-attribute set when one is present, and
                // the encapsulated content octets otherwise.
                byte[] attributeData = ((ASN1OctetString) signedData.getEncapContentInfo().getContent()).getOctets();
                if (attributes.size() != 0) {
                    try {
                        attributeData = attributes.getEncoded("");
                    } catch (Exception e2) {
                        throw new NfcException(e2);
                    }
                }

                // Only the first signer info is used, both for the signature bytes and for its
                // algorithm OID.
                byte[] signature = getSignerInfo(signedData).getEncryptedDigest().getOctets();
                try {
                    // A failure to read or map the algorithm leaves signatureAlgorithm as it was,
                    // null unless set earlier, which yields false below.
                    String algorithmOid = getSignerInfo(signedData).getDigestEncryptionAlgorithm().getAlgorithm().getId();
                    if (algorithmOid != null) {
                        signatureAlgorithm = toAlgorithmName(algorithmOid);
                    }
                } catch (Exception ignored) {
                }

                if (signatureAlgorithm == null) {
                    passportAuthResult = false;
                } else {
                    // A PSS name gets the digest prefixed with the hyphen removed. For example,
                    // "SHA-256" becomes "SHA256withRSA/PSS".
                    if ("SSAwithRSA/PSS".equals(signatureAlgorithm)) {
                        signatureAlgorithm = getDigestName(signedData).replace("-", "") + "withRSA/PSS";
                    }

                    // Plain "RSA" is expanded the same way, such as "SHA256withRSA". Any other
                    // mapped name is passed to Signature as it is.
                    Signature signatureVerifier = Signature.getInstance("RSA".equals(signatureAlgorithm)
                            ? getDigestName(signedData).replace("-", "") + "withRSA" : signatureAlgorithm, securityProvider);
                    // The public key comes from the certificate parsed from the SOD bytes at the
                    // start of this block.
                    signatureVerifier.initVerify(cert);
                    signatureVerifier.update(attributeData);
                    passportAuthResult = signatureVerifier.verify(signature);
                    // The hashes are stored after verification, whatever its result, so the loop
                    // below can compare them. An exception here still turns the result false.
                    this.storeSecurityInfo(signedData);
                }
            } else {
                passportAuthResult = false;
            }
        } catch (Exception e) {
            passportAuthResult = false;
        }

        // data group hashes against the security object
        for (String dataGroup : dataGroups) {
            if (hashMap.containsKey(DG_NAME_TO_HASH_KEY.get(dataGroup))) {
                byte[] dataGroupBytes = (byte[]) hashMap.get(DG_NAME_TO_HASH_KEY.get(dataGroup));
                Byte dataGroupTag = (Byte) DG_NAME_TO_TAG.get(dataGroup);
                boolean verify = this.dataGroupHashes != null && this.dataGroupHashes.containsKey(dataGroupTag)
                        ? Arrays.equals((byte[]) this.dataGroupHashes.get(dataGroupTag), CryptoUtil.digest(dataGroupBytes, this.hashAlgorithm)) : false;
                if (passportAuthResult == true && verify == true)
                    passportAuthResult = true;
                else
                    passportAuthResult = false;
            }
        }
        hashMap.put("PASSIVE_AUTHENTICATION_RESULT", passportAuthResult);
        // The native handle is released before returning, on this path only. An exception thrown
        // earlier skips this call.
        OpenSSLNative.destroy(this.nativeHandle);
        this.countCommand();
        return hashMap;
    }

    /**
     * Returns the first signer info, or null when the set is empty. Callers in readData then
     * throw, and that is caught as a failed passive check.
     */
    public final SignerInfo getSignerInfo(SignedData signedData) {
        ASN1Encodable[] signerInfos = signedData.getSignerInfos().toArray();
        if (signerInfos.length > 0) {
            return SignerInfo.getInstance((ASN1Sequence) signerInfos[0]);
        }
        return null;
    }

    /**
     * Maps the signer's digest OID to a name such as "SHA-256". readData strips the hyphen to
     * build a signature algorithm name.
     */
    public final String getDigestName(SignedData signedData) {
        return toAlgorithmName(this.getSignerInfo(signedData).getDigestAlgorithm().getAlgorithm().getId());
    }

    /**
     * Selects the file by identifier, then reads its first four bytes to learn the total TLV
     * length before fetching the rest.
     */
    public final byte[] readBinary(byte[] fid) throws NfcException {
        this.transceive(new CommandApdu(SELECT[0], SELECT[1], SELECT_EF_02_0C[0], SELECT_EF_02_0C[1], fid));
        byte[] readCommand = PassportReader.READ_BINARY;

        // header[0] is the tag and header[1] the length byte or long-form marker. The value's end
        // offset depends on which length form is used.
        byte[] header = this.transceive(new CommandApdu(readCommand[0], readCommand[1], 0, 0, 4));
        // bytes still to read after the first four
        int remaining = (header[1] & 255) == 129 ? (header[2] & 255) - 1
                : ((header[1] & 255) == 130 ? (int) Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(header, 2, 4)), 16) : (header[1] & 255) - 2);

        // Reading continues at offset 4 and appends to the four header bytes, so the result is the
        // complete TLV. For a 0x81 length of 200, the remaining count is 199, and the total is 4 +
        // 199 = 203, which is 3 header bytes plus 200.
        return this.readChunks(header, 4, remaining);
    }

    /**
     * Reads up to 256 bytes at a time and recurses until length bytes have been appended. The
     * count left uses the actual chunk size, so short replies are followed up. For example, 600
     * bytes take reads of 256, 256 and 88.
     */
    public final byte[] readChunks(byte[] dataRead, int offset, int length) throws NfcException {
        int lengthToRead = length < 256 ? length : 256;
        // The offset is written as a big-endian int, and its low two bytes become P1 and P2 of
        // READ BINARY.
        byte[] offsetBytes = ByteBuffer.allocate(4).putInt(offset).array();
        byte[] readCommand = PassportReader.READ_BINARY;

        byte[] chunk = this.transceive(new CommandApdu(readCommand[0], readCommand[1], offsetBytes[2], offsetBytes[3], lengthToRead));

        byte[] combined = new byte[dataRead.length + chunk.length];
        System.arraycopy(dataRead, 0, combined, 0, dataRead.length);
        System.arraycopy(chunk, 0, combined, dataRead.length, chunk.length);
        int stillToRead = length - chunk.length;
        if (stillToRead > 0) {
            return this.readChunks(combined, offset + chunk.length, stillToRead);
        }

        return combined;
    }

    /**
     * Decodes one data group's outer TLV and then its value according to the outer tag. Named
     * fields are written into map, and unknown tags leave map unchanged. Every case resets
     * parseOffset to 0 before using the shared cursor helpers, because they index into value, not
     * into data.
     */
    public final void parseDataGroup(Map map, byte[] data) throws NfcException {

        // parse tag
        byte tag = data[0];

        // parse length
        int length;
        // The outer length uses the same three forms as readLength. For example, 0x82 0x01 0x2C
        // gives a length of 300 with the value starting at index 4.
        int valuePos;
        if ((data[1] & 0xFF) == 0x81) {
            length = (data[2] & 0xFF);
            valuePos = 3;
        } else if ((data[1] & 0xFF) == 0x82) {
            length = (int) Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(data, 2, 4)), 16);
            valuePos = 4;
        } else {
            length = (data[1] & 0xFF);
            valuePos = 2;
        }

        // parse value
        byte[] value = Arrays.copyOfRange(data, valuePos, valuePos + length);

        // The tag is masked so bytes above 0x7F compare as unsigned values against the case
        // labels.
        switch (tag & 0xFF) {

            case 0x60: {
                // EF.COM
                this.parseOffset = 0;
                // EF.COM must hold three objects in a fixed order: 0x5F01, then 0x5F36, then 0x5C.
                // Any other order ends the read.
                if (readTag(value) != 0x5F01) {
                    throw new CardErrorException("E_EXECUTE");
                }
                // A four-character version becomes "aa.bb". For example, the characters 0107 give
                // "01.07", and any other length gives an empty string.
                byte[] ldsVersion = this.readValue(value);
                String unicodeVersion = "";
                map.put("LDS_VERSION_NUMBER",
                        ldsVersion.length == 4 ? CryptoUtil.decodeIso2022(Arrays.copyOfRange(ldsVersion, 0, 2)) + "."
                                + CryptoUtil.decodeIso2022(Arrays.copyOfRange(ldsVersion, 2, 4)) : "");
                if (readTag(value) != 0x5F36) {
                    throw new CardErrorException("E_EXECUTE");
                }
                byte[] unicodeData = this.readValue(value);
                // A six-character value becomes "aa.bb.cc". Other lengths leave the empty string
                // set above.
                if (unicodeData.length == 6) {
                    unicodeVersion = CryptoUtil.decodeIso2022(Arrays.copyOfRange(unicodeData, 0, 2)) + "."
                            + CryptoUtil.decodeIso2022(Arrays.copyOfRange(unicodeData, 2, 4)) + "."
                            + CryptoUtil.decodeIso2022(Arrays.copyOfRange(unicodeData, 4, 6));
                }
                map.put("UNICODE_VERSION_NUMBER", unicodeVersion);
                if (readTag(value) != 0x5C) {
                    throw new CardErrorException("E_EXECUTE");
                }
                byte[] tagList = this.readValue(value);
                String[] dataGroups = new String[tagList.length];
                for (int index = 0; index < tagList.length; index++) {
                    // Each tag byte is autoboxed to Byte for the lookup. An unknown tag yields a
                    // null name in the array.
                    dataGroups[index] = (String) DG_TAG_TO_NAME.get(tagList[index]);
                }
                map.put("DATA_GROUPS_PRESENT", dataGroups);
                break;
            }
            case 0x61: {
                // machine readable zone
                this.parseOffset = 0;
                if (readTag(value) != 0x5F1F) {
                    throw new CardErrorException("E_EXECUTE");
                }
                // The MRZ length picks one of three fixed-offset layouts below. The three blocks
                // differ only in where each field starts.
                byte[] mrz = this.readValue(value);
                int mrzLength = mrz.length;
                String format;
                if (mrzLength != 72) {
                    if (mrzLength != 90) {
                        format = "";
                    } else {
                        format = "";
                    }
                } else {
                    format = "";
                }
                String dateOfExpiry;
                if (!format.equals("")) {
                    if (format.equals("")) {
                        // This layout has three 30-character lines. The document number is at 5 to
                        // 14, birth at 30 to 36, expiry at 38 to 44, nationality at 45 to 48 and
                        // the name fills the third line from 60.
                        map.put("DOCUMENT_CODE", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 0, 2)));
                        map.put("ISSUING_STATE_OR_ORGANIZATION", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 2, 5)));
                        map.put("DOCUMENT_NUMBER", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 5, 14)));
                        map.put("DATE_OF_BIRTH", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 30, 36)));
                        map.put("", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 37, 38)));
                        map.put("DATE_OF_EXPIRY", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 38, 44)));
                        map.put("NATIONALITY", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 45, 48)));
                        map.put("NAME_OF_HOLDER", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 60, 90)));
                        return;
                    }
                    // This layout puts the name across the rest of a 44-character first line, at 5
                    // to 44. The document number and dates follow at the start of the second line.
                    map.put("DOCUMENT_CODE", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 0, 2)));
                    map.put("ISSUING_STATE_OR_ORGANIZATION", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 2, 5)));
                    map.put("NAME_OF_HOLDER", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 5, 44)));
                    map.put("DOCUMENT_NUMBER", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 44, 53)));
                    map.put("NATIONALITY", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 54, 57)));
                    map.put("DATE_OF_BIRTH", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 57, 63)));
                    map.put("", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 64, 65)));
                    dateOfExpiry = CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 65, 71));
                } else {
                    // This layout puts the name in a 36-character first line, at 5 to 36. The
                    // document number starts the second line at 36.
                    map.put("DOCUMENT_CODE", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 0, 2)));
                    map.put("ISSUING_STATE_OR_ORGANIZATION", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 2, 5)));
                    map.put("NAME_OF_HOLDER", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 5, 36)));
                    map.put("DOCUMENT_NUMBER", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 36, 45)));
                    map.put("NATIONALITY", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 46, 49)));
                    map.put("DATE_OF_BIRTH", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 49, 55)));
                    map.put("", CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 56, 57)));
                    dateOfExpiry = CryptoUtil.decodeIso2022(Arrays.copyOfRange(mrz, 57, 63));
                }
                map.put("DATE_OF_EXPIRY", dateOfExpiry);
                break;
            }
            case 0x63: {
                // fingerprint data group
                this.parseOffset = 0;

                // readLength only consumes the template's length, so the cursor steps inside the
                // constructed object instead of skipping it. The same applies to each 0x7F60
                // instance below.
                if (readTag(value) != 0x7F61) {
                    throw new CardErrorException("E_EXECUTE");
                }

                readLength(value);

                if (readTag(value) != 0x02) {
                    throw new CardErrorException("E_EXECUTE");
                }

                byte[] countData = readValue(value);

                // The instance count must fit in one byte, and one array slot is allocated per
                // instance.
                if (countData.length != 1) {
                    throw new CardErrorException("E_EXECUTE");
                }

                int count = (countData[0] & 0xFF);
                byte[][] fingerDataArray = new byte[count][];

                for (int countIndex = 0; countIndex < count; countIndex++) {

                    if (readTag(value) != 0x7F60) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    readLength(value);

                    // The 0xA1 header is consumed and ignored. Each instance's stored data comes
                    // from the 0x5F2E or 0x7F2E object after it.
                    if (readTag(value) != 0xA1) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    readValue(value);
                    int biometricIndexTag = readTag(value);

                    if (biometricIndexTag != 0x5F2E && biometricIndexTag != 0x7F2E) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    fingerDataArray[countIndex] = readValue(value);
                }

                map.put("FINGERS_DATA", fingerDataArray);

                break;
            }
            case 0x67: {
                // displayed signature
                this.parseOffset = 0;
                // The leading 0x02 object is skipped. Only the 0x5F43 value is stored, as raw
                // bytes.
                if (readTag(value) != 0x02) {
                    throw new CardErrorException("E_EXECUTE");
                }
                readValue(value);
                if (readTag(value) != 0x5F43) {
                    throw new CardErrorException("E_EXECUTE");
                }
                map.put("DISPLAYED_SIGNATURE", readValue(value));
                break;
            }
            case 0x6B: {
                // additional personal details
                this.parseOffset = 0;
                // The 0x5C tag list is read and discarded. The loop then reads each field object
                // until the cursor reaches the end of the value.
                if (readTag(value) != 0x5C) {
                    throw new CardErrorException("E_EXECUTE");
                }

                this.readValue(value);
                do {
                    int fieldTag = this.readTag(value);

                    byte[] fieldTagValueData = this.readValue(value);
                    String stringFieldValue = CryptoUtil.decodeIso2022(fieldTagValueData);

                    String key;
                    switch (fieldTag) {
                        case 0x5F0E:
                            key = "FULL_NAME";
                            break;
                        case 0x5F10:
                            key = "PERSONAL_NUMBER";
                            break;
                        case 0x5F2B:
                            key = "FULL_DATE_OF_BIRTH";
                            break;
                        case 0x5F11:
                            key = "PLACE_OF_BIRTH";
                            break;
                        case 0x5F42:
                            key = "PERMANENT_ADDRESS";
                            break;
                        case 0x5F12:
                            key = "TELEPHONE";
                            break;
                        case 0x5F13:
                            key = "PROFESSION";
                            break;
                        case 0x5F14:
                            key = "TITLE";
                            break;
                        case 0x5F15:
                            key = "PERSONAL_SUMMARY";
                            break;
                        case 0x5F16:
                            key = "PROOF_OF_CITIZENSHIP";
                            break;
                        case 0x5F17:
                            key = "OTHER_VALID_TD_NUMBERS";
                            break;
                        case 0x5F18:
                            key = "CUSTODY_INFORMATION";
                            break;
                        // continue in a do-while jumps to the loop condition, so unknown fields
                        // are skipped while the cursor still advances past them.
                        default:
                            continue;
                    }

                    // Every known field is decoded as text. A repeated tag overwrites the earlier
                    // value.
                    map.put(key, stringFieldValue);
                } while (this.parseOffset < value.length);

                break;
            }
            case 0x6C: {
                // additional document details
                this.parseOffset = 0;
                if (readTag(value) != 0x5C) {
                    throw new CardErrorException("E_EXECUTE");
                }

                // Works like the 0x6B case. The two document images are stored as raw bytes and
                // every other known field as text.
                this.readValue(value);
                do {
                    int fieldTag = this.readTag(value);

                    byte[] fieldTagValueData = this.readValue(value);

                    String key;
                    switch (fieldTag) {
                        case 0x5F19:
                            key = "ISSUING_AUTHORITY";
                            break;
                        case 0x5F26:
                            key = "DATE_OF_ISSUE";
                            break;
                        case 0x5F1B:
                            key = "ENDORSEMENTS_OR_OBSERVATIONS";
                            break;
                        case 0x5F1C:
                            key = "TAX_EXIT_REQUIREMENTS";
                            break;
                        case 0x5F1D:
                            map.put("IMAGE_OF_FRONT_OF_DOCUMENT", fieldTagValueData);
                            continue;
                        case 0x5F1E:
                            map.put("IMAGE_OF_REAR_OF_DOCUMENT", fieldTagValueData);
                            continue;
                        case 0x5F55:
                            key = "DATE_AND_TIME_DOCUMENT_PERSONALIZATION";
                            break;
                        case 0x5F56:
                            key = "SERIAL_NUMBER_OF_PERSONALIZATION_SYSTEM";
                            break;
                        default:
                            continue;
                    }

                    map.put(key, CryptoUtil.decodeIso2022(fieldTagValueData));
                } while (this.parseOffset < value.length);

                break;
            }
            case 0x6D: {
                // optional details
                this.parseOffset = 0;
                // The three fields must appear in the order 0x5A, 0x5F72, 0x5F73, and each is
                // stored as text.
                if (readTag(value) != 0x5A) {
                    throw new CardErrorException("E_EXECUTE");
                }

                byte[] optionData1 = readValue(value);
                map.put("OPTION_DATA1", CryptoUtil.decodeIso2022(optionData1));

                if (readTag(value) != 0x5F72) {
                    throw new CardErrorException("E_EXECUTE");
                }

                byte[] optionData2 = readValue(value);
                map.put("OPTION_DATA2", CryptoUtil.decodeIso2022(optionData2));

                if (readTag(value) != 0x5F73) {
                    throw new CardErrorException("E_EXECUTE");
                }

                byte[] optionData3 = readValue(value);
                map.put("OPTION_DATA3", CryptoUtil.decodeIso2022(optionData3));

                break;
            }
            case 0x70: {
                // emergency information
                this.parseOffset = 0;

                // An inner 0x70 template and a one-byte count come before the entries. Each
                // entry's own tag is read but not checked.
                if (readTag(value) != 0x70) {
                    throw new CardErrorException("E_EXECUTE");
                }

                readLength(value);

                if (readTag(value) != 0x02) {
                    throw new CardErrorException("E_EXECUTE");
                }

                byte[] countData = readValue(value);
                if (countData.length != 1) {
                    throw new CardErrorException("E_EXECUTE");
                }

                int count = (countData[0] & 0xFF);

                Map[] emergencyInfoArray = new Map[count];

                for (int countIndex = 0; countIndex < count; countIndex++) {
                    readTag(value);

                    readLength(value);

                    Map emergencyInfoMap = new HashMap();

                    // Each entry must hold 0x5F50, 0x5F51, 0x5F52 and 0x5F53 in that order,
                    // collected into a map of its own.
                    if (readTag(value) != 0x5F50) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    byte[] emergencyInfoData1 = readValue(value);
                    emergencyInfoMap.put("OPTION_DATA1", CryptoUtil.decodeIso2022(emergencyInfoData1));

                    if (readTag(value) != 0x5F51) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    byte[] emergencyInfoData2 = readValue(value);
                    emergencyInfoMap.put("DATE_DATA_RECORDED", CryptoUtil.decodeIso2022(emergencyInfoData2));

                    if (readTag(value) != 0x5F52) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    byte[] emergencyInfoData3 = readValue(value);
                    emergencyInfoMap.put("TELEPHONE", CryptoUtil.decodeIso2022(emergencyInfoData3));

                    if (readTag(value) != 0x5F53) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    byte[] emergencyInfoData4 = readValue(value);
                    emergencyInfoMap.put("EMERGENCY_ADDRESS", CryptoUtil.decodeIso2022(emergencyInfoData4));

                    emergencyInfoArray[countIndex] = emergencyInfoMap;
                }

                map.put("EMERGENCY_INFORMATION", emergencyInfoArray);

                break;
            }
            case 0x75: {
                // face data group
                this.parseOffset = 0;

                // The face group goes through the same template, count and header objects as the
                // fingerprint group, but only one instance is read and the count value is ignored.
                if (readTag(value) != 0x7F61) {
                    throw new CardErrorException("E_EXECUTE");
                }

                readLength(value);

                if (readTag(value) != 0x02) {
                    throw new CardErrorException("E_EXECUTE");
                }

                readValue(value);

                if (readTag(value) != 0x7F60) {
                    throw new CardErrorException("E_EXECUTE");
                }

                this.readLength(value);

                if (readTag(value) != 0xA1) {
                    throw new CardErrorException("E_EXECUTE");
                }
                this.readValue(value);

                int biometricInfoTag2 = this.readTag(value);
                if (biometricInfoTag2 != 0x5F2E && biometricInfoTag2 != 0x7F2E) {
                    throw new CardErrorException("E_EXECUTE");
                }

                // The biometric block starts with a fixed-layout header. Its fields are read below
                // only to find where the image begins.
                byte[] biometricInfoData2 = this.readValue(value);

                if ((biometricInfoData2[0] & 0xFF) != 0x46 && (biometricInfoData2[1] & 0xFF) != 0x41
                        && (biometricInfoData2[2] & 0xFF) != 0x43 && (biometricInfoData2[3] & 0xFF) != 0x00) {
                    throw new CardErrorException("E_EXECUTE");
                }

                // the header fields are parsed but not stored
                new HashMap();
                String version = CryptoUtil.decodeIso2022(Arrays.copyOfRange(biometricInfoData2, 4, 6));
                String versionNumber = CryptoUtil.decodeIso2022(Arrays.copyOfRange(biometricInfoData2, 6, 8));
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 8, 12)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 12, 14)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 14, 18)), 16);
                // The two bytes at 18 to 20 give a count of 8-byte entries to skip after the fixed
                // 34 bytes.
                int assnCount = (int) (Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 18, 20)), 16) & 65535);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 20, 21)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 21, 22)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 22, 23)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 23, 26)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 26, 28)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 28, 31)), 16);
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, 31, 34)), 16);
                // The skip is 8 bytes per counted entry. For example, a count of 1 gives 42, and
                // the twelve bytes of fields that follow move position to 54.
                int position = assnCount * 8 + 34;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 1)), 16);
                position += 1;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 1)), 16);
                position += 1;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 2)), 16);
                position += 2;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 2)), 16);
                position += 2;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 1)), 16);
                position += 1;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 1)), 16);
                position += 1;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 2)), 16);
                position += 2;
                Long.parseLong(CryptoUtil.toHex(Arrays.copyOfRange(biometricInfoData2, position, position + 2)), 16);
                position += 2;
                byte[] imageHeader1 = {};
                byte[] imageHeader2 = {};
                if (!Arrays.equals(Arrays.copyOfRange(biometricInfoData2, position, position + 10), new byte[]{})
                        && !Arrays.equals(Arrays.copyOfRange(biometricInfoData2, position, position + 10), imageHeader1)
                        && !Arrays.equals(Arrays.copyOfRange(biometricInfoData2, position, position + 4), imageHeader2)) {
                    throw new CardErrorException("E_EXECUTE");
                }
                // Everything from position to the end of the block is stored as the face image.
                map.put("FACE_IMAGE_DATA", Arrays.copyOfRange(biometricInfoData2, position, biometricInfoData2.length));

                break;
            }
            case 0x76: {
                // iris data group
                this.parseOffset = 0;

                if (readTag(value) != 0x7F61) {
                    throw new CardErrorException("E_EXECUTE");
                }

                readLength(value);

                if (readTag(value) != 0x02) {
                    throw new CardErrorException("E_EXECUTE");
                }

                byte[] countData = readValue(value);

                if (countData.length != 1) {
                    throw new CardErrorException("E_EXECUTE");
                }

                int count = (countData[0] & 0xFF);
                byte[][] irisDataArray = new byte[count][];

                for (int countIndex = 0; countIndex < count; countIndex++) {

                    if (readTag(value) != 0x7F60) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    readLength(value);

                    if (readTag(value) != 0xA1) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    readValue(value);
                    int biometricIndexTag = readTag(value);

                    if (biometricIndexTag != 0x5F2E && biometricIndexTag != 0x7F2E) {
                        throw new CardErrorException("E_EXECUTE");
                    }

                    byte[] irisData = readValue(value);
                    irisDataArray[countIndex] = irisData;
                }

                map.put("IRISES_DATA", irisDataArray);

                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads a length at the cursor, returns that many bytes and moves the cursor past them.
     * copyOfRange pads with zeros if the length runs past the array.
     */
    public final byte[] readValue(byte[] array) {
        final int length = this.readLength(array);
        final byte[] valueBytes = Arrays.copyOfRange(array, this.parseOffset, this.parseOffset + length);
        this.parseOffset += length;
        return valueBytes;
    }

    /**
     * Decodes a BER length at the cursor. 0x81 takes the next byte, 0x82 takes the next two
     * big-endian, and any other byte is the length itself. For example, 0x82 0x01 0x00 gives 256
     * and moves the cursor by 3.
     */
    public final int readLength(byte[] array) {
        byte[] val;
        int value;

        if ((array[this.parseOffset] & 0xFF) == 0x81) {
            value = (array[this.parseOffset + 1] & 0xFF);
            this.parseOffset += 2;
        } else if ((array[this.parseOffset] & 0xFF) == 0x82) {
            val = Arrays.copyOfRange(array, this.parseOffset + 1, this.parseOffset + 3);
            value = (int) Long.parseLong(CryptoUtil.toHex(val), 16);
            this.parseOffset += 3;
        } else {
            value = (array[this.parseOffset] & 0xFF);
            this.parseOffset++;
        }

        return value;
    }

    /**
     * A first byte whose low four bits are all ones is read as a two-byte tag. For example, 0x5F
     * 0x1F gives 0x5F1F, while 0x5C or 0xA1 stay single-byte.
     */
    public final int readTag(byte[] array) {
        byte[] val;
        final int value;

        if ((array[this.parseOffset] & 0x0F) == 0x0F) {
            // Tag is encoded in the next two bytes
            val = Arrays.copyOfRange(array, this.parseOffset, this.parseOffset + 2);
            value = (int) Long.parseLong(CryptoUtil.toHex(val), 16) & 0xFFFF;
            this.parseOffset += 2;
        } else {
            // Tag is encoded in the next byte
            value = array[this.parseOffset] & 0xFF;
            this.parseOffset++;
        }

        return value;
    }

    /**
     * Sends one command and returns the response data without its status word. Before access is
     * set up, bytes pass through unchanged. Afterwards, the command is encrypted and MACed, and
     * the response MAC is checked and its data decrypted, with the counter advanced once for each
     * direction.
     */
    public final byte[] transceive(CommandApdu command) throws NfcException {
        byte[] apduBytes;
        if (!this.accessEstablished && !this.secureMessaging) {
            apduBytes = command.encoded;
        } else {
            // The counter is advanced before building the MAC, so the first protected command
            // after setup uses the starting value plus one.
            this.incrementSsc();
            byte[] ssc;
            if (this.cipherMode == 1) {
                ssc = this.sendSequenceCounter;
            } else {
                // AES mode needs a 16-byte counter block, made of eight zero bytes followed by the
                // eight counter bytes.
                ssc = new byte[16];
                System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, ssc, 0, 8);
                byte[] counter = this.sendSequenceCounter;
                System.arraycopy(counter, 0, ssc, 8, counter.length);
            }

            int blockSize = this.cipherMode == 1 ? 8 : 16;
            byte[] header = new byte[4];
            System.arraycopy(command.encoded, 0, header, 0, 4);
            // CLA 0x0C marks the command as protected. The changed header is padded to a full
            // block, because the MAC covers it.
            header[0] = 12;
            byte[] paddedHeader = CryptoUtil.padIso7816(header, blockSize);
            byte[] commandData = command.data;
            byte[] do87;
            if (commandData.length > 0) {
                byte[] paddedData = CryptoUtil.padIso7816(commandData, blockSize);
                byte[] encrypted;
                if (this.cipherMode == 1) {
                    // DES mode encrypts with a zero IV. AES mode uses the counter block encrypted
                    // with the session key as the IV, so both sides must hold the same counter.
                    encrypted = CryptoUtil.desCbc(paddedData, this.encKey, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, Cipher.ENCRYPT_MODE);
                } else {
                    byte[] iv = CryptoUtil.aesEcbEncrypt(ssc, this.encKey);
                    encrypted = CryptoUtil.aesCbc(paddedData, this.encKey, iv, Cipher.ENCRYPT_MODE);
                }

                // Data object 0x87 holds a padding-indicator byte of 1 followed by the ciphertext.
                // Its one-byte length counts the indicator too.
                do87 = new byte[encrypted.length + 3];
                do87[0] = -121;
                do87[1] = (byte) (encrypted.length + 1);
                do87[2] = 1;
                System.arraycopy(encrypted, 0, do87, 3, encrypted.length);
            } else {
                do87 = new byte[0];
            }

            int expectedLength = command.expectedLength;
            byte[] do97;
            if (expectedLength > 0) {
                // Data object 0x97 carries Le: one byte up to 256, or two big-endian bytes below
                // 65536.
                if (expectedLength <= 0x100) {
                    // 256 is sent as 00
                    do97 = new byte[]{-105, 1, (byte) expectedLength};
                } else if (0x100 < expectedLength && expectedLength < 0x10000) {
                    do97 = new byte[4];
                    do97[0] = -105;
                    do97[1] = 2;
                    System.arraycopy(ByteBuffer.allocate(4).putInt(command.expectedLength).array(), 2, do97, 2, 2);
                } else {
                    do97 = new byte[]{};
                }
            } else {
                do97 = new byte[0];
            }

            // The MAC input is the counter, then the padded header, then DO87 and DO97, in that
            // order.
            int unprotectedLength = paddedHeader.length + do87.length + do97.length;
            byte[] unprotected = new byte[unprotectedLength];
            System.arraycopy(paddedHeader, 0, unprotected, 0, paddedHeader.length);
            System.arraycopy(do87, 0, unprotected, paddedHeader.length, do87.length);
            System.arraycopy(do97, 0, unprotected, paddedHeader.length + do87.length, do97.length);
            byte[] macInput = new byte[ssc.length + unprotectedLength];
            System.arraycopy(ssc, 0, macInput, 0, ssc.length);
            System.arraycopy(unprotected, 0, macInput, ssc.length, unprotectedLength);
            // AES-CMAC input is padded here, and the DES branch hands its input to retailMac
            // unpadded.
            if (this.cipherMode == 2) {
                macInput = CryptoUtil.padIso7816(macInput, blockSize);
            }

            byte[] mac = this.cipherMode == 1 ? CryptoUtil.retailMac(this.macKey, macInput) : CryptoUtil.aesCmac(this.macKey, macInput);
            // Only the first 8 MAC bytes are sent, in data object 0x8E.
            if (mac.length > 8) {
                mac = Arrays.copyOfRange(mac, 0, 8);
            }

            byte[] do8E = new byte[mac.length + 2];
            do8E[0] = -114;
            do8E[1] = 8;
            System.arraycopy(mac, 0, do8E, 2, mac.length);
            byte[] protectedData = new byte[do87.length + do97.length + do8E.length];
            System.arraycopy(do87, 0, protectedData, 0, do87.length);
            System.arraycopy(do97, 0, protectedData, do87.length, do97.length);
            System.arraycopy(do8E, 0, protectedData, do87.length + do97.length, do8E.length);
            // The protected APDU keeps the changed header. It asks for an extended Le when the
            // original Le or the protected data is too large for short form.
            CommandApdu protectedCommand = command.expectedLength > 256 || protectedData.length > 255
                    ? new CommandApdu(header[0], header[1], header[2], header[3], protectedData, 65536)
                    : new CommandApdu(header[0], header[1], header[2], header[3], protectedData, 256);
            apduBytes = protectedCommand.encoded;
        }

        byte[] response;
        try {
            response = this.isoDep.transceive(apduBytes);
        } catch (IOException ioException) {
            // A lost tag is reported as its own error code, and every other I/O failure is
            // wrapped.
            if (ioException.toString().indexOf("TagLostException") != -1) {
                throw new CardErrorException("E_TAGLOST");
            }
            throw new NfcException(ioException);
        }

        // Only SW1 is tested: 0x90 means success whatever SW2 is. Other values map to error codes
        // by SW1, each prefixed with the status word in hex.
        if (response[response.length - 2] != -112) {
            if (response[response.length - 2] == 0x62 || response[response.length - 2] == 0x64) {
                byte[] statusWord = new byte[]{response[response.length - 2], response[response.length - 1]};
                throw new CardErrorException(bytesToHex(statusWord) + "E_EXECUTE");
            }
            if (response[response.length - 2] == 0x63) {
                byte[] statusWord = new byte[]{response[response.length - 2], response[response.length - 1]};
                throw new CardErrorException(bytesToHex(statusWord) + "E_ACCESS_KEY");
            }
            byte[] statusWord = new byte[]{response[response.length - 2], response[response.length - 1]};
            throw new CardErrorException(bytesToHex(statusWord) + "E_INSPECTION");
        }

        if (!this.accessEstablished && !this.secureMessaging) {
            return Arrays.copyOf(response, response.length - 2);
        }

        byte[] body = Arrays.copyOfRange(response, 0, response.length - 2);
        // Advancing the counter again for the response means that after one exchange starting at
        // ...00, the command used ...01 and the response check uses ...02.
        this.incrementSsc();
        byte[] ssc;
        if (this.cipherMode == 1) {
            ssc = this.sendSequenceCounter;
        } else {
            ssc = new byte[16];
            System.arraycopy(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, 0, ssc, 0, 8);
            byte[] counter = this.sendSequenceCounter;
            System.arraycopy(counter, 0, ssc, 8, counter.length);
        }
        int blockSize = this.cipherMode == 1 ? 8 : 16;

        if (body.length > 0) {
            byte[] do87 = new byte[0];
            byte[] encryptedData = new byte[0];
            byte[] do99 = new byte[0];
            byte[] do8E = new byte[0];
            int index = 0;
            // The loop walks the response data objects. A length byte with the high bit set is
            // taken as 0x81 followed by one length byte.
            while (index < body.length) {
                byte objectTag = body[index];
                byte[] dataObject;
                int extraLengthBytes;
                if ((body[index + 1] & 0xFF) >> 7 == 1) {
                    dataObject = new byte[(body[index + 2] & 0xFF) + 3];
                    extraLengthBytes = 1;
                } else {
                    dataObject = new byte[(body[index + 1] & 0xFF) + 2];
                    extraLengthBytes = 0;
                }
                if (objectTag == -121) {
                    System.arraycopy(body, index, dataObject, 0, dataObject.length);
                    // The ciphertext starts after the tag, the length bytes and the padding
                    // indicator: offset 3, or 4 with a long length.
                    int dataStart = extraLengthBytes + 3;
                    encryptedData = new byte[dataObject.length - dataStart];
                    System.arraycopy(dataObject, dataStart, encryptedData, 0, dataObject.length - dataStart);
                    index += dataObject.length;
                    do87 = dataObject;
                } else if (objectTag == -114) {
                    System.arraycopy(body, index, dataObject, 0, dataObject.length);
                    index += dataObject.length;
                    do8E = dataObject;
                } else if (objectTag == -103) {
                    System.arraycopy(body, index, dataObject, 0, dataObject.length);
                    index += dataObject.length;
                    do99 = dataObject;
                }
            }

            // The response MAC covers the counter, DO87 and DO99, and is compared with the value
            // carried in DO8E.
            byte[] macInput = new byte[ssc.length + do87.length + do99.length];
            System.arraycopy(ssc, 0, macInput, 0, ssc.length);
            System.arraycopy(do87, 0, macInput, ssc.length, do87.length);
            System.arraycopy(do99, 0, macInput, ssc.length + do87.length, do99.length);
            if (this.cipherMode == 2) {
                macInput = CryptoUtil.padIso7816(macInput, blockSize);
            }
            byte[] mac = this.cipherMode == 1 ? CryptoUtil.retailMac(this.macKey, macInput) : CryptoUtil.aesCmac(this.macKey, macInput);
            byte[] expectedMac = mac.length > 8 ? Arrays.copyOfRange(mac, 0, 8) : mac;
            byte[] receivedMac = new byte[do8E[1]];
            System.arraycopy(do8E, 2, receivedMac, 0, do8E[1]);
            if (!Arrays.equals(expectedMac, receivedMac)) {
                throw new CardErrorException("E_EXECUTE");
            }
            if (encryptedData.length > 0) {
                byte[] decrypted;
                if (this.cipherMode == 1) {
                    decrypted = CryptoUtil.desCbc(encryptedData, this.encKey, new byte[]{0, 0, 0, 0, 0, 0, 0, 0}, Cipher.DECRYPT_MODE);
                } else {
                    // The IV is derived from the already-advanced counter, matching the value the
                    // MAC was checked with.
                    byte[] iv = CryptoUtil.aesEcbEncrypt(ssc, this.encKey);
                    decrypted = CryptoUtil.aesCbc(encryptedData, this.encKey, iv, Cipher.DECRYPT_MODE);
                }
                // strip the padding up to the 0x80 marker
                int pos = decrypted.length;
                // Padding is removed by scanning back to the last 0x80 byte. For example, AA BB 80
                // 00 00 00 00 00 keeps AA BB.
                while (--pos > 0 && (decrypted[pos] & 0xFF) != 128) {
                }
                byte[] result = new byte[pos];
                System.arraycopy(decrypted, 0, result, 0, pos);
                return result;
            }
        }
        // This is returned when the response carries no encrypted data, as for a protected SELECT.
        return null;
    }

    /**
     * Adds one to the counter as a big-endian number, carrying through bytes that overflow. For
     * example, ...00 FF becomes ...01 00, and all FF bytes wrap to zero. A null or empty counter
     * is left alone.
     */
    public final void incrementSsc() {
        if (this.sendSequenceCounter != null && this.sendSequenceCounter.length > 0) {
            int length = this.sendSequenceCounter.length;

            while (true) {
                length = length - 1;
                if (length < 0) {
                    break;
                }

                short value = (short) ((this.sendSequenceCounter[length] & 255) + 1);
                if (value > 255) {
                    this.sendSequenceCounter[length] = 0;
                } else {
                    this.sendSequenceCounter[length] = (byte) (this.sendSequenceCounter[length] + 1);
                    break;
                }
            }
        }
    }

    /**
     * Builds the access key seed from the three MRZ fields. Each field gets a check digit with
     * weights 7, 3, 1 repeating, taken mod 10. For example, "123" gives 1*7 + 2*3 + 3*1 = 16, so
     * the check digit is 6. The resulting string is hashed with SHA-1.
     */
    public final byte[] deriveKeySeed(boolean forBac) {
        int checksum = 0;
        for (int i = 0; i < this.documentNumber.length(); i++) {
            switch (i % 3) {
                case 0:
                    checksum += (CryptoUtil.mrzCharValue(this.documentNumber.charAt(i)) * 7);
                    break;
                case 1:
                    checksum += (CryptoUtil.mrzCharValue(this.documentNumber.charAt(i)) * 3);
                    break;
                case 2:
                    checksum += (CryptoUtil.mrzCharValue(this.documentNumber.charAt(i)) * 1);
                    break;
            }
        }

        int documentCheck = checksum % 10;

        checksum = 0;
        for (int i1 = 0; i1 < this.birthDate.length(); i1++) {
            switch (i1 % 3) {
                case 0:
                    checksum += (CryptoUtil.mrzCharValue(this.birthDate.charAt(i1)) * 7);
                    break;
                case 1:
                    checksum += (CryptoUtil.mrzCharValue(this.birthDate.charAt(i1)) * 3);
                    break;
                case 2:
                    checksum += (CryptoUtil.mrzCharValue(this.birthDate.charAt(i1)) * 1);
                    break;
            }
        }

        int birthCheck = checksum % 10;

        checksum = 0;
        for (int i2 = 0; i2 < this.expiryDate.length(); i2++) {
            switch (i2 % 3) {
                case 0:
                    checksum += (CryptoUtil.mrzCharValue(this.expiryDate.charAt(i2)) * 7);
                    break;
                case 1:
                    checksum += (CryptoUtil.mrzCharValue(this.expiryDate.charAt(i2)) * 3);
                    break;
                case 2:
                    checksum += (CryptoUtil.mrzCharValue(this.expiryDate.charAt(i2)) * 1);
                    break;
            }
        }

        int expiryCheck = checksum % 10;

        // Each field is followed by its check digit, in the order document number, birth date,
        // expiry date, and the result is the string that gets hashed.
        String docNumber = this.documentNumber + String.valueOf(documentCheck);
        String birth = this.birthDate + String.valueOf(birthCheck);

        //MRZ value
        String mrzInfo = docNumber + birth + this.expiryDate + String.valueOf(expiryCheck);

        MessageDigest sha1 = null;
        String stringHash = null;

        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            Log.getStackTraceString(noSuchAlgorithmException);
        }
        //convert byte array to hex string
        if (sha1 != null) {
            byte[] digest = sha1.digest(mrzInfo.getBytes());
            // The 20-byte digest is formatted as 40 hex digits and parsed back into 20 bytes
            // below, so leading zero bytes are kept.
            stringHash = String.format("%040x", new BigInteger(1, digest));
        }

        byte[] result = null;
        if (stringHash.length() % 2 != 1) {
            result = new byte[stringHash.length() / 2];
            int count = 0;
            for (int index = 0; index < stringHash.length(); index += 2) {
                int hexByte = Integer.valueOf(stringHash.substring(index, index + 2), 16).byteValue();
                result[count] = (byte) hexByte;
                count++;
            }
        }

        // The basic access protocol uses only the first 16 bytes. The key-agreement path keeps all
        // 20.
        if (forBac) {
            byte[] truncated = new byte[16];
            System.arraycopy(result, 0, truncated, 0, 16);

            result = truncated;
        }

        return result;
    }

    /**
     * SELECT by application name with P2 0x0C, asking for no response data. It goes through
     * transceive, so it is protected when secure messaging is on.
     */
    public final void selectApplet() throws NfcException {
        this.transceive(new CommandApdu(SELECT[0], SELECT[1], SELECT_APPLET_04_0C[0], SELECT_APPLET_04_0C[1], EMRTD_AID));
    }
}
