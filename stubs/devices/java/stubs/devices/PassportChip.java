// A stand-in for a device: an eMRTD passport chip (ICAO 9303), reached through a Robolectric shadow
// of IsoDep. It holds EF.COM, DG1, DG15 and an EF.SOD signed over their hashes, and EF.CardAccess
// when it is given one; it answers BAC from the document number, birth date and expiry date, PACE
// (ECDH generic mapping, 3DES) when it has EF.CardAccess, secure messaging for every command after
// either, and active authentication with its own EC key.
package stubs.devices;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class PassportChip {
    /** The shadow of IsoDep that hands every command to the chip that made the last tag. */
    @Implements(IsoDep.class)
    public static class IsoDepShadow extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            try {
                // Answers whether or not connect() was called, unlike Android's IsoDep, which
                // throws IllegalStateException while the tag is not connected; the chip's crypto
                // errors reach the caller as IOException.
                return current.transceive(command);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    static PassportChip current;
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] AID = {(byte) 0xA0, 0, 0, 2, 0x47, 0x10, 1};
    static final byte[] OK = {(byte) 0x90, 0};
    /** PACE's standardized domain parameters 8 to 18 (ICAO 9303-11). */
    static final String[] CURVES = {"secp192r1", "brainpoolP192r1", "secp224r1", "brainpoolP224r1",
            "secp256r1", "brainpoolP256r1", "brainpoolP320r1", "secp384r1", "brainpoolP384r1", "brainpoolP512r1", "secp521r1"};
    /** The most a READ BINARY answers, as on many chips: a protected answer keeps a one-byte DO87 length. */
    static final int MAX_READ = 0xDF;

    public final byte[] sod;
    final Map<Integer, byte[]> files = new HashMap<>();
    final byte[] mrzHash;
    final KeyPair aaKey;
    X9ECParameters curve;
    /** The PACE protocol that MSE:Set AT chose (the content of its object identifier), null before PACE. */
    public byte[] protocol;
    byte[] selected, challenge, nonce, pcdKey, chipKey, shared;
    BigInteger secret;
    ECPoint generator;
    byte[] kEnc, kMac, ssc;

    public PassportChip(String documentNumber, String birthDate, String expiryDate, byte[] cardAccess) throws Exception {
        mrzHash = MessageDigest.getInstance("SHA-1").digest((documentNumber + check(documentNumber) + birthDate
                + check(birthDate) + expiryDate + check(expiryDate)).getBytes(StandardCharsets.US_ASCII));
        String line2 = documentNumber + check(documentNumber) + "UTO" + birthDate + check(birthDate) + "F"
                + expiryDate + check(expiryDate) + "<<<<<<<<<<<<<<0";
        line2 += check(line2.substring(0, 10) + line2.substring(13, 20) + line2.substring(21));
        String mrz = String.format("%-44s", "P<UTOSPECIMEN<<HANAKO").replace(' ', '<') + line2;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        aaKey = generator.generateKeyPair();
        KeyPair dsKey = generator.generateKeyPair();
        byte[] dg1 = tlv(0x61, tlv(0x5F1F, mrz.getBytes(StandardCharsets.US_ASCII)));
        byte[] dg15 = tlv(0x6F, aaKey.getPublic().getEncoded());
        files.put(0x011E, tlv(0x60, tlv(0x5F01, "0107".getBytes()), tlv(0x5F36, "040000".getBytes()), tlv(0x5C, new byte[]{0x61, 0x6F})));
        files.put(0x0101, dg1);
        files.put(0x010F, dg15);

        // EF.SOD: a CMS SignedData over the LDS security object, signed by a document signer
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        AlgorithmIdentifier ecdsa = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        byte[] lds = new LDSSecurityObject(sha256, new DataGroupHash[]{new DataGroupHash(1, new DEROctetString(sha("SHA-256", dg1))),
                new DataGroupHash(15, new DEROctetString(sha("SHA-256", dg15)))}).getEncoded(ASN1Encoding.DER);
        ASN1Set attributes = new DERSet(new ASN1Encodable[]{
                new Attribute(CMSAttributes.contentType, new DERSet(ICAOObjectIdentifiers.id_icao_ldsSecurityObject)),
                new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(sha("SHA-256", lds))))});
        X500Name signer = new X500Name("C=UT,CN=Document Signer");
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(ecdsa);
        tbs.setIssuer(signer);
        tbs.setSubject(signer);
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(dsKey.getPublic().getEncoded()));
        TBSCertificate toBeSigned = tbs.generateTBSCertificate();
        // The document signer certificate is self-signed here (issuer and subject are the same
        // name, signed with its own key), whereas a real passport's document signer certificate is
        // issued by the country signing CA.
        Certificate certificate = Certificate.getInstance(new DERSequence(new ASN1Encodable[]{toBeSigned, ecdsa,
                new DERBitString(sign(dsKey.getPrivate(), toBeSigned.getEncoded(ASN1Encoding.DER)))}));
        SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(certificate)), sha256, attributes,
                ecdsa, new DEROctetString(sign(dsKey.getPrivate(), attributes.getEncoded(ASN1Encoding.DER))), (ASN1Set) null);
        SignedData signedData = new SignedData(new DERSet(sha256), new ContentInfo(ICAOObjectIdentifiers.id_icao_ldsSecurityObject,
                new DEROctetString(lds)), new DERSet(certificate), null, new DERSet(signerInfo));
        sod = tlv(0x77, new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER));
        files.put(0x011D, sod);

        if (cardAccess != null) {
            files.put(0x011C, cardAccess);
            ASN1Sequence paceInfo = ASN1Sequence.getInstance(ASN1Set.getInstance(cardAccess).getObjectAt(0));
            curve = ECNamedCurveTable.getByName(CURVES[ASN1Integer.getInstance(paceInfo.getObjectAt(2)).intValueExact() - 8]);
        }
    }

    /** A tag of this chip; IsoDep on it talks to this chip. */
    public Tag tag() {
        current = this;
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
    }

    public byte[] transceive(byte[] apdu) throws GeneralSecurityException {
        int lc = apdu.length <= 5 ? 0 : apdu[4] != 0 ? apdu[4] & 0xFF : (apdu[5] & 0xFF) << 8 | apdu[6] & 0xFF;
        int start = apdu.length > 5 && apdu[4] == 0 ? 7 : 5, le = apdu.length == 5 ? ((apdu[4] & 0xFF) + 255) % 256 + 1 : 256;
        byte[] data = lc == 0 ? new byte[0] : Arrays.copyOfRange(apdu, start, start + lc);
        if (kMac == null) return process(apdu[1], apdu[2] & 0xFF, apdu[3] & 0xFF, data, le);
        // A plain command, or a wrong MAC below, gets an error status but leaves kEnc, kMac and
        // the counter in place, so later commands still run in the same session; a chip following
        // ICAO 9303 aborts secure messaging on either.
        if (apdu[0] != 0x0C || data.length < 10) return sw(0x6987);

        // secure messaging: check DO8E over SSC, the padded header, DO87 and DO97; decrypt DO87.
        // Without DO97 no data is expected; DO97 00 expects 256 bytes.
        increment(ssc);
        byte[] objects = Arrays.copyOf(data, data.length - 10), plain = new byte[0];
        le = 0;
        if (!Arrays.equals(mac(kMac, concat(ssc, pad(Arrays.copyOf(apdu, 4)), objects)), Arrays.copyOfRange(data, data.length - 8, data.length))) {
            return sw(0x6988);
        }
        for (int at = 0; at < objects.length; ) {
            byte[] value = value(objects, at);
            if (objects[at] == (byte) 0x87) plain = unpad(des(false, kEnc, Arrays.copyOfRange(value, 1, value.length)));
            if (objects[at] == (byte) 0x97) le = value.length == 1 && value[0] == 0 ? 256 : new BigInteger(1, value).intValue();
            at += 2 + value.length + ((objects[at + 1] & 0xFF) > 0x80 ? objects[at + 1] & 0x7F : 0);
        }
        byte[] out = process(apdu[1], apdu[2] & 0xFF, apdu[3] & 0xFF, plain, le);
        byte[] answer = Arrays.copyOf(out, out.length - 2), status = Arrays.copyOfRange(out, out.length - 2, out.length);
        increment(ssc);
        byte[] do87 = answer.length == 0 ? new byte[0] : tlv(0x87, new byte[]{1}, des(true, kEnc, pad(answer)));
        byte[] do99 = tlv(0x99, status);
        return concat(do87, do99, tlv(0x8E, mac(kMac, concat(ssc, do87, do99))), status);
    }

    byte[] process(byte ins, int p1, int p2, byte[] data, int le) throws GeneralSecurityException {
        switch (ins) {
            case (byte) 0xA4: // SELECT: the eMRTD application, or an EF (before access only EF.CardAccess)
                if (p1 == 4) return Arrays.equals(data, AID) ? OK : sw(0x6A82);
                if (p1 != 2) return OK;
                int fid = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
                if (kMac == null && fid != 0x011C) return sw(0x6982);
                selected = files.get(fid);
                return selected == null ? sw(0x6A82) : OK;
            case (byte) 0xB0: // READ BINARY
                if (selected == null) return sw(0x6986);
                int offset = p1 << 8 | p2;
                return concat(Arrays.copyOfRange(selected, offset, offset + Math.min(Math.min(le, MAX_READ), selected.length - offset)), OK);
            case (byte) 0x84: // GET CHALLENGE
                return concat(challenge = random(8), OK);
            case (byte) 0x82: // EXTERNAL AUTHENTICATE: BAC
                byte[] seed = Arrays.copyOf(mrzHash, 16), accessEnc = kdf(seed, 1), accessMac = kdf(seed, 2);
                byte[] cryptogram = Arrays.copyOf(data, 32);
                if (challenge == null || !Arrays.equals(mac(accessMac, cryptogram), Arrays.copyOfRange(data, 32, 40))) return sw(0x6300);
                byte[] s = des(false, accessEnc, cryptogram);
                if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), challenge)) return sw(0x6300);
                byte[] kIcc = random(16), reply = des(true, accessEnc, concat(challenge, Arrays.copyOf(s, 8), kIcc));
                byte[] keySeed = new byte[16];
                for (int i = 0; i < 16; i++) keySeed[i] = (byte) (s[16 + i] ^ kIcc[i]);
                startSecureMessaging(keySeed, concat(Arrays.copyOfRange(challenge, 4, 8), Arrays.copyOfRange(s, 4, 8)));
                return concat(reply, mac(accessMac, reply), OK);
            case 0x22: // MSE:Set AT, which starts PACE with the protocol in DO80
                if (curve == null) return sw(0x6A80);
                protocol = value(data, 0);
                return OK;
            case (byte) 0x86: // GENERAL AUTHENTICATE: the four steps of PACE
                return curve == null || protocol == null ? sw(0x6985) : pace(value(data, 0));
            case (byte) 0x88: // INTERNAL AUTHENTICATE: active authentication, a plain ECDSA signature
                // Always hashes with SHA-256: this chip holds no DG14, while an ICAO 9303 chip
                // that does ECDSA active authentication names its hash algorithm in DG14.
                Signature signature = Signature.getInstance("SHA256withPLAIN-ECDSA", BC);
                signature.initSign(aaKey.getPrivate());
                signature.update(data);
                return concat(signature.sign(), OK);
            default:
                return sw(0x6D00);
        }
    }

    byte[] pace(byte[] in) {
        if (in.length == 0) { // the nonce, encrypted under the key from the MRZ password
            nonce = random(16);
            return reply(0x80, des(true, kdf(mrzHash, 3), nonce));
        }
        byte[] value = value(in, 0);
        switch (in[0]) {
            case (byte) 0x81: // generic mapping: G' = s*G + H
                secret = BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), RANDOM);
                generator = curve.getG().multiply(new BigInteger(1, nonce)).add(point(value).multiply(secret)).normalize();
                return reply(0x82, curve.getG().multiply(secret).getEncoded(false));
            case (byte) 0x83: // key agreement on G'
                secret = BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), RANDOM);
                pcdKey = value;
                chipKey = generator.multiply(secret).getEncoded(false);
                shared = point(value).multiply(secret).normalize().getAffineXCoord().getEncoded();
                return reply(0x84, chipKey);
            case (byte) 0x85: // the terminal's token over our key; ours over its key
                byte[] tokenMac = kdf(shared, 2);
                if (!Arrays.equals(value, token(tokenMac, chipKey))) return sw(0x6300);
                startSecureMessaging(null, new byte[8]);
                return reply(0x86, token(tokenMac, pcdKey));
            default:
                return sw(0x6A80);
        }
    }

    void startSecureMessaging(byte[] keySeed, byte[] counter) {
        kEnc = kdf(keySeed == null ? shared : keySeed, 1);
        kMac = kdf(keySeed == null ? shared : keySeed, 2);
        ssc = counter;
    }

    byte[] token(byte[] key, byte[] publicKey) {
        return mac(key, tlv(0x7F49, tlv(0x06, protocol), tlv(0x86, publicKey)));
    }

    ECPoint point(byte[] encoded) {
        return curve.getCurve().decodePoint(encoded);
    }

    static byte[] reply(int tag, byte[] value) {
        return concat(tlv(0x7C, tlv(tag, value)), OK);
    }

    /** The MRZ check digit: weights 7, 3, 1; '<' counts 0, A..Z 10..35. */
    static char check(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sum += (c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10) * new int[]{7, 3, 1}[i % 3];
        }
        return (char) ('0' + sum % 10);
    }

    /** The two-key 3DES key of ICAO 9303-11: the first 16 bytes of SHA-1(seed || counter). */
    static byte[] kdf(byte[] seed, int counter) {
        return Arrays.copyOf(sha("SHA-1", concat(seed, new byte[]{0, 0, 0, (byte) counter})), 16);
    }

    static byte[] des(boolean encrypt, byte[] key, byte[] data) {
        CBCModeCipher cipher = CBCBlockCipher.newInstance(new DESedeEngine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[8]));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) cipher.processBlock(data, i, out, i);
        return out;
    }

    /** The retail MAC (ISO 9797-1 algorithm 3, padding method 2). */
    static byte[] mac(byte[] key, byte[] data) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine(), new ISO7816d4Padding());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    static byte[] pad(byte[] data) {
        byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        out[data.length] = (byte) 0x80;
        return out;
    }

    static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        while (data[end] == 0) end--;
        return Arrays.copyOf(data, end);
    }

    static void increment(byte[] counter) {
        for (int i = counter.length - 1; i >= 0 && ++counter[i] == 0; i--) ;
    }

    /** The value of the data object at b[at]: a one-byte tag and a BER length. */
    static byte[] value(byte[] b, int at) {
        int length = b[at + 1] & 0xFF, start = at + 2;
        if (length > 0x80) {
            start += length & 0x7F;
            length = new BigInteger(1, Arrays.copyOfRange(b, at + 2, start)).intValue();
        }
        return Arrays.copyOfRange(b, start, start + length);
    }

    static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        int n = value.length;
        return concat(tag > 0xFF ? new byte[]{(byte) (tag >> 8), (byte) tag} : new byte[]{(byte) tag},
                n < 0x80 ? new byte[]{(byte) n} : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n} : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n},
                value);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] sha(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA", BC);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }
}
