/*
 * Wraps a Bouncy Castle SPHINCS-256 public key as a JCA PublicKey. The constructor reads the tree
 * digest OID from the SubjectPublicKeyInfo algorithm parameters and converts the key with
 * PublicKeyFactory. getEncoded rebuilds a SubjectPublicKeyInfo, and equals and hashCode depend
 * only on that OID and the raw key bytes.
 */
package rendazo;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.pqc.crypto.util.SubjectPublicKeyInfoFactory;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import org.bouncycastle.util.Arrays;

import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;
import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPublicKeyParameters;
import org.bouncycastle.pqc.crypto.util.PublicKeyFactory;

public final class SphincsPublicKey implements PublicKey, Key
{
	public transient ASN1ObjectIdentifier algorithmId;
	public transient SPHINCSPublicKeyParameters keyParams;

	public SphincsPublicKey(SubjectPublicKeyInfo key) throws IOException {
		algorithmId = SPHINCS256KeyParams.getInstance(key.getAlgorithm().getParameters()).getTreeDigest().getAlgorithm();
		keyParams = (SPHINCSPublicKeyParameters)PublicKeyFactory.createKey(key);
	}

	public String getAlgorithm() {
		return "SPHINCS-256";
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {
		// Uses the library factory when the parameters carry a tree digest. Otherwise it builds
		// the structure from the sphincs256 OID, the stored digest OID and the key bytes. An
		// IOException gives null.
		try {
			return (
				keyParams.getTreeDigest() != null ?
					SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(
						keyParams)
				:
					new SubjectPublicKeyInfo(
						new AlgorithmIdentifier(
							PQCObjectIdentifiers.sphincs256,
							new SPHINCS256KeyParams(new AlgorithmIdentifier(algorithmId))),
						keyParams.getKeyData())
			).getEncoded();
		} catch(IOException ex) {
		}
		return null;
	}

	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(obj instanceof SphincsPublicKey) {
			SphincsPublicKey other = (SphincsPublicKey)obj;
			return (
				algorithmId.equals(other.algorithmId)
				&&
				Arrays.areEqual(keyParams.getKeyData(), other.keyParams.getKeyData())
			);
		}
		return false;
	}

	/**
	 * Mixes the two values equals compares, the key-data hash times 37 plus the OID text's hash,
	 * so equal keys hash alike.
	 */
	public int hashCode() {
		int idHash = algorithmId.getId().hashCode();
		return Arrays.hashCode(keyParams.getKeyData()) * 37 + idHash;
	}
}
