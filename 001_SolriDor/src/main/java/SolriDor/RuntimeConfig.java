package SolriDor;

import java.util.Hashtable;

/** The driver's process-wide settings: "Name=value" sets one, "Name" alone returns its value. */
class RuntimeConfig {
  static Hashtable<String, String> settings = new Hashtable<String, String>();

  String config(String nameValue) {
    int eq = nameValue.indexOf('=');
    if (eq < 0) return settings.get(nameValue.toLowerCase());
    settings.put(nameValue.substring(0, eq).toLowerCase(), nameValue.substring(eq + 1));
    return "";
  }
}
