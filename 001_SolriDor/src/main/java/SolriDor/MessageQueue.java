package SolriDor;

import java.util.Vector;

/** The pending-message queue order: by priority, highest first, and first in first out within one priority. */
class MessageQueue {
	static void insert(QueuedMessage item, Vector queue) {
		int i = 0;
		while (i < queue.size() && ((QueuedMessage)queue.elementAt(i)).getPriority() >= item.getPriority())
			i++;
		queue.insertElementAt(item, i);
	}
}
