package SolriDor;

/** Connection state holder. */
class ConnectionContext {
}
