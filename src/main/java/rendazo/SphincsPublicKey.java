package rendazo;

import asn1.ObjectIdentifier;

import androidx.fragment.app.f_2;

import x509.AlgorithmIdentifierBox;
import x509.PublicKeyInfo;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;
import java.util.Arrays;

import pqc.KeyAlgorithmIds;
import pqc.KeyAlgorithms;
import sphincs.SphincsPublicParams;
import converters.KeyConverter;

public final class SphincsPublicKey implements PublicKey, Key
{
	public transient ObjectIdentifier algorithmId;
	public transient SphincsPublicParams keyParams;

	public SphincsPublicKey(PublicKeyInfo key) throws IOException {
		algorithmId = KeyAlgorithms.parse(key.algorithm.params).keyParams.algorithmId;
		keyParams = (SphincsPublicParams)KeyConverter.convert(key);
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
					f_2.E(
						keyParams)
				:
					new PublicKeyInfo(
						new AlgorithmIdentifierBox(
							KeyAlgorithmIds.oid,
							new KeyAlgorithms(new AlgorithmIdentifierBox(algorithmId))),
						f_2.o(keyParams.seed))
			).encode();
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
