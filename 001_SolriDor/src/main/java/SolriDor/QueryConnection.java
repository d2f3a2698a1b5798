package SolriDor;

/** The connection a SQL function is evaluated for; the functions here only pass it along. */
public interface QueryConnection {
}
