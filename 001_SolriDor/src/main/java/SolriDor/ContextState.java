/*
 * Marks a context as either busy or idle; there are just two states.
 */
package SolriDor;

enum ContextState {
    Busy,
    Idle;
}
