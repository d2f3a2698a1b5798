package SolriDor;

/** Metadata a named element carries for the engine; the SQL nodes only pass it along. */
public interface Metadata {
}
