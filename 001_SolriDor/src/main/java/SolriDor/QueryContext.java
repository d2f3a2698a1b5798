package SolriDor;

/** What a date literal needs from the query it is evaluated in: how that query writes dates. */
public class QueryContext {
	public interface DateFormatter {
		String format(DateTimeValue value);
	}

	private final DateFormatter dateFormatter;

	public QueryContext(DateFormatter dateFormatter) {
		this.dateFormatter = dateFormatter;
	}

	public DateFormatter getDateFormatter() {
		return dateFormatter;
	}
}
