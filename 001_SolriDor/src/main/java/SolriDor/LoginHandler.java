package SolriDor;

/** An external check of logins, with server variables per account. */
interface LoginHandler {
    void authenticate(String key, String account, Object credentials) throws Exception;

    void onLoggedIn(String key, String account);

    void loadVariables(String key, String account, Object[] out);
}
