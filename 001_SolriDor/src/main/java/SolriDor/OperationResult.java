/*
 * Pairs a TaskRequest with its outcome: the code starts at 0 and the error stays null until
 * setError is called.
 */
package SolriDor;

class OperationResult {
	public OperationResult(TaskRequest request) {
		this.request = request;
		code = 0;
	}

	public TaskRequest getRequest() {
		return request;
	}

	public void setCode(int newCode) {
		code = newCode;
	}

	public void setError(Exception newError) {
		error = newError;
	}

	public int getCode() {
		return code;
	}

	public Exception getError() {
		return error;
	}

	private TaskRequest request;
	private int code;
	private Exception error;
}
