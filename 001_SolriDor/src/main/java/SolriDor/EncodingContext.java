package SolriDor;

/** What a stream transform is handed by its owner. */
interface EncodingContext {
}
