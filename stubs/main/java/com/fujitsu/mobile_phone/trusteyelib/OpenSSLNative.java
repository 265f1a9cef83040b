// Replacement of a native library that cannot be had: the PACE elliptic-curve work that
// PassportReader and CryptoUtil ask of it (generic mapping, ECDH key agreement, the public keys of
// both sides for the authentication tokens, the EC signature check), done here with BouncyCastle.
package com.fujitsu.mobile_phone.trusteyelib;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps each PACE run as a Session in a concurrent map under a counter handle from create() until
 * destroy(), and the step calls must come in order: createStep2SendData picks the curve from
 * parameter id 8 to 18 and a secret, createStep3SendData builds the mapped generator and the
 * ephemeral key, and computeSharedSecret stores the chip's key that the getters read. Only mapping
 * type 0 is accepted, and the signature check always hashes with SHA-256 and ignores its handle.
 */
public final class OpenSSLNative {
    /** The standardized domain parameters 8 to 18 of PACE (ICAO 9303-11): the elliptic curves. */
    public static final String[] CURVES = {"secp192r1", "brainpoolP192r1", "secp224r1", "brainpoolP224r1",
            "secp256r1", "brainpoolP256r1", "brainpoolP320r1", "secp384r1", "brainpoolP384r1", "brainpoolP512r1", "secp521r1"};
    /** The tag of an elliptic-curve public point in an authentication token's input. */
    public static final byte EC_POINT_TAG = (byte) 0x86;

    static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();
    static final AtomicLong HANDLES = new AtomicLong();
    static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    /** One PACE run: the domain parameters, the mapped generator, our secret and both public keys. */
    static final class Session {
        X9ECParameters curve;
        ECPoint generator;
        BigInteger secret;
        ECPoint pcdKey;
        ECPoint passportKey;
    }

    public static long create() {
        long handle = HANDLES.incrementAndGet();
        SESSIONS.put(handle, new Session());
        return handle;
    }

    public static void destroy(long handle) {
        SESSIONS.remove(handle);
    }

    /** Mapping step: a fresh key pair on the standard curve; returns its public point. */
    public static byte[] createStep2SendData(long handle, int mappingType, int parameterId) {
        if (mappingType != 0) throw new UnsupportedOperationException("only the generic mapping (0) is done");
        Session s = SESSIONS.get(handle);
        s.curve = ECNamedCurveTable.getByName(CURVES[parameterId - 8]);
        s.secret = newSecret(s.curve);
        return s.curve.getG().multiply(s.secret).getEncoded(false);
    }

    /** Generic mapping G' = s*G + H (H our secret times the chip's mapping point), then an ephemeral key pair on G'. */
    public static byte[] createStep3SendData(long handle, byte[] nonce, int nonceLength, int mappingType,
                                             byte[] passportMappingKey, int keyLength) {
        if (mappingType != 0) throw new UnsupportedOperationException("only the generic mapping (0) is done");
        Session s = SESSIONS.get(handle);
        ECPoint h = point(s, passportMappingKey, keyLength).multiply(s.secret);
        s.generator = s.curve.getG().multiply(new BigInteger(1, Arrays.copyOf(nonce, nonceLength))).add(h).normalize();
        s.secret = newSecret(s.curve);
        s.pcdKey = s.generator.multiply(s.secret).normalize();
        return s.pcdKey.getEncoded(false);
    }

    /** ECDH with the chip's ephemeral point: the x coordinate of the shared point. */
    public static byte[] computeSharedSecret(long handle, byte[] passportKey, int keyLength) {
        Session s = SESSIONS.get(handle);
        s.passportKey = point(s, passportKey, keyLength);
        return s.passportKey.multiply(s.secret).normalize().getAffineXCoord().getEncoded();
    }

    public static byte[] getPassportPublicKeyData(long handle) {
        return SESSIONS.get(handle).passportKey.getEncoded(false);
    }

    public static byte getPassportPublicKeyTag(long handle) {
        return EC_POINT_TAG;
    }

    public static byte[] getPcdPublicKeyData(long handle) {
        return SESSIONS.get(handle).pcdKey.getEncoded(false);
    }

    public static byte getPcdPublicKeyTag(long handle) {
        return EC_POINT_TAG;
    }

    /**
     * Checks a plain (r || s) ECDSA signature over message under an EC SubjectPublicKeyInfo, with
     * SHA-256 (the caller names no hash); a key or signature that does not parse is false.
     */
    public static boolean verifyECSignature(long handle, byte[] publicKey, int keyLength, byte[] signature,
                                            int signatureLength, byte[] message, int messageLength) {
        try {
            Signature verifier = Signature.getInstance("SHA256withPLAIN-ECDSA", PROVIDER);
            verifier.initVerify(KeyFactory.getInstance("EC", PROVIDER)
                    .generatePublic(new X509EncodedKeySpec(Arrays.copyOf(publicKey, keyLength))));
            verifier.update(message, 0, messageLength);
            return verifier.verify(Arrays.copyOf(signature, signatureLength));
        } catch (Exception e) {
            return false;
        }
    }

    static BigInteger newSecret(X9ECParameters curve) {
        return BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), RANDOM);
    }

    static ECPoint point(Session s, byte[] encoded, int length) {
        return s.curve.getCurve().decodePoint(Arrays.copyOf(encoded, length));
    }
}
