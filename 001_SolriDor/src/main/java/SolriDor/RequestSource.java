package SolriDor;

/** Where a RequestToken comes from. */
public interface RequestSource {
}
