package SolriDor;

/** Connection state holder. */
class OutboundState {
}
