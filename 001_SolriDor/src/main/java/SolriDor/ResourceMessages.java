/*
 * Holds message templates for data access errors and logs, together with a translator keyed by the
 * template text itself. The constructor maps each template to its translation. All entries map to
 * themselves except CONNECTION_NOT_OPENED, which gains a capital C. translate swaps a message only
 * in Localization.DEFAULT_CATEGORY. formatMessage and createException both hand the shared
 * INSTANCE to Localization, and createException appends "DataAccess" to the module name.
 */
package SolriDor;

import java.util.Hashtable;

import belvomex.RSBException;

public class ResourceMessages implements MessageTranslator
{
	/**
	 * Each template's text is also its key in translations, so editing a constant changes its key.
	 * Lookups keep working only because the constructor uses the same constant on both sides.
	 */
	public static final String CONNECTION_NOT_OPENED = "The '{0}' connection is not opened";
	public static final String DATA_CONNECTION_NOT_SET = "The IDataConnection must be set.";
	public static final String CONNECTION_OPEN_FAILED = "The '{0}' connection open failed: {1}";
	public static final String DATA_TYPE_NOT_SUPPORTED = "The '{0}' data type is not supported.";
	public static final String QUERY_EMPTY = "The query string is empty.";
	public static final String MERGE_NOT_SUPPORTED = "The merge operation is not supported in {0} data base.";
	public static final String DROP_TABLE_NOT_SUPPORTED = "The drop table operation is not supported in {0} data base.";
	public static final String CREATE_TEMP_TABLE_NOT_SUPPORTED = "The create temp table operation is not supported in {0} data base.";
	public static final String OPERATION_NOT_SUPPORTED = "'{0}' operation is not supported in '{1}' database.";
	public static final String TEMP_TABLE_CREATE_FAILED = "Failed to create the temp table '{0}'. Error message: [{1}].";
	public static final String TEMP_TABLE_MERGE_FAILED = "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].";
	public static final String DROP_TABLE_EXECUTED = "Executed query: DROP TABLE [{0}].";
	public static final String DROP_TABLE_FAILED = "Failed to drop table [{0}]. Error message: [{1}].";
	public static final String VALUE_NOT_SUITABLE = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";
	public static final String PREPARED_PARAMETERS = "Prepared Parameters: {0}.";
	public static final String PARAMETER_COLUMN_FORMAT = "[Parameter Column:{0}, DataType:{1}, Value:{2}]";
	public static final String TRANSACTION_STARTED = "Started transaction";
	public static final String TRANSACTION_ENDED = "Ended transaction";
	public static final String MERGE_EXECUTING = "Executing merge from [{0}] to [{1}]";
	public static final String BATCH_NOT_SUPPORTED = "Cache server or cache driver does not support batch operations. Using single statements.";
	public static final String COLUMN_NAME_MISMATCH = "Column name '{0}' does not match the name '{1}' found in the cache.";
	public static final String COLUMN_DATATYPE_MISMATCH = "Column {0} datatype '{1}' does not match the datatype found in the cache.";
	public static final String COLUMN_SIZE_MISMATCH = "Column {0} size ({1}) does not match the column size found in the cache ({2}).";
	public static final String DDL_TYPE_NOT_SUPPORTED = "The data type {0} is not supported in DDL statement.";
	public static final String DATE_OUT_OF_RANGE = "Data time [{0}] does not fall within the expected range.";
	/**
	 * Both parts are literals, so the concatenation is still one compile-time constant.
	 */
	public static final String DROP_TABLE_PROVIDER_ACCESS_NOT_SUPPORTED = "Drop Table is not supported in Provider Access. Please use the " +
			"With Truncate option instead or drop the table from the database.";
	public static final String SYSTEM_TABLE_NOT_SUPPORTED = "The '{0}' system table does not support.";
	public static final String METADATA_QUERY_NOT_SUPPORTED = "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.";

	/**
	 * Built during class initialization and not final, so reassigning it changes the translator
	 * used by formatMessage and createException.
	 */
	public static ResourceMessages INSTANCE = new ResourceMessages();
	/**
	 * Hashtable accepts no null keys or values. Every put uses a non-null constant, but a lookup
	 * with a null message throws NullPointerException.
	 */
	private Hashtable<String, String> translations = null;

	/**
	 * Being protected, it can be called only from this package or a subclass. Each instance builds
	 * its own table.
	 */
	protected ResourceMessages()
	{
		translations = new Hashtable<String, String>();

		// This is the only entry whose value differs from its key, by the capitalized
		// "Connection".
		translations.put(CONNECTION_NOT_OPENED, "The '{0}' Connection is not opened");
		translations.put(DATA_CONNECTION_NOT_SET, DATA_CONNECTION_NOT_SET);
		translations.put(CONNECTION_OPEN_FAILED, CONNECTION_OPEN_FAILED);
		translations.put(DATA_TYPE_NOT_SUPPORTED, DATA_TYPE_NOT_SUPPORTED);
		translations.put(QUERY_EMPTY, QUERY_EMPTY);
		translations.put(MERGE_NOT_SUPPORTED, MERGE_NOT_SUPPORTED);
		translations.put(DROP_TABLE_NOT_SUPPORTED, DROP_TABLE_NOT_SUPPORTED);
		translations.put(CREATE_TEMP_TABLE_NOT_SUPPORTED, CREATE_TEMP_TABLE_NOT_SUPPORTED);
		translations.put(OPERATION_NOT_SUPPORTED, OPERATION_NOT_SUPPORTED);
		translations.put(TEMP_TABLE_CREATE_FAILED, TEMP_TABLE_CREATE_FAILED);
		translations.put(TEMP_TABLE_MERGE_FAILED, TEMP_TABLE_MERGE_FAILED);
		translations.put(DROP_TABLE_EXECUTED, DROP_TABLE_EXECUTED);
		translations.put(DROP_TABLE_FAILED, DROP_TABLE_FAILED);
		translations.put(VALUE_NOT_SUITABLE, VALUE_NOT_SUITABLE);
		translations.put(PREPARED_PARAMETERS, PREPARED_PARAMETERS);
		translations.put(PARAMETER_COLUMN_FORMAT, PARAMETER_COLUMN_FORMAT);
		translations.put(TRANSACTION_STARTED, TRANSACTION_STARTED);
		translations.put(TRANSACTION_ENDED, TRANSACTION_ENDED);
		translations.put(MERGE_EXECUTING, MERGE_EXECUTING);
		translations.put(BATCH_NOT_SUPPORTED, BATCH_NOT_SUPPORTED);
		translations.put(COLUMN_NAME_MISMATCH, COLUMN_NAME_MISMATCH);
		translations.put(COLUMN_DATATYPE_MISMATCH, COLUMN_DATATYPE_MISMATCH);
		translations.put(COLUMN_SIZE_MISMATCH, COLUMN_SIZE_MISMATCH);
		translations.put(DATE_OUT_OF_RANGE, DATE_OUT_OF_RANGE);
		translations.put(DDL_TYPE_NOT_SUPPORTED, DDL_TYPE_NOT_SUPPORTED);
		translations.put(DROP_TABLE_PROVIDER_ACCESS_NOT_SUPPORTED, DROP_TABLE_PROVIDER_ACCESS_NOT_SUPPORTED);
		translations.put(SYSTEM_TABLE_NOT_SUPPORTED, SYSTEM_TABLE_NOT_SUPPORTED);
		translations.put(METADATA_QUERY_NOT_SUPPORTED, METADATA_QUERY_NOT_SUPPORTED);
	}

	@Override
	public String translate(String category, String message)
	{
		// Falls back to the message itself when the category differs or no non-empty translation
		// exists. For example, translate(DEFAULT_CATEGORY, CONNECTION_NOT_OPENED) returns the
		// capital-C text, while unknown text comes back as given.
		String translated = message;

		// category must not be null, since equals is called on it.
		if (category.equals(Localization.DEFAULT_CATEGORY))
		{
			String temp = translations.get(message);

			if (!StringUtils.isNullOrEmpty(temp))
				translated = temp;
		}

		return translated;
	}
	
	public static String formatMessage(String msg, Object... args)
	{
		// Arguments pass through untouched; any lookup and substitution is left to
		// Localization.format, with INSTANCE as the translator.
		return Localization.format(INSTANCE, msg, args);
	}
	
	public static RSBException createException(String module, String msg, Object... args)
	{		
		// A module "Sql" is passed on as "SqlDataAccess", and the message lookup again goes
		// through INSTANCE.
		return Localization.createException(INSTANCE, withDataAccessSuffix(module), msg, args);		
	}

	private static String withDataAccessSuffix(String module)
	{
		// String concatenation turns a null module into "nullDataAccess" rather than throwing.
		return module + "DataAccess";
	}
	
}
