package SolriDor;

/** A date literal that stands for a range relative to today, such as TOMORROW or LAST_90_DAYS. */
public abstract class RelativeDatePeriod {
	protected final QueryContext context;

	protected RelativeDatePeriod(QueryContext context) {
		this.context = context;
	}

	public abstract String getName();

	/** The first moment of the range. */
	public abstract FieldSpec getStart();

	/** The first moment after the range. */
	public abstract FieldSpec getEnd();
}
