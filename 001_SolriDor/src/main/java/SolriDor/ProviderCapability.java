package SolriDor;

/** What a data provider can do itself. */
public enum ProviderCapability {
    /** It answers queries on the rows of its last results. */
    SupportLastResultQuery
}
