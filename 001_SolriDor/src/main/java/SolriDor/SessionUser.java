package SolriDor;

/** The logged-in user and the address the client connected from. */
class SessionUser {
    private final String name;
    private String host;

    public SessionUser(String name) {
        this.name = name;
    }

    public void setClientAddress(String host) {
        this.host = host;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }
}
