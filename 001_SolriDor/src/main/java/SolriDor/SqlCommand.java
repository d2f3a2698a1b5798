package SolriDor;

/** A statement handed to a processing step. */
public class SqlCommand {
    private final Context context;

    public SqlCommand(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
