package SolriDor;

/** A command as the privilege check and its message see it. */
final class PrivilegedCommand {
    private final String name;
    private final CommandType type;

    public PrivilegedCommand(String name, CommandType type) {
        this.name = name;
        this.type = type;
    }

    public String getPrivilege() {
        return type.privilege;
    }

    public String getName() {
        return name;
    }
}
