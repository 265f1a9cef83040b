package bootstrap;

import asn1.ObjectIdentifier;

public interface Bootstrap {
	// Creates the identifiers; only the last one is stored.
	static ObjectIdentifier createStore() {
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		return new ObjectIdentifier("");
	}

	public static final ObjectIdentifier store = createStore();

	static boolean initReady() {
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		new ObjectIdentifier("");
		return true;
	}

	public static final boolean ready = initReady();
}
