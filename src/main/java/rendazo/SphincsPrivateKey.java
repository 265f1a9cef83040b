package rendazo;

import asn1.Asn1Holder;
import asn1.ObjectIdentifier;
import asn1.ParamsRef;

import androidx.fragment.app.f_2;

import pkcs.PrivateKeyBox;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;

import pqc.KeyAlgorithmIds;
import pqc.KeyAlgorithms;
import sphincs.SphincsPrivateParams;
import x509.AlgorithmIdentifierBox;

public final class SphincsPrivateKey 
	implements PrivateKey, Key
{
	public transient ObjectIdentifier algorithmId;
	public transient SphincsPrivateParams keyParams;
	public transient ParamsRef paramsRef;

	public SphincsPrivateKey(PrivateKeyBox key) throws IOException {
		paramsRef = key.paramsRef;
		algorithmId = KeyAlgorithms.parse(key.keyInfo.params).keyParams.algorithmId;
		keyParams = (SphincsPrivateParams)f_2.C(key);
	}

	public String getAlgorithm() {
		return "SPHINCS-256";
	}

	public String getFormat() {
		return "";
	}

	public byte[] getEncoded() {
		try {
			return (
				keyParams.params != null ?
					f_2.D(
						keyParams, paramsRef)
				:
					new PrivateKeyBox(
						new AlgorithmIdentifierBox(
							KeyAlgorithmIds.oid,
							new KeyAlgorithms(new AlgorithmIdentifierBox(algorithmId))),
						new Asn1Holder(f_2.o(keyParams.seed)),
						paramsRef)
			).encode();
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
				algorithmId.sameAs(other.algorithmId)
				&&
				Arrays.equals(f_2.o(keyParams.seed), f_2.o(other.keyParams.seed))
			);
		}
		return false;
	}

	public int hashCode() {
		int idHash = algorithmId.id.hashCode();
		return f_2.r(f_2.o(keyParams.seed)) * 37 + idHash;
	}
}
