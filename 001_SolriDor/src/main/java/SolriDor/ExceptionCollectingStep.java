/*
 * A statement rule of the MinimizeCriteria kind that runs criteria minimization on each accepted
 * context and records failures in a list supplied by the caller.
 */
package SolriDor;

import java.util.List;

// Runs the criteria minimizer and collects any exceptions instead of throwing them.
final class ExceptionCollectingStep extends StatementRule {

    private List<Exception> errors;

    public ExceptionCollectingStep(RuleEnvironment ctx, List<Exception> errors)
    {
        super(RuleKind.MinimizeCriteria, ctx);
        this.errors = errors;
    }

    @Override
    protected void apply(Context context)
    {
        try
        {
            (new CriteriaMinimizer()).minimize(new SqlCommand(context));
        }
        catch(Exception e)
        {
            // Exceptions are added in the order contexts are applied, into the caller's own list,
            // so the caller reads them from there.
            errors.add(e);
        }
    }

    @Override
    protected boolean accepts(Context context)
    {
        return matches(context);
    }
}
