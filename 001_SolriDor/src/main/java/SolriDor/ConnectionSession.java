package SolriDor;

/** The session that owns a ConnectionEventListener. */
interface ConnectionSession {
	boolean isClosed();
}
