package SolriDor;

import belvomex.RSBException;

/** Walks the parts of a parsed SQL statement. */
public interface Visitor {
    void visit(SqlStatement statement) throws RSBException;

    void visit(Context node) throws RSBException;

    void visit(AbstractNamedElement element) throws RSBException;

    void visit(Filter filter) throws RSBException;

    default void visit(Query table) throws RSBException {
    }
}
