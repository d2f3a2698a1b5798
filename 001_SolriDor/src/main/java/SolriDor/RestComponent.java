/*
 * Public component type that adds nothing to ComponentBase.
 */
package SolriDor;

public class RestComponent extends ComponentBase
{
}
