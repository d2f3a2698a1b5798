package SolriDor;

import java.util.Vector;

/** Rows held in a list. */
public class ItemListResult<T> implements ResultItems {
    final Vector<T> items;

    public ItemListResult(Vector<T> items) {
        this.items = items;
    }
}
