package SolriDor;

import java.util.ArrayList;

/** The ordered nodes of an argument or value list. */
public class ExpressionList<T> extends ArrayList<T> {
}
