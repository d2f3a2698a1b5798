package SolriDor;

/** A message waiting in a ProtocolState; a higher priority is taken first. */
interface QueuedMessage {
	int getPriority();
}
