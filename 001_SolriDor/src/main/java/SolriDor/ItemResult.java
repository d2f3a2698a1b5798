package SolriDor;

import belvomex.RSBItem;

/** One item an operation gives back. */
class ItemResult {
    final RSBItem item;

    ItemResult(RSBItem item) {
        this.item = item;
    }
}
