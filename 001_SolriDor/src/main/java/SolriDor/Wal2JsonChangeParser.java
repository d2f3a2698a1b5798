/*
 * Reads a wal2json change message held in source. fetchChangeKind parses it into items and decides
 * the change kind, then extractValues copies column names and values from those items into a
 * table. The calls must run in that order, because extractValues uses the items and kind stored by
 * fetchChangeKind.
 */
package SolriDor;

import java.util.ArrayList;
import java.util.Hashtable;

import belvomex.RSBItem;

class Wal2JsonChangeParser extends ChangeMessageParser {
	private ArrayList<RSBItem> items;
	private int kind;

	@Override
	public void setSource(String data) {
		this.source = data;
	}

	@Override
	public int fetchChangeKind() throws Exception {
		JsonReader parser = new JsonReader(
				new Constants().getContext());
		parser.load(this.source, "/json");
		this.items = parser.getItems();

		// The first item with a non-empty change_kind decides: insert gives 0, update 1 and delete
		// 2. Any other text throws with the source in the message, and 3 is returned when no item
		// has a kind.
		for (int i = 0; i < this.items.size(); ++i) {
			String changeKind = this.items.get(i)
					.getAttr("change_kind");
			if (!StringUtils.isNullOrEmpty(changeKind)) {
				if (StringUtils.equalsIgnoreCase(changeKind, "insert")) {
					this.kind = 0;
				} else if (StringUtils.equalsIgnoreCase(changeKind, "update")) {
					this.kind = 1;
				} else {
					if (!StringUtils.equalsIgnoreCase(changeKind, "delete")) {
						throw new Exception("Unknown operation type, data: "
								+ this.source);
					}

					this.kind = 2;
				}

				return this.kind;
			}
		}

		return 3;
	}

	@Override
	public void extractValues(Hashtable<String, String> data)
			throws Exception {
		// items is null until fetchChangeKind has run, and in that case nothing is added.
		if (this.items != null && this.items.size() != 0) {
			for (int i = 0; i < this.items.size(); ++i) {
				RSBItem item = this.items.get(i);
				int count;
				int j;
				String key;
				String value;
				// Deletes take the old key names and values, while inserts and updates take the
				// column names and values. The kind from fetchChangeKind applies to every item.
				if (this.kind != 2) {
					count = item.getAttrCount("change_columnnames");
					if (count != item.getAttrCount("change_columnvalues")) {
						throw new Exception(
								"Failed to parse wal2json result, data" + this.source);
					}

					// Pairs names and values by index: names [id, name] with values [7, x] give
					// id=7 and name=x. A later item with the same name replaces the earlier value.
					for (j = 0; j < count; ++j) {
						key = item.getAttr("change_columnnames", j);
						value = item.getAttr("change_columnvalues", j);
						// Hashtable rejects null values, so columns with a null value are left out
						// of data.
						if (value != null) {
							data.put(key, value);
						}
					}
				} else {
					count = item.getAttrCount("change_oldkeys_keynames");
					if (count != item.getAttrCount("change_oldkeys_keyvalues")) {
						throw new Exception(
								"Failed to parse wal2json result, data"
										+ this.source);
					}

					for (j = 0; j < count; ++j) {
						key = item.getAttr("change_oldkeys_keynames", j);
						value = item.getAttr("change_oldkeys_keyvalues", j);
						if (value != null) {
							data.put(key, value);
						}
					}
				}
			}
		}

	}
}
