package SolriDor;

/**
 * Interface for progress reporting.
 */
public interface ProgressListener {
    /**
     * Called with a progress message.
     */
    void onProgress(String message, int percent);

    /**
     * Called on error.
     */
    void onError(Exception e, int severity);
}
