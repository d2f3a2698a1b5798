package SolriDor;

/** The database a statement is parsed for; the parser only passes it along. */
public interface Database {
}
