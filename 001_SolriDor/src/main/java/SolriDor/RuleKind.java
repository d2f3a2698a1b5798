package SolriDor;

/** What a statement rewrite rule does. */
public enum RuleKind {
    MinimizeCriteria
}
