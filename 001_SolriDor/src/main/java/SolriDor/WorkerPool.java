package SolriDor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Generic thread pool with FIFO queue.
 * Spawns up to max worker threads that process queued jobs and notify the listener if provided.
 */
public class WorkerPool {

	/** threads limit */
	private int maxWorkers;

	/** list of spawned workers */
	private List<Worker> workers;

	/** jobs awaiting */
	private List<Job> queue;

	/** job notifications listener */
	private WorkerListener listener;

	/** Pool states */
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_STOPPED = 2;

	/** spawned threads count */
	private volatile int workerCount;

	/** work state */
	private volatile int state;

	/** queue signaling */
	private Object queueLock = new Object();

	/** workers synchronization */
	private Object workersLock = new Object();

	/** shutdown requested */
	private boolean shutdownRequested;

	/**
	 * Constructs a worker pool.
	 *
	 * @param listener job notifications listener
	 * @param maxWorkers number of threads
	 */
	public WorkerPool(WorkerListener listener, int maxWorkers) {
		this.listener = listener;
		this.maxWorkers = maxWorkers;
		workerCount = 0;
		state = STATE_IDLE;
		workers = new ArrayList<>();
		queue = new ArrayList<>();
	}

	/**
	 * Accepts new job.
	 *
	 * @param job job to execute
	 */
	public void submit(Job job) {
		Worker worker = null;
		// A new thread is started for each submit until maxWorkers is reached, even if other
		// workers are idle. State IDLE or RUNNING qualifies, but STOPPED does not.
		if ((workerCount < maxWorkers) && (state <= STATE_RUNNING)) {
			worker = startWorker(job);
		}
		// After shutdown the job is neither run nor queued; it is dropped without notice.
		if ((null == worker) && (state <= STATE_RUNNING)) {
			enqueue(job);
			if (this.isDebugEnabled()) {
				log("add {0}", job.getName());
			}
		}
	}

	/**
	 * Returns number of pending jobs.
	 *
	 * @return pending jobs number
	 */
	public int pendingCount() {
		// Read without queueLock, so the count is only a snapshot.
		return queue.size();
	}

	/**
	 * Starts worker shutdown.
	 * Uses stop() to end each worker thread.
	 */
	public void shutdown() {
		if (this.isDebugEnabled()) {
			log("begin shutdown", "");
		}
		//-- lock queue
		synchronized (queueLock) {
			//-- check if worker pool shutdown already requested
			if (shutdownRequested) {
				return;
			}
			//-- request shutdown, ignore pending jobs
			this.state = STATE_STOPPED;
			this.shutdownRequested = true;
			//-- clear queue
			queue.clear();
			//-- notify waiting thread
			queueLock.notifyAll();
		}
		//-- synchronize workers
		synchronized (workersLock) {
			//-- stop all thread
			Iterator<Worker> it = workers.iterator();
			while (it.hasNext()) {
				Worker worker = it.next();
				// Each stop blocks for up to 10 s, one worker after another, so shutdown can take
				// 10 s per busy worker.
				worker.stop();
			}
			//-- clear worker list
			workers.clear();
		}
		if (this.isDebugEnabled()) {
			log("end shutdown", "");
		}

	}

	/**
	 * Returns debugging flag.
	 *
	 * @return boolean flag
	 */
	boolean isDebugEnabled() {
		return false;
	}

	/**
	 * Returns listener instance.
	 *
	 * @return listener
	 */
	private WorkerListener getListener() {
		return listener;
	}

	/**
	 * Used internally.
	 */
	private void enqueue(Job job) {
		synchronized (queueLock) {
			// store pending job
			if (state <= STATE_RUNNING) {
				queue.add(job);
				MonitorHelper.notifyMonitor(queueLock);
			}
		}
	}

	/**
	 * Used internally.
	 *
	 * @param worker worker thread
	 * @return next job to process
	 */
	private Job dequeue(Worker worker) {
		synchronized (queueLock) {
			if (shutdownRequested) {
				return null;
			}
			// A worker waits until a job is queued or shutdown is requested; an interrupt or a
			// spurious wakeup sends it back to wait. At shutdown it gets null and exits its loop.
			while (queue.size() <= 0 && !shutdownRequested) {
				if (isDebugEnabled()) {
					log("[{0}] {1}", worker.getTag(), " <wait> ");
				}
				MonitorHelper.waitMonitor(queueLock);
			}
			if (queue.size() <= 0) {
				return null;
			}
			// FIFO: the oldest job is taken first.
			Job job = queue.get(0);
			queue.remove(job);
			if (this.isDebugEnabled()) {
				log("[{0}] {1}", worker.getTag(), " <get> ");
			}
			return job;
		}
	}

	/**
	 * Used internally.
	 *
	 * @param job next job to execute
	 * @return new worker thread
	 */
	private Worker startWorker(Job job) {
		Worker worker;
		synchronized (workersLock) {
			worker = new Worker(this, job);
			Thread thread = new Thread(worker);
			// Daemon threads do not keep the JVM alive.
			thread.setDaemon(true);
			worker.setThread(thread);
			workers.add(worker);
			workerCount++;
			worker.start();
			if (this.isDebugEnabled()) {
				log("add worker {0} with {1}", worker.getTag(), job.getName());
			}
		}
		return worker;
	}

	/**
	 * Helper for notifying and waiting on monitor objects.
	 *
	 */
	static class MonitorHelper {

		/**
		 * Notifies monitor object.
		 *
		 * @param monitor object
		 */
		public static void notifyMonitor(Object monitor) {
			monitor.notify();
			return;
		}

		/**
		 * Waits monitor object.
		 *
		 * @param monitor object
		 */
		public static void waitMonitor(Object monitor) {
			try {
				monitor.wait();
			} catch (InterruptedException e) {
			}
		} //-- waitMonitor
	}

	/**
	 * Private class. Implements worker thread.
	 *
	 */
	class Worker implements TaskContext, Runnable {
		private Object runLock = new Object();
		private Thread thread;
		private Job task;
		private WorkerPool pool;
		private WorkerListener listener;
		private Object result;
		private boolean logEnabled;
		private String tag;

		/*
		 * ============================
		 * Constructors
		 * ============================
		 */

		/**
		 * Constructs worker object.
		 */
		public Worker(WorkerPool pool, Job job) {
			this.pool = pool;
			this.task = job;
			this.listener = this.pool.getListener();
			this.logEnabled = this.pool.isDebugEnabled();
		}

		/**
		 * Runs the worker.
		 */
		public void start() {
			// onWorkerStarted fires before the thread starts, so the listener sees it before any
			// running or job notification.
			notifyStarted();
			thread.start();
		}

		/**
		 * Sets thread used for job processing.
		 *
		 * @param thread thread
		 */
		public void setThread(Thread thread) {
			this.thread = thread;
			// The tag comes from the thread id, so setThread must run before start or getTag.
			this.tag = "[" + this.thread.getId() + "]";
		}

		/**
		 * Returns thread id tag.
		 *
		 * @return String
		 */
		public String getTag() {
			return this.tag;
		}

		/**
		 * Runs the worker.
		 */

		public void run() {
			// The outer loop runs once; the break follows the inner loop.
			while (true) {
				synchronized (pool.queueLock) {
					if (!pool.shutdownRequested) {
						pool.state = STATE_RUNNING;
					}
				}
				notifyRunning();
				// Runs the initial job, then keeps pulling queued jobs until dequeue returns null
				// or the pool is stopped.
				do {
					if (task != null) {
						if (pool.state != STATE_STOPPED) {
							if (logEnabled) {
								this.pool.log("[{0}] <begin> {1}", tag, task.getName());
							}
							try {
								execute(this, task);
								if (logEnabled) {
									this.pool.log("[{0}] <end> {1}", tag, task.getName());
								}
								task = pool.dequeue(this);
							} catch (ThreadDeath ex) {
								// do nothing
							}
						}
					}
				} while (task != null && pool.state != STATE_STOPPED);
				break;
			}
			notifyExited();
			if (logEnabled) {
				this.pool.log("[{0}] <exit>", tag);
			}
		}

		/**
		 * Waits up to 10 seconds for the thread to finish, then interrupts it.
		 */
		public void stop() {
			// Polls every 20 ms for up to 10 s, then interrupts and returns without waiting
			// further. Idle workers were already woken by shutdown, so only a worker still running
			// a job takes the full wait.
			try {
				// Used only as a timed pause; no other code can notify this object.
				Object waitObj = new Object();
				boolean alive = thread.isAlive();
				long timeout = System.currentTimeMillis() + 1000 * 10; // 10sec
				while (alive) {
					long current = System.currentTimeMillis();
					if (current > timeout) {
						thread.interrupt();
						break;
					}
					StringUtils.waitFor(waitObj, 20);
					alive = thread.isAlive();
				}
				if (this.pool.isDebugEnabled()) {
					this.pool.log("[{0}] interrupt", tag);
				}
			} catch (ThreadDeath ignored) {// ignore ThreadDeath exceptions
			} catch (Exception ignored2) {// ignore any exceptions (may occur at shutdown)
			}
		}

		/*
		 * ==========================
		 * TaskContext implementation
		 * ==========================
		 */
		/**
		 * Returns result set during task execution.
		 *
		 * @return object
		 */
		@Override
		public Object getResult() {
			return result;
		}

		/**
		 * Sets the task result.
		 *
		 * @param result object
		 */
		@Override
		public void setResult(Object result) {
			this.result = result;
		}

		/*
		 * ==========================
		 * Private methods
		 * ==========================
		 */

		/**
		 * Executes actual task
		 *
		 * @param context task context
		 * @param job     worker's job
		 */
		private void execute(TaskContext context, Job job) {
			synchronized (runLock) {
				notifyTaskStart(job);
				try {
					if (this.pool.isDebugEnabled()) {
						this.pool.log("[{0}] <exe> {1}", tag, task.getName());
					}
					job.execute(this);
				} catch (ThreadDeath t) {
				} catch (Exception e) {
					notifyTaskError(job, e);
				} finally {
					// Fires after success and after failure; on failure it follows onJobFailed.
					notifyTaskEnd(job);
				}
			}
		}

		/**
		 * Sends started notification to the parent.
		 */
		private void notifyStarted() {
			if (listener != null) {
				listener.onWorkerStarted(this);
			}
		}

		/**
		 * Sends running notification to the parent.
		 */
	 	private void notifyRunning() {
			if (listener != null) {
				listener.onWorkerRunning(this);
			}
		}

		/**
		 * Sends exited notification to the parent.
		 */
		private void notifyExited() {
			if (listener != null) {
				listener.onWorkerExited(this);
			}
		}

		/**
		 * Sends task started notification to the parent.
		 */
		private void notifyTaskStart(Job job) {
			if (listener != null) {
				listener.onJobStarted(this, job);
			}
			return;
		}

		/**
		 * Sends task ended notification to the parent.
		 */
		private void notifyTaskEnd(Job job) {
			if (listener != null) {
				listener.onJobFinished(this, job);
			}
			return;
		}

		/**
		 * Sends task ended with error notification to the parent.
		 */
		private void notifyTaskError(Job job, Exception e) {
			if (listener != null) {
				listener.onJobFailed(this, job, e);
			}
			return;
		}
	}

	/**
	 * Logs message
	 *
	 * @param message message with one parameter
	 * @param arg parameter
	 */
	private void log(String message, String arg) {
		System.out.println(StringUtils.format(message, new String[]{arg}));
	}

	/**
	 * Logs message
	 *
	 * @param message message with two parameters
	 * @param arg1 first parameter
	 * @param arg2 second parameter
	 */
	private void log(String message, String arg1, String arg2) {
		System.out.println(StringUtils.format(message, new String[]{arg1, arg2}));
	}
}
