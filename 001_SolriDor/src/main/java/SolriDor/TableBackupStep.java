/*
 * Saves a table's rows into a backup table and later puts them back, using the inherited state as
 * a guard. backup runs only in state 1 and moves the state to 2; restore runs only in state 2 and
 * moves it back to 1. When a logger is present, each database step that fails logs a formatted
 * message before the exception is rethrown. The state changes only after the final merge succeeds,
 * so after a failure the same call is not skipped by the state check.
 */
package SolriDor;

class TableBackupStep extends BackupStep {
	public TableBackupStep(DataConnection session, StepSettings settings) {
		super(session, settings);
	}

	@Override
	public void backup(Query table)
			throws java.lang.Exception {
		if (!isInState(1)) {
			return;
		}

		// backupTable is replaced by the table that createTableLike returns, and restore later
		// merges from that object.
		backupTable = getBackupTarget(table);

		try {
			backupTable = session.createTableLike(table, backupTable, true, null);
		} catch (java.lang.Exception throwable) {
			if (logger != null) {
				// In the message, {0} is the table name, {1} the error text, and {2} and {3} the
				// two trailing strings of the array.
				logger.logFormat(
						2,
						"",
						"["
								+ session.getConnectionId()
								+ "|Q-Id]\t[{2}|{3}] Unable to create the backup table of the '{0}' for backup. Error: {1}",
						new String[] { table.getName(), ErrorMessages.getMessage(throwable),
								"SQL ", "Transc" },
						"SQL ", "Transc");
			}

			throw throwable;
		}

		try {
			TableUtils.mergeTable(session, table, backupTable);
			state = 2;
		} catch (java.lang.Exception exception) {
			if (logger != null) {
				logger.logFormat(
						2,
						"",
						"["
								+ session.getConnectionId()
								+ "|Q-Id]\t[{2}|{3}] Unable to merge the original table '{0}' to the backup table for backup. Error: {1}",
						new String[] { table.getName(), ErrorMessages.getMessage(exception),
								"SQL ", "Transc" },
						"SQL ", "Transc");
			}

			throw exception;
		}
	}

	@Override
	public void restore(Query table)
			throws java.lang.Exception {
		if (!isInState(2)) {
			return;
		}

		try {
			// The original table is emptied first; if clearing fails, nothing is merged and the
			// state stays 2.
			TableUtils.clearRows(session, table);
		} catch (java.lang.Exception throwable) {
			if (logger != null) {
				logger.logFormat(
						2,
						"",
						"["
								+ session.getConnectionId()
								+ "|Q-Id]\t[{2}|{3}] Unable to clear rows of the original table '{0}'. Error: {1}",
						new String[] { table.getName(), ErrorMessages.getMessage(throwable),
								"SQL ", "Transc" },
						"SQL ", "Transc");
			}

			throw throwable;
		}

		try {
			TableUtils.mergeTable(session, backupTable, table);
			// onRestored runs before the state returns to 1. If it throws, the failure is logged
			// as a merge failure and the state stays 2.
			onRestored(table);
			state = 1;
		} catch (java.lang.Exception exception) {
			if (logger != null) {
				logger.logFormat(
						2,
						"",
						"["
								+ session.getConnectionId()
								+ "|Q-Id]\t[{2}|{3}] Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}",
						new String[] { table.getName(), ErrorMessages.getMessage(exception),
								"SQL ", "Transc" },
						"SQL ", "Transc");
			}

			throw exception;
		}
	}
}
