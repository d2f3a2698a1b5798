package SolriDor;

/**
 * A step of a change that can be undone: backup before the change, restore after a failure.
 * state 1 means ready to back up, 2 that a backup exists to restore.
 */
public abstract class BackupStep {
	protected final DataConnection session;
	protected final StepSettings settings;
	protected final TransferLogger logger;
	protected Query backupTable;
	protected int state = 1;

	protected BackupStep(DataConnection session, StepSettings settings) {
		this.session = session;
		this.settings = settings;
		this.logger = settings.logger;
	}

	public abstract void backup(Query table) throws Exception;

	public abstract void restore(Query table) throws Exception;

	public boolean isInState(int state) {
		return this.state == state;
	}

	/** The backup table's name: the table's name plus the suffix, in the same catalog and schema. */
	protected Query getBackupTarget(Query table) {
		return new Query(table.getCatalog(), table.getSchema(), table.getName() + settings.backupSuffix);
	}

	protected void onRestored(Query table) {
		if (logger != null)
			logger.logFormat(5, "", "[" + session.getConnectionId() + "|Q-Id]\t[{1}|{2}] The table '{0}' was restored from its backup.",
					new String[] { table.getName(), "SQL ", "Transc" }, "SQL ", "Transc");
	}
}
