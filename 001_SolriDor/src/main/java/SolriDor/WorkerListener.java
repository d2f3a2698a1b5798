package SolriDor;

/** Notified of the workers and jobs of a WorkerPool; the worker is passed as its TaskContext. */
public interface WorkerListener {
	void onWorkerStarted(TaskContext worker);

	void onWorkerRunning(TaskContext worker);

	void onWorkerExited(TaskContext worker);

	void onJobStarted(TaskContext worker, Job job);

	void onJobFinished(TaskContext worker, Job job);

	void onJobFailed(TaskContext worker, Job job, Exception e);
}
