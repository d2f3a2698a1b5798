package SolriDor;

import belvomex.RSBException;

/** A compiled template tag: it renders into a context or generates code. */
public interface Renderable {
    void execute(RenderContext context) throws RSBException;

    String getName();

    void generate(CodeWriter code) throws RSBException;
}
