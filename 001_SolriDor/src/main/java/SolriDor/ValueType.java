/*
 * Lists seven value kinds, from UNKNOWN and NULL to BINARY.
 */
package SolriDor;

public enum ValueType {
    UNKNOWN,
    NULL,
    STRING,
    BOOLEAN,
    NUMBER,
    DATETIME,
    BINARY
}
