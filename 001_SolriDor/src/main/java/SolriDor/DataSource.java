package SolriDor;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The tables and temporary tables of a connection. The host engine keeps them; the runner has
 * none, so every lookup says the table does not exist.
 */
public class DataSource {

    public ResultItems getTable(Query table) throws RSBException {
        throw new RSBException("500", "The table [" + table.getName() + "] does not exist.");
    }

    public RSBItem[] getTempItems(String name) throws RSBException {
        throw new RSBException("500", "The temporary table [" + name + "#TEMP] does not exist.");
    }

    public void dropTemp(String name) throws RSBException {
        throw new RSBException("500", "The temporary table [" + name + "] does not exist.");
    }
}
