/*
 * The two ways a LogicalExpression can join its pair of filters.
 */
package SolriDor;

public enum LogicalOperator {
    And, Or
}
