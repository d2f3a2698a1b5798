package SolriDor;

/** Rows read from an input: a table or inline text. */
public interface ResultItems {
}
