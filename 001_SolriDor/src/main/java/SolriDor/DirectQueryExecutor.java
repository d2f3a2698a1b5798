package SolriDor;

/** Runs the query as it is on the provider, at execute(). */
public class DirectQueryExecutor extends QueryExecutor {
    private ResultSet reader;

    public void execute() throws Exception {
        prepare();
        reader = super.createReader();
    }

    @Override
    protected ResultSet createReader() {
        return reader;
    }
}
