package SolriDor;

/** A connection, as seen by a SessionContext. */
public interface ConnectionInfo {
}
