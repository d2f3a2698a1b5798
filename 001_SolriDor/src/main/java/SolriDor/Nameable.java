package SolriDor;

/** Something with a name and a display label. */
public interface Nameable {
    String getName();

    String getLabel();
}
