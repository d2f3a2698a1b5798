package SolriDor;

// Wraps a query node so that it can be passed to a visitor.
public final class VisitableNode extends Filter
{
	private final QueryNode node;

	public VisitableNode(QueryNode node)
	{
		this.node = node;
	}

	@Override
	public void accept(Visitor visitor) throws Exception
	{
		// Passes itself; the visitor reaches the wrapped node through getNode.
		visitor.visit(this);
	}

	@Override
	public boolean hasAggregate()
	{
		return false;
	}

	@Override
	public SchemaInfo getSchema()
	{
		return SchemaInfo.empty();
	}

	@Override
	public boolean isConstant()
	{
		return false;
	}

	@Override
	public void validate() throws Exception { }

	public QueryNode getNode()
	{
		return this.node;
	}

	@Override
	public Object clone()
	{
		// The clone shares the same node rather than a copy of it.
		return new VisitableNode(getNode());
	}
}
