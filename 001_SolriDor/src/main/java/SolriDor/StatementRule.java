package SolriDor;

/** A rewrite rule of the statement planner: accepts says whether it applies, apply rewrites. */
abstract class StatementRule {
    protected final RuleKind kind;
    protected final RuleEnvironment environment;

    protected StatementRule(RuleKind kind, RuleEnvironment environment) {
        this.kind = kind;
        this.environment = environment;
    }

    /** A criteria rule matches a statement that has a condition. */
    protected boolean matches(Context context) {
        return context != null && (kind != RuleKind.MinimizeCriteria || context.getCondition() != null);
    }

    protected abstract boolean accepts(Context context);

    protected abstract void apply(Context context);
}
