package SolriDor;

import java.util.Properties;

/**
 * The server's accounts, databases and grants, read from the settings:
 * account.NAME=stored password, database.NAME=JDBC URL, grant.DATABASE.USER=privileges.
 */
class Catalog {
    final Properties settings;

    public Catalog(Properties settings) {
        this.settings = settings;
    }

    public AccountEntry findAccount(String name) {
        String password = settings.getProperty("account." + name);
        return password == null ? null : new AccountEntry(name, password);
    }

    public CatalogDatabase getDatabase(String name) {
        String url = settings.getProperty("database." + name);
        return url == null ? null : new CatalogDatabase(name, url);
    }
}
