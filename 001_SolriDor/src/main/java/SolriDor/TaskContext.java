package SolriDor;

/** The worker a job runs on; the job may leave a result there. */
public interface TaskContext {
	Object getResult();

	void setResult(Object result);
}
