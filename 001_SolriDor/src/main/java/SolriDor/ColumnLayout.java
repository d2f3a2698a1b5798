package SolriDor;

/** Options of an execution context, given by the host. */
interface ColumnLayout {
}
