package SolriDor;

/** The engine's state that rewrite rules are created with; the rules here only keep it. */
public interface RuleEnvironment {
}
