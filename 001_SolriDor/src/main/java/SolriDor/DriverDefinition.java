package SolriDor;

/** A JDBC driver the engine can load: its name and a fresh copy of the definition. */
abstract class DriverDefinition {
	public abstract String getDriverName();

	protected abstract DriverDefinition newInstance();
}
