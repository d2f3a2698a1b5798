package SolriDor;

/**
 * Set operators that combine query results. UNION drops duplicate values, and UNION_ALL keeps
 * them.
 */
public enum SetOperator {
	/**
	 *  Specifies a result set that is the arithmetic union of two or more
	 *  result sets. It includes all distinct values of the result sets.
	 */
	UNION,

	/**
	 * Specifies a result set that is the arithmetic union of two or more
	 * result sets. It includes all values of the result sets.
	 */
	UNION_ALL,

	/**
	 * Specifies a result set that results from the subtraction of the results
	 * of two or more result sets.
	 */
	EXCEPT,

	/**
	 * Specifies a result set that is the intersection of two or more
	 * result sets. It includes the values common to all result sets.
	 */
	INTERSECT;
}
