package SolriDor;

/** The request whose outcome an OperationResult holds. */
interface TaskRequest {
}
