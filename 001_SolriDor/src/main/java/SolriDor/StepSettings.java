package SolriDor;

/** How a backup step works: the suffix of its backup table and its log (null: none). */
public class StepSettings {
	public String backupSuffix = "_backup";
	public TransferLogger logger;
}
