package SolriDor;

/** A host that names the authentication plugin its clients must use. */
interface AuthOptionsProvider {
    String getAuthOptions();
}
