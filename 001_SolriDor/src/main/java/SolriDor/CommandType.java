package SolriDor;

/** Commands that need a privilege on the current database, and which one. */
enum CommandType {
    COM_FIELD_LIST("SELECT");

    final String privilege;

    CommandType(String privilege) {
        this.privilege = privilege;
    }
}
