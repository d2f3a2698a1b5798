package SolriDor;

/** A key text to import; the format code, password and selector of the callers are not needed to read XML keys. */
class KeyImportRequest {
	String key;

	KeyImportRequest(int format, String key, String password, String selector) {
		this.key = key;
	}
}
