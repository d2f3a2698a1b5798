package SolriDor;

/** Wakes the threads waiting on a lock; the caller holds it. */
class Notifier {
  static void wake(Object lock) {
    lock.notifyAll();
  }
}
