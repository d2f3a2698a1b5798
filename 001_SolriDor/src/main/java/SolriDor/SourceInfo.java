package SolriDor;

/** Where the rows of a transfer come from; the transfers here get them whole in a DataTable and read nothing of it. */
public class SourceInfo {
}
