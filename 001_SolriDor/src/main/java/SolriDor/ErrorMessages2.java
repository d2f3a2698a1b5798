/*
 * Supplies the connector's error message templates and formats them through Localization with one
 * shared translator instance. format and createException pass INSTANCE, so Localization calls back
 * into translate for each key, and translate returns the key itself unless an override applies.
 * The constants serve both as lookup keys and as default text, with {0} placeholders filled from
 * the arguments.
 */
package SolriDor;

import java.util.Hashtable;

import belvomex.RSBException;

public class ErrorMessages2 implements MessageTranslator
{
	public static ErrorMessages2 INSTANCE = new ErrorMessages2();

	// Error resources
	public static final String COLUMN_REQUIRED = "Column {0} is required";
	public static final String OPERATOR_NOT_SUPPORTED = "Operator {0} not supported";
	public static final String QUERY_NOT_SPECIFIED = "The query field is not specified. When selecting files/folders without an Id, a query or a name to search by is required.";
	public static final String FILE_ID_REQUIRED = "To query this table you must specify a file Id.";
	public static final String SEARCH_TERM_REQUIRED = "When specifying the {0} you should also specify a search term.";
	public static final String AUTH_FAILED = "Unsuccessful authentication. Check the verifier.";
	public static final String NOT_SUPPORTED_BY_TABLE = "{0} is not supported by this table";
	public static final String PERMANENT_DELETE_NOT_FOUND = "Path that was requested for permanent deletion was not found.";
	public static final String DELETE_FAILED = "Failed to delete items";
	public static final String UPLOAD_INPUTS_REQUIRED = "Path and LocalFilePath (or Content and FileName), are required inputs to upload a file.";

	/**
	 * Keyed by the template text; translate only uses an entry whose value is non-empty.
	 */
	private Hashtable<String, String> overrides = new Hashtable<String, String>();

	private ErrorMessages2()
	{
		// pairs of error strings to override
		overrides.put(COLUMN_REQUIRED, "");
		overrides.put(OPERATOR_NOT_SUPPORTED, "");
		overrides.put(QUERY_NOT_SPECIFIED, "");
		overrides.put(SEARCH_TERM_REQUIRED, "");
	}

	/**
	 * Overrides apply only to the default category; any other resource name gets the key back
	 * unchanged, as does a key whose override is missing or empty.
	 */
	public String translate(String resourceName, String key)
	{
		String value = key;
		if (resourceName.equals(Localization.DEFAULT_CATEGORY))
		{
			// check if we need to override this particular resource value.
			String temp = overrides.get(key);
			if (!StringUtils.isNullOrEmpty(temp))
				value = temp;
		}

		return value;
	}

	public static String format(String errorKey, Object... arguments)
	{
		return Localization.format(INSTANCE, errorKey, arguments);
	}

	public static RSBException createException(String errorKey, String status, Object... arguments)
	{
		return Localization.createException(INSTANCE, status, errorKey, arguments);
	}
}
