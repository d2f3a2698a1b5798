package SolriDor;

/** Told of messages from a variable scope. */
interface ScopeListener {
    void onMessage(String sender, String message);
}
