package SolriDor;

/** What an ALTER TABLE does. */
public enum AlterActionType {
    ADD_COLUMN
}
