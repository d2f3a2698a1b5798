package SolriDor;

/** Writes a parsed statement back as SQL text. */
abstract class StatementRenderer {
	Context node;

	public abstract String render();
}
