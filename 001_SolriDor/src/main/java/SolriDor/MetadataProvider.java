package SolriDor;

/** The metadata of a connection session. */
public interface MetadataProvider {
}
