/*
 * Name and value start empty; descriptor and mapping start null.
 */
package SolriDor;

class NamedValue {
	String name = "";
	String value = "";
	ValueDescriptor descriptor = null;
	ValueMapping mapping = null;
}
