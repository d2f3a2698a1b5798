package SolriDor;

/** Turns a column value into the form the destination of a transfer takes. */
interface ValueCast {
    Object cast(Object value, TransferOptions options) throws Exception;
}
