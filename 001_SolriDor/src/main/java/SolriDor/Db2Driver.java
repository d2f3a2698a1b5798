/*
 * Sets the driver class in the constructor and returns the same class name as the driver name;
 * newInstance hands out a fresh Db2Driver.
 */
package SolriDor;

class Db2Driver extends JdbcDriverDefinition {

	public static final String DRIVER_CLASS_NAME = "cdata.jdbc.db2.DB2Driver";

	public Db2Driver() {
		super.setDriverClass(DRIVER_CLASS_NAME);
	}

	@Override
	public String getDriverName() {
		return DRIVER_CLASS_NAME;
	}

	@Override
	protected DriverDefinition newInstance() {
		return new Db2Driver();
	}
}
