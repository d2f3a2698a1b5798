package SolriDor;

/** An account of the catalog, with its password as PasswordCodec.encode stores it. */
class AccountEntry {
    private final String name;
    private final String password;

    public AccountEntry(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /** A new user of this account for one login. */
    public Object getUser() {
        return new SessionUser(name);
    }

    public String getName() {
        return name;
    }

    String getPassword() {
        return password;
    }
}
