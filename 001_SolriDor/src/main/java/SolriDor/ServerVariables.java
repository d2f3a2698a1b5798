package SolriDor;

/** Connection state holder. */
class ServerVariables {
}
