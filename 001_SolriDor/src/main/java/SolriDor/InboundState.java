package SolriDor;

/** Connection state holder. */
class InboundState {
}
