package SolriDor;

/** A command to run. */
public class CommandRequest {
    private final SqlCommand command;

    /** flags: the request's options (1: run it as a plain command, as every command here runs). */
    public CommandRequest(SqlCommand command, int flags) {
        this.command = command;
    }

    public SqlCommand getCommand() {
        return command;
    }
}
