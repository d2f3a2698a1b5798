/*
 * Declares what a writer can read and set about its target: version, lengths and offsets, column
 * and row limits, block size and record layout, position masks, open, dirty and read-only state,
 * and name and label.
 */
package SolriDor;

interface WriterSettings {

	public abstract int getVersion();

	public abstract void setNamedInt(String name, int value);

	public abstract long getTotalLength();

	public abstract void setOffset(long markerPos);

	public abstract int getColumnCount();

	public abstract void setRowLimit(int rowCount);

	public abstract int getBlockSize();

	public abstract void setBlockSize(int recordLength);

	/**
	 * Takes the whole record layout in one call, from the data offset to the per-key flags.
	 */
	public abstract void setLayout(long dataOffset, int recordLength,
			int blockFactor, int indexLength, int keyLength, boolean[] keyFlags);

	public abstract void setMask(int position, int bufLen, boolean[] bufMask);

	public abstract void setLongMask(long position, int bufLen,
			boolean[] bufMask);

	public abstract boolean isReadOnly();

	public abstract boolean isDirty();

	public abstract void setDirty(boolean value);

	public abstract boolean isOpen();

	public abstract boolean isClosed();

	public abstract void setOpen(boolean value);

	public abstract void setName(String tableName);

	public abstract String getLabel();

	public abstract void setLabel(String objectName);

}
