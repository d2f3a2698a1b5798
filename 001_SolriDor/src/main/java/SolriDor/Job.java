package SolriDor;

/** A job for a WorkerPool. */
public interface Job {
	String getName();

	void execute(TaskContext context) throws Exception;
}
