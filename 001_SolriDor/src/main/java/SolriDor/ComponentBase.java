package SolriDor;

/** The common root of the client components. */
public class ComponentBase
{
}
