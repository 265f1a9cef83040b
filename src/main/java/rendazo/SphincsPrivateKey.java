/*
 * Wraps a Bouncy Castle SPHINCS-256 private key as a JCA PrivateKey. The constructor keeps the
 * PrivateKeyInfo attributes, reads the tree digest OID from the SPHINCS256KeyParams algorithm
 * parameters, and converts the key through PrivateKeyFactory. getEncoded rebuilds a PrivateKeyInfo
 * from these. equals and hashCode use only the digest OID and the raw key bytes, so keys with
 * different attributes can still be equal.
 */
package rendazo;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;

import org.bouncycastle.pqc.crypto.util.PrivateKeyFactory;
import org.bouncycastle.pqc.crypto.util.PrivateKeyInfoFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import org.bouncycastle.util.Arrays;

import org.bouncycastle.pqc.asn1.PQCObjectIdentifiers;
import org.bouncycastle.pqc.asn1.SPHINCS256KeyParams;
import org.bouncycastle.pqc.crypto.sphincs.SPHINCSPrivateKeyParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class SphincsPrivateKey 
	implements PrivateKey, Key
{
	public transient ASN1ObjectIdentifier algorithmId;
	public transient SPHINCSPrivateKeyParameters keyParams;
	public transient ASN1Set paramsRef;

	public SphincsPrivateKey(PrivateKeyInfo key) throws IOException {
		paramsRef = key.getAttributes();
		algorithmId = SPHINCS256KeyParams.getInstance(key.getPrivateKeyAlgorithm().getParameters()).getTreeDigest().getAlgorithm();
		keyParams = (SPHINCSPrivateKeyParameters)PrivateKeyFactory.createKey(key);
	}

	public String getAlgorithm() {
		return "SPHINCS-256";
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {
		// When the parameters carry a tree digest, the library factory builds the structure with
		// the stored attributes. Otherwise it is assembled from the sphincs256 OID, the saved
		// digest OID and the key bytes. An IOException yields null rather than an exception.
		try {
			return (
				keyParams.getTreeDigest() != null ?
					PrivateKeyInfoFactory.createPrivateKeyInfo(
						keyParams, paramsRef)
				:
					new PrivateKeyInfo(
						new AlgorithmIdentifier(
							PQCObjectIdentifiers.sphincs256,
							new SPHINCS256KeyParams(new AlgorithmIdentifier(algorithmId))),
						new DEROctetString(keyParams.getKeyData()),
						paramsRef)
			).getEncoded();
		} catch(IOException ex) {
		}
		return null;
	}

	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		if(obj instanceof SphincsPrivateKey) {
			SphincsPrivateKey other = (SphincsPrivateKey)obj;
			return (
				algorithmId.equals(other.algorithmId)
				&&
				Arrays.areEqual(keyParams.getKeyData(), other.keyParams.getKeyData())
			);
		}
		return false;
	}

	public int hashCode() {
		// Combines the same two parts that equals compares: the key-data hash times 37 plus the
		// hash of the OID string.
		int idHash = algorithmId.getId().hashCode();
		return Arrays.hashCode(keyParams.getKeyData()) * 37 + idHash;
	}
}
