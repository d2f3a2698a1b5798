package SolriDor;

/** Base of the adapters that forward events to their owner, which is their listener. */
abstract class ListenerBase<L> {
    protected L listener;

    ListenerBase(L owner) {
        listener = owner;
    }

    protected abstract boolean isActive();
}
