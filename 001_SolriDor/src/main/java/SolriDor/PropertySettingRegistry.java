package SolriDor;

/** Looks up a connection property record by its name, ignoring case. */
class PropertySettingRegistry {

  static PropertySetting find(String name) {
    for (PropertySetting setting : RestDriverSettings.getConnectionProperties().settings) {
      if (setting.fields[10].equalsIgnoreCase(name)) return setting;
    }
    return null;
  }
}
