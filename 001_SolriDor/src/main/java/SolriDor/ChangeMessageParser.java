package SolriDor;

import java.util.Hashtable;

/** Reads one change message of a logical-decoding output plugin: its kind, then its values. */
abstract class ChangeMessageParser {
	protected String source;

	public abstract void setSource(String data);

	/** 0 insert, 1 update, 2 delete, 3 none. */
	public abstract int fetchChangeKind() throws Exception;

	public abstract void extractValues(Hashtable<String, String> data) throws Exception;
}
