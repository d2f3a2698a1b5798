package SolriDor;

/** A command to run, with the request's option flags (1: run it as a plain command). */
public class CommandRequest {
    private final SqlCommand command;
    private final int flags;

    public CommandRequest(SqlCommand command, int flags) {
        this.command = command;
        this.flags = flags;
    }

    public SqlCommand getCommand() {
        return command;
    }
}
