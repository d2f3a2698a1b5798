package SolriDor;

import belvomex.RSBOperation;

/** The host's provider of an operation for the connections it accepts. */
public interface OperationProvider {
    RSBOperation newOperation();

    RSBOperation getOperation();

    boolean accepts(DbConnection connection);
}
