package SolriDor;

import java.util.ArrayList;

/** The records parsed from one document, "name=value" each. */
class RecordList extends ArrayList<String> {
}
