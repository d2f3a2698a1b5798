package SolriDor;

/** The grants of one database: grant.DATABASE.USER=privilege,... (ALL grants every privilege). */
final class PrivilegeSet {
    private final Catalog catalog;
    private final CatalogDatabase database;

    private PrivilegeSet(Catalog catalog, CatalogDatabase database) {
        this.catalog = catalog;
        this.database = database;
    }

    public static PrivilegeSet of(Catalog catalog, CatalogDatabase database) {
        return new PrivilegeSet(catalog, database);
    }

    /** False for a database the catalog does not have. */
    public boolean isGranted(String user, String privilege) {
        if (database == null) {
            return false;
        }
        String grants = catalog.settings.getProperty("grant." + database.getName() + "." + user, "");
        for (String g : StringUtils.split(grants, true, ",")) {
            if (g.trim().equalsIgnoreCase(privilege) || g.trim().equalsIgnoreCase("ALL")) {
                return true;
            }
        }
        return false;
    }
}
