package SolriDor;

import java.util.Arrays;

/**
 * The connection property catalogue of RestDriverSettings, read from the flat array as records of
 * 18 fields each.
 */
public class ConnectionPropertyInfo {
  public final PropertySetting[] settings;

  public ConnectionPropertyInfo(String[] flatRecords) {
    settings = new PropertySetting[flatRecords.length / 18];
    for (int i = 0; i < settings.length; i++) {
      settings[i] = new PropertySetting(Arrays.copyOfRange(flatRecords, i * 18, i * 18 + 18));
    }
  }
}
