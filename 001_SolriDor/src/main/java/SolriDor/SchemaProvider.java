package SolriDor;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/** Whatever can describe the tables of a database. */
interface SchemaProvider {
    DatabaseMetaData getMetaData() throws SQLException;
}
