/*
 * Builds Bouncy Castle ASN1ObjectIdentifier instances while the interface's static fields
 * initialize: store keeps what createStore returns, and ready becomes true once initReady has
 * built its identifiers without throwing.
 */
package bootstrap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface Bootstrap {
	// Creates the identifiers; only the last one is stored.
	static ASN1ObjectIdentifier createStore() {
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		return new ASN1ObjectIdentifier("");
	}

	public static final ASN1ObjectIdentifier store = createStore();

	static boolean initReady() {
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		new ASN1ObjectIdentifier("");
		return true;
	}

	public static final boolean ready = initReady();
}
