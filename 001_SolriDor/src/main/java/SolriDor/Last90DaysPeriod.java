/*
 * Defines the LAST_90_DAYS relative period, running from midnight 90 days before now to midnight
 * today, with both bounds formatted by the query context's date formatter.
 */
package SolriDor;

class Last90DaysPeriod extends RelativeDatePeriod 
{

	public Last90DaysPeriod(QueryContext parent) 
	{
		super(parent);
	}
	
	@Override
	public String getName() 
	{
		return "LAST_90_DAYS";
	}

	@Override
	public FieldSpec getStart() 
	{
		// last 90 days start.
		DateTimeValue start = new DateTimeValue();
		start.addDays(-90);
		// Rebuilding the value from year, month and day drops the time of day, so the start is
		// midnight.
		DateTimeValue startDate = new DateTimeValue(start.getYear(), start.getMonth(), start.getDay(), 0, 0, 0);
		return new FieldSpec(ValueType.DATETIME, context.getDateFormatter().format(startDate));
	}

	@Override
	public FieldSpec getEnd() 
	{
		// last 90 days end.
		DateTimeValue end = new DateTimeValue();
		DateTimeValue endDate = new DateTimeValue(end.getYear(), end.getMonth(), end.getDay(), 0, 0, 0);
		return new FieldSpec(ValueType.DATETIME, context.getDateFormatter().format(endDate));
	}
}
