package SolriDor;

/**
 * One connection property record: its 18 fields in the order of the catalogue (field 11, index
 * 10, is the property name).
 */
public class PropertySetting {
  public final String[] fields;

  PropertySetting(String[] fields) {
    this.fields = fields;
  }
}
