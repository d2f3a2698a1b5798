/*
 * Parses a DELETE statement into a table namespace, an optional target, and either a filter
 * condition or a WHERE EXISTS clause, and hands these to a Visitor. The parsing constructor reads
 * tokens in a fixed order: DELETE, an optional FROM, the table name, the target, then the WHERE
 * EXISTS check. Filters added after parsing are ANDed onto the current condition. clone makes an
 * empty statement and copyFrom fills it with clones of the source's fields.
 */
package SolriDor;

public class DeleteStatement extends Context {

    private WhereClause whereClause;
    private Filter condition;
    private Target target;

    @Override
    public void writeTo(Visitor visitor) throws Exception {
        // Visits the namespace, then the condition (null when none was parsed), then the EXISTS
        // part only when a WHERE EXISTS clause was parsed or set.
        visitor.visit(namespace);
        visitor.visit(condition);
        if (whereClause != null)
            visitor.visit(whereClause.getExists());
    }

    public Target getTarget() {
        return this.target;
    }

    @Override
    public Filter getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(Filter filter) {
        this.condition = filter;
    }

    @Override
    public void addCondition(Filter filter) {
        // The first filter is stored as is, and later ones nest to the left: adding a, b, c gives
        // And(And(a, b), c).
        if (null == this.condition)
            this.condition = filter;
        else
            this.condition = new LogicalExpression(this.condition, LogicalOperator.And, filter);
    }

    public DeleteStatement(Database database) {
        super(database);
    }
	
	
	// Parses a DELETE statement.
    public DeleteStatement(TokenReader tr, Database database) throws Exception {
        super(database);
        tr.expect("DELETE");
        parseTableName(tr);
        // position to rewind to when this is not a WHERE EXISTS clause
        int index = tr.mark();
        // If WHERE is not consumed, the || stops before EXISTS is tried. If WHERE was consumed but
        // EXISTS was not, the rewind puts WHERE back so parseCondition sees it.
        if (!tr.peek().consume("WHERE") || !tr.peek().consume("EXISTS")) {
            tr.rewind(index);
            condition = SqlParser.parseCondition(tr, this);
            SqlParser.parseTail(this, tr);
        } else {
            whereClause = SqlParser.parseWhereClause(tr, database);
        }
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(WhereClause clause) {
        whereClause = clause;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    @Override
    public Object clone() {
        DeleteStatement clone = new DeleteStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
	
    protected void copyFrom(Context item) {
        super.copyFrom(item);
        DeleteStatement other = (DeleteStatement) item;
        // Each non-null field is replaced by the result of its own clone(), and null stays null.
        whereClause = other.whereClause == null ? null : (WhereClause) other.whereClause.clone();
        condition = other.condition == null ? null : (Filter) other.condition.clone();
        target = other.target == null ? null : (Target) other.target.clone();
    }

    private void parseTableName(TokenReader tr) throws Exception {
        // FROM is optional, so the result of consume is ignored.
        tr.peek().consume("FROM");
        Query n = SqlParser.parseTableName(tr, this.database);
        // A null or empty name means the tokens ran out before a table name.
        if (StringUtils.isNullOrEmpty(n.getName())) {
            throw tr.error(ErrorFactory.translate("Expected table name but statement ended prematurely."));
        }
        tableName = n.getName();
        namespace = new Query(n.getCatalog(), n.getSchema(), tableName);
        target = SqlParser.parseTarget(tr, this);
    }
}
