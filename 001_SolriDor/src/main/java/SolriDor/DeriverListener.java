package SolriDor;

/** A listener handed to a key deriver as its provider. */
public interface DeriverListener {
}
