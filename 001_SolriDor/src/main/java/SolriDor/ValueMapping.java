package SolriDor;

/** Maps the value of a NamedValue. */
interface ValueMapping {
}
