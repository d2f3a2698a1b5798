package SolriDor;

/** Base of the key containers; they clone field by field. */
public class KeyBase implements Cloneable {
}
