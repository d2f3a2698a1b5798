package SolriDor;

/** A driver definition named by its driver class. */
abstract class JdbcDriverDefinition extends DriverDefinition {
	private String driverClass;

	protected void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getDriverName() {
		return driverClass;
	}
}
