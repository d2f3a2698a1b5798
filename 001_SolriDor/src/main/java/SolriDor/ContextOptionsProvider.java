package SolriDor;

/** A host that gives options to the execution contexts of externally checked logins. */
interface ContextOptionsProvider {
    ColumnLayout getContextOptions();
}
