package SolriDor;

/** What a transfer did: the rows it wrote. */
public class TransferResult {
    public int rowCount;
}
