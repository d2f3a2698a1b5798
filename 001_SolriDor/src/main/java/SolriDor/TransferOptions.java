package SolriDor;

import java.util.TimeZone;

/** The settings of one table transfer (replication or cache load). */
public class TransferOptions implements Cloneable {
    /** Suffix of the staging table; empty gives the default suffix. */
    public String tempTableSuffix;
    /** Create the staging table from the source columns rather than like the destination. */
    public boolean useSourceMetadata;
    /** Rows per bulk-copy batch; negative means derived from batchSize. */
    public int bulkBatchSize = -1;
    public int batchSize = 100;
    public boolean useTransaction;
    public boolean alternateMerge;
    /** .NET-style pattern for timestamps written as text; empty gives the default. */
    public String dateFormat;
    public TimeZone timeZone = TimeZone.getDefault();
    /** The key column the merge matches rows on. */
    public String keyColumn;
    /** The destination columns the transfer maps values to; the merge sets and inserts only these (null: all). */
    public Column[] mappedColumns;
    /** Option flags, bits tested by hasOption. */
    public int options;

    public boolean hasOption(int option) {
        return (options & option) == option;
    }

    public TransferOptions copy() {
        try {
            return (TransferOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
