/*
 * Holds the settings for one database connection, keeping text values in Buffer objects and flags
 * and numbers in plain fields. Most setters set modified to true before storing their value, and
 * getters only read. clone gives the copy its own Buffer instances, while super.clone carries over
 * the primitive fields and the databricks flag.
 */
package SolriDor;

public class ConnectionOptions implements Cloneable {

	private Buffer serverName = new Buffer();
	private Buffer databaseName = new Buffer();
	private Buffer userName = new Buffer();
	private Buffer password = new Buffer();
	private Buffer clientId = new Buffer();
	private Buffer schema = new Buffer();
	private Buffer catalog = new Buffer();

	private Buffer tableName = new Buffer();
	private Buffer url = new Buffer();

	/**
	 * Starts true and nothing in this class sets it back to false, so a newly built object already
	 * reports modified.
	 */
	private boolean modified = true;
	private boolean enabled;
	private boolean readOnly;
	private boolean useSSL;
	private boolean pooling;
	private boolean ignoreCase;
	private int timeout;
	private int port;
	private boolean passwordSet;
	/** Set when the connection goes to Databricks. */
	public boolean databricks;

	/**
	 * Each constructor starts from the same defaults: pooling on, the other flags off, and timeout
	 * and port 0. This one also stores the password and user name.
	 */
	public ConnectionOptions(String sPassword, String sUserName) {
		this.enabled = false;
		this.timeout = 0;
		this.readOnly = false;
		this.useSSL = false;
		this.pooling = true;
		this.ignoreCase = false;
		this.port = 0;
		this.passwordSet = false;
		password.set(sPassword);
		userName.set(sUserName);
	}

	/**
	 * Uses the same defaults as the two-argument form; sCatalog is stored as the database name,
	 * not in the catalog field.
	 */
	public ConnectionOptions(String sPassword, String sUserName, String sCatalog) {
		this.enabled = false;
		this.timeout = 0;
		this.readOnly = false;
		this.useSSL = false;
		this.pooling = true;
		this.ignoreCase = false;
		this.port = 0;
		this.passwordSet = false;
		password.set(sPassword);
		userName.set(sUserName);
		databaseName.set(sCatalog);
	}

	/**
	 * readOnly is first set false with the other defaults and is then overwritten with
	 * useReadOnly.
	 */
	public ConnectionOptions(String sPassword, String sUserName, boolean useReadOnly) {
		this.enabled = false;
		this.timeout = 0;
		this.readOnly = false;
		this.useSSL = false;
		this.pooling = true;
		this.ignoreCase = false;
		this.port = 0;
		this.passwordSet = false;
		password.set(sPassword);
		userName.set(sUserName);
		this.readOnly = useReadOnly;
	}

	/**
	 * Combines the two forms above: the catalog argument becomes the database name and useReadOnly
	 * replaces the default read-only flag.
	 */
	public ConnectionOptions(String sPassword, String sUserName, String sCatalog, boolean useReadOnly) {
		this.enabled = false;
		this.timeout = 0;
		this.readOnly = false;
		this.useSSL = false;
		this.pooling = true;
		this.ignoreCase = false;
		this.port = 0;
		this.passwordSet = false;
		password.set(sPassword);
		userName.set(sUserName);
		databaseName.set(sCatalog);
		this.readOnly = useReadOnly;
	}

	/**
	 * Leaves every Buffer as the field initializers created it and applies only the shared
	 * defaults.
	 */
	public ConnectionOptions() {
		this.enabled = false;
		this.timeout = 0;
		this.readOnly = false;
		this.useSSL = false;
		this.pooling = true;
		this.ignoreCase = false;
		this.port = 0;
		this.passwordSet = false;
	}

	public boolean isModified() {
		return modified;
	}

	public String getServerName() {
		return serverName.getValue();
	}

	public String getDatabaseName() {
		return databaseName.getValue();
	}

	public String getUserName() {
		return userName.getValue();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getCatalog() {
		return catalog.getValue();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String getSchema() {
		return schema.getValue();
	}

	public boolean isUseSsl() {
		return useSSL;
	}

	public boolean isPooling() {
		return pooling;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public int getPort() {
		return port;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public String getTableName() {
		return tableName.getValue();
	}

	public String getUrl() {
		return url.getValue();
	}

	public void setServerName(String value) {
		modified = true;
		serverName.set(value);
	}

	public void setDatabaseName(String value) {
		modified = true;
		databaseName.set(value);
	}

	public void setUserName(String value) {
		modified = true;
		userName.set(value);
	}

	public void setEnabled(boolean value) {
		modified = true;
		enabled = value;
	}

	public void setTimeout(int value) {
		modified = true;
		timeout = value;
	}

	public void setPassword(String value) {
		modified = true;
		password.set(value);
	}

	public void setReadOnly(boolean value) {
		modified = true;
		readOnly = value;
	}

	public void setSchema(String value) {
		modified = (lengthOf(value) == 0);
		schema.set(value);
	}

	public void setUseSsl(boolean value) {
		modified = true;
		useSSL = value;
	}

	public void setIgnoreCase(boolean value) {
		modified = true;
		ignoreCase = value;
	}

	public void setIgnoreCaseExplicit(boolean value) {
		passwordSet = true;

		// records that the value was set explicitly
		setIgnoreCase(value);
	}

	public void setPooling(boolean value) {
		modified = true;
		pooling = value;
	}

	public void setPort(int value) {
		modified = true;
		port = value;
	}

	public void setTableName(String value) {
		modified = true;
		tableName.set(value);
	}

	public void setUrl(String value) {
		modified = true;
		url.set(value);
	}

	public int lengthOf(String value) {
		return value.length();
	}

	/**
	 * Returns a ConnectionOptions whose nine Buffer fields are new instances built from this
	 * object's, so setting a string on the copy writes to a different Buffer than the original's.
	 */
	@Override
	public Object clone() throws java.lang.CloneNotSupportedException {
		// super.clone copies the Buffer references as they are, so each one below must be replaced
		// or the copy would share it with the original.
		ConnectionOptions options = (ConnectionOptions) super.clone();
		options.serverName = new Buffer(serverName);
		options.databaseName = new Buffer(databaseName);
		options.userName = new Buffer(userName);
		options.password = new Buffer(password);
		options.clientId = new Buffer(clientId);
		options.schema = new Buffer(schema);
		options.catalog = new Buffer(catalog);
		options.tableName = new Buffer(tableName);
		options.url = new Buffer(url);
		return options;
	}
}
