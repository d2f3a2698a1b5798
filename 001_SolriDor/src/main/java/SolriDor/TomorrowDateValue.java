/*
 * Gives the TOMORROW period as a start at midnight tomorrow and an end at the following midnight,
 * both as DATETIME strings from the context's date formatter.
 */
package SolriDor;

class TomorrowDateValue extends RelativeDatePeriod {
	public TomorrowDateValue(QueryContext context) {
		super(context);
	}

	@Override
	public String getName() {
		return "TOMORROW"; //$NON-NLS-1$
	}

	// midnight at the start of tomorrow
	@Override
	public FieldSpec getStart() {
		DateTimeValue d = new DateTimeValue();
		d.addDays(1);
		DateTimeValue dateTimeVal = new DateTimeValue(d.getYear(), d.getMonth(),
				d.getDay(), 0, 0, 0);
		return new FieldSpec(ValueType.DATETIME, context.getDateFormatter().format(
				dateTimeVal));
	}

	// midnight at the end of tomorrow
	@Override
	public FieldSpec getEnd() {
		DateTimeValue d = new DateTimeValue();
		// Two days ahead, cut to midnight, so the period covers all of tomorrow.
		d.addDays(2);
		DateTimeValue d1 = new DateTimeValue(d.getYear(), d.getMonth(),
				d.getDay(), 0, 0, 0);
		return new FieldSpec(ValueType.DATETIME, context.getDateFormatter().format(d1));
	}

}
