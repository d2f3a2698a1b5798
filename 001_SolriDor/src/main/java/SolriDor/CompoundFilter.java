package SolriDor;

/** A filter made of other filters. */
public abstract class CompoundFilter extends Filter {
}
