package SolriDor;

/** Describes the value of a NamedValue. */
interface ValueDescriptor {
}
