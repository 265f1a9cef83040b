/*
 * Checks that SphincsPrivateKey and SphincsPublicKey, built from BouncyCastle's PKCS#8 and X.509
 * key infos of SPHINCS-256 pairs, compare equal with equal hash codes after a round trip through
 * getEncoded and re-parsing. It also checks that the keys of two separately generated pairs
 * differ.
 */
package rendazo;

import static org.junit.Assert.*;

import java.security.SecureRandom;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCS256KeyGenerationParameters;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCS256KeyPairGenerator;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;
import org.junit.Test;

public class SphincsKeyTest {
    static AsymmetricCipherKeyPair pair() {
        SPHINCS256KeyPairGenerator g = new SPHINCS256KeyPairGenerator();
        // Each call draws a fresh pair from its own SecureRandom; SHA3-256 is the tree digest the
        // SPHINCS-256 parameters are given.
        g.init(new SPHINCS256KeyGenerationParameters(new SecureRandom(), new SHA3Digest(256)));
        return g.generateKeyPair();
    }

    static SphincsPrivateKey priv(AsymmetricCipherKeyPair p) throws Exception {
        return new SphincsPrivateKey(PrivateKeyInfoFactory.createPrivateKeyInfo(p.getPrivate()));
    }

    static SphincsPublicKey pub(AsymmetricCipherKeyPair p) throws Exception {
        return new SphincsPublicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(p.getPublic()));
    }

    @Test
    public void keysSurviveTheirEncodingAndDifferAcrossPairs() throws Exception {
        AsymmetricCipherKeyPair a = pair(), b = pair();
        // k2 and p2 are rebuilt from the encodings of k and p, so the equality below rests on the
        // encoded key material, not on sharing one BouncyCastle object.
        SphincsPrivateKey k = priv(a), k2 = new SphincsPrivateKey(PrivateKeyInfo.getInstance(k.getEncoded()));
        SphincsPublicKey p = pub(a), p2 = new SphincsPublicKey(SubjectPublicKeyInfo.getInstance(p.getEncoded()));
        assertEquals(k, k2);
        assertEquals(k.hashCode(), k2.hashCode());
        assertEquals(p, p2);
        assertEquals(p.hashCode(), p2.hashCode());
        // Two random pairs are expected to differ, so equals must compare key content rather than
        // answer true for any two keys of this type.
        assertNotEquals(k, priv(b));
        assertNotEquals(p, pub(b));
    }
}
