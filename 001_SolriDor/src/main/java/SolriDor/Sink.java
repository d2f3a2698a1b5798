package SolriDor;

/** The target of a PendingCall; dispatch calls it while holding its lock. */
abstract class Sink {
  Object lock = this;

  abstract void onRange(int index, int r, int c, int len);

  abstract void onEntry(int aux, String name, int size, byte[] data, boolean first, boolean last);

  abstract void onPath(String path, int off, int len);

  abstract void onText(String text, int len);

  abstract void onEntryUpdate(int aux, String name, int size, byte[] data, boolean first, boolean last);
}
