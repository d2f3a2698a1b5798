package SolriDor;

/** What a reader is told about the statement it reads for; the readers here only pass it on. */
public interface ReaderContext {
}
