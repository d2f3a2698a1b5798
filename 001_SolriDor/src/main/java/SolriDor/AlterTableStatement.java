/*
 * Holds one ALTER TABLE statement: the table name and a single action made of a type and a column
 * definition. toString rebuilds the SQL text from these.
 */
package SolriDor;

/** ALTER TABLE name action, e.g. ALTER TABLE t ADD c INT. */
public class AlterTableStatement extends Context {
    private final String table;
    private final Action action;

    public AlterTableStatement(String table, AlterActionType type, String definition) {
        super(null);
        this.table = table;
        this.action = new Action(type, definition);
    }

    public Action getAction() {
        return action;
    }

    public String toString() {
        // ADD_COLUMN is the only action type, so the keyword is always ADD; for example, table
        // orders with definition note TEXT gives ALTER TABLE orders ADD note TEXT.
        return "ALTER TABLE " + table + " ADD " + action.definition;
    }

    public static class Action {
        private final AlterActionType type;
        private final String definition;

        Action(AlterActionType type, String definition) {
            this.type = type;
            this.definition = definition;
        }

        public AlterActionType getType() {
            return type;
        }
    }
}
