/*
 * Stores the arguments of one of five Sink callbacks along with a kind code, and replays that
 * callback later through dispatch. Each setter overwrites the shared fields and records its kind.
 * dispatch runs the matching Sink method under the sink's lock, resets the kind to 0 so isEmpty
 * reports true, and then calls Notifier.wake on that lock.
 */
package SolriDor;

// holds one deferred call to a sink until it is dispatched under the sink's lock
class PendingCall {
  private Sink sink;
  private Object lock;
  /**
   * 0 means nothing is pending; 1 to 5 select the callback in dispatch.
   */
  private int kind;

  /**
   * index also holds the aux argument for the entry kinds 2 and 5.
   */
  private int index, r, c;
  int len;

  String name;
  int size;
  byte[] data;
  boolean first, last;

  String path;
  int off;

  String text;

  PendingCall(Sink sink) {
    this.sink = sink;
    // The lock is captured once here, so dispatch synchronizes on the object the sink held at
    // construction.
    lock = sink.lock;
  }

  void setRange(int index, int r, int c, int len) {
    this.kind = 1;
    this.index = index;
    this.r = r;
    this.c = c;
    this.len = len;
  }

  void setEntry(int aux, String name, int size, byte[] data, boolean first, boolean last) {
    this.kind = 2;
    this.index = aux;
    this.name = name;
    this.size = size;
    this.data = data;
    this.first = first;
    this.last = last;
  }

  void setPath(String path, int off, int len) {
    this.kind = 3;
    this.path = path;
    this.off = off;
    this.len = len;
  }

  void setText(String text, int len) {
    this.kind = 4;
    this.text = text;
    this.len = len;
  }

  void setEntryUpdate(int aux, String name, int size, byte[] data, boolean first, boolean last) {
    this.kind = 5;
    this.index = aux;
    this.name = name;
    this.size = size;
    this.data = data;
    this.first = first;
    this.last = last;
  }

  void dispatch() {
    synchronized(lock) {
      final int k = kind;
      // The kind is cleared before the callback runs, so a callback that throws still leaves the
      // record empty, although Notifier.wake is then skipped.
      kind = 0;
      switch (k) {
        case 1:
          sink.onRange(index, r, c, len);
          break;
        case 2:
          sink.onEntry(index, name, size, data, first, last);
          break;
        case 3:
          sink.onPath(path, off, len);
          break;
        case 4:
          sink.onText(text, len);
          break;
        case 5:
          sink.onEntryUpdate(index, name, size, data, first, last);
          break;
      }
      // Wakes waiters on the lock after the callback, while the lock is still held.
      Notifier.wake(lock);
    }
  }

  boolean isEmpty() {
    return kind == 0;
  }
}
