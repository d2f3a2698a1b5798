package SolriDor;

/**
 * Mutable set of per-item attributes. Text values live in Buffer fields, and the flags and numbers
 * are primitives.
 */
public class RequestState implements Cloneable
{	
	private boolean enabled;
	private Buffer category = new Buffer();
	private Buffer name = new Buffer();
	private long timestamp;
	private Buffer title = new Buffer();
	private Buffer source = new Buffer();
	private Buffer target = new Buffer();
	private Buffer type = new Buffer();
	private Buffer description = new Buffer();
	private Buffer status = new Buffer();
	private Buffer author = new Buffer();
	private Buffer owner = new Buffer();
	private Buffer format = new Buffer();
	private boolean mandatory;
	private Buffer value = new Buffer();
	private Buffer unit = new Buffer();
	private boolean hidden;
	private Buffer label = new Buffer();
	private Buffer comment = new Buffer();
	private int count;
	private boolean readonly;
	private Buffer notes = new Buffer();
	
	/**
	 * Construct a new state.
	 */
	public RequestState()
	{
		// Calling reset here keeps the defaults of a new state identical to those of a reset one.
		reset();
	}
	
	/**
	 * Reset the state.
	 */
	public void reset()
	{
		// Returns every flag to false, the timestamp and count to 0, and clears every Buffer. Each
		// field that is added must also be cleared here.
		enabled = false;
		timestamp = 0;
		mandatory = false;
		hidden = false;
		count = 0;
		readonly = false;
		name.clear();
		title.clear();
		description.clear();
		type.clear();
		format.clear();
		unit.clear();
		label.clear();
		value.clear();
		source.clear();
		target.clear();
		author.clear();
		owner.clear();
		category.clear();
		status.clear();
		comment.clear();
		notes.clear();
	}
	
	/**
	 * Is the state enabled?
	 */
	public boolean isEnabled() 
	{
		return enabled;
	}
	
	/**
	 * Change the enabled flag.
	 */
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}
	
	/**
	 * Returns the name.
	 */
	public String getName() 
	{
		return name.getValue();
	}
	
	/**
	 * Set the name.
	 */
	public void setName(String name) 
	{
		this.name.set(name);
	}
	
	/**
	 * Returns the custom title.
	 */
	public String getTitle() 
	{
		return title.getValue();
	}
	
	/**
	 * Set the custom title for this item.
	 */
	public void setTitle(String value)
	{
		this.title.set(value);
	}
	
	/**
	 * Returns the description for this item.
	 */
	public String getDescription() 
	{
		return description.getValue();
	}
	
	/**
	 * Set the description for this item.
	 */
	public void setDescription(String value)
	{
		this.description.set(value);
	}
	
	/**
	 * Returns the type of this item.
	 */
	public String getType()
	{
		return type.getValue();
	}
	
	/**
	 * Set the type of this item.
	 */
	public void setType(String value)
	{
		this.type.set(value);
	}
	
	/**
	 * Returns the format of this item.
	 */
	public String getFormat()
	{
		return format.getValue();
	}
	
	/**
	 * Set the format of this item.
	 */
	public void setFormat(String value)
	{
		this.format.set(value);
	}
	
	/**
	 * Returns the unit of this item.
	 */
	public String getUnit()
	{
		return unit.getValue();
	}
	
	/**
	 * Set the unit of this item.
	 */
	public void setUnit(String value)
	{
		this.unit.set(value);
	}
	
	/**
	 * Returns the label of this item.
	 */
	public String getLabel()
	{
		return label.getValue();
	}
	
	/**
	 * Set the label of this item.
	 */
	public void setLabel(String value)
	{
		this.label.set(value);
	}
	
	/**
	 * Return the value.
	 */
	public String getValue()
	{
		return value.getValue();
	}
	
	/**
	 * Set the value.
	 */
	public void setValue(String value)
	{
		this.value.set(value);
	}
	
	/**
	 * Return the source of the item
	 */
	public String getSource()
	{
		return source.getValue();
	}
	
	/**
	 * Set the source of the item.
	 */
	public void setSource(String value)
	{
		this.source.set(value);
	}
	
	/**
	 * Return the target.
	 */
	public String getTarget()
	{
		return target.getValue();
	}
	
	/**
	 * Set the target.
	 */
	public void setTarget(String value)
	{
		this.target.set(value);
	}
	
	/**
	 * Return the author of the item.
	 */
	public String getAuthor() 
	{
		return author.getValue();
	}
	
	/**
	 * Set the author of this item.
	 */
	public void setAuthor(String author)
	{
		this.author.set(author);
	}
	
	/**
	 * Return the owner of this item.
	 */
	public String getOwner() 
	{
		return owner.getValue();
	}

	/**
	 * Set the owner of this item.
	 */
	public void setOwner(String owner) 
	{
		this.owner.set(owner);
	}

	/**
	 * Return the category of the item.
	 */
	public String getCategory()
	{
		return category.getValue();
	}
	
	/**
	 * Set the category of the item.
	 */
	public void setCategory(String value)
	{
		this.category.set(value);
	}

	/**
	 * Return the status for this item.
	 */
	public String getStatus() 
	{
		return status.getValue();
	}

	/**
	 * Set the status of the item.
	 */
	public void setStatus(String status) 
	{
		this.status.set(status);
	}

	/**
	 * Return the timestamp.
	 */
	public long getTimestamp() 
	{
		return timestamp;
	}

	/**
	 * Set the timestamp.
	 */
	public void setTimestamp(long timestamp) 
	{
		this.timestamp = timestamp;
	}

	/**
	 * Is the mandatory flag set?  
	 */
	public boolean isMandatory() 
	{
		return mandatory;
	}

	/**
	 * Change the mandatory flag.
	 */
	public void setMandatory(boolean mandatory) 
	{
		this.mandatory = mandatory;
	}

	/**
	 * Return the comment of the item.
	 */
	public String getComment() 
	{
		return comment.getValue();
	}
	
	/**
	 * Set the value of the comment.
	 */
	public void setComment(String value)
	{
		this.comment.set(value);
	}
	
	/**
	 * Is the hidden flag set?
	 */
	public boolean isHidden()
	{
		return hidden;
	}
	
	/**
	 * Change the hidden flag.
	 */
	public void setHidden(boolean value)
	{
		this.hidden = value;
	}
	
	/**
	 * Returns the count.
	 */
	public int getCount()
	{
		return count;
	}
	
	/**
	 * Change the count of the item.
	 */
	public void setCount(int value)
	{
		this.count = value;
	}
	
	/**
	 * Is the readonly flag set?
	 */
	public boolean isReadonly()
	{
		return readonly;
	}
	
	/**
	 * Change the readonly flag.
	 */
	public void setReadonly(boolean readonly)
	{
		this.readonly = readonly;
	}
	
	/**
	 * Gets the notes.
	 */
	public String getNotes()
	{
		return this.notes.getValue();
	}
	
	/**
	 * Change the notes.
	 */
	public void setNotes(String notes)
	{
		this.notes.set(notes);
	}

	/**
	 * Clone the object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		RequestState state = (RequestState) super.clone();		
		state.category = new Buffer(category);
		state.name = new Buffer(name);
		state.title = new Buffer(title);
		state.source = new Buffer(source);
		state.target = new Buffer(target);
		state.type = new Buffer(type);
		state.description = new Buffer(description);
		state.status = new Buffer(status);
		state.author = new Buffer(author);
		state.owner = new Buffer(owner);
		state.format = new Buffer(format);
		state.value = new Buffer(value);
		state.unit = new Buffer(unit);
		state.label = new Buffer(label);
		state.comment = new Buffer(comment);
		state.notes = new Buffer(notes);
		return state;
	}
}
