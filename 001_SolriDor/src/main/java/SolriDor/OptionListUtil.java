/*
 * Merges, reads and lists "name=value" option strings, matching names without regard to case. An
 * option with no "=" counts as a name with an empty value.
 */
package SolriDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/** Helpers for option lists of "name=value" strings; names compare without case. */
class OptionListUtil {

   /** A new list: each option named in overrides takes the override's value; new names follow at the end. */
   static List<String> merge(List<String> options, Hashtable overrides) {
      List<String> merged = new ArrayList<String>();
      Hashtable rest = new Hashtable();
      for (Enumeration e = overrides.keys(); e.hasMoreElements(); ) {
         Object key = e.nextElement();
         // Keys are lowercased for matching, while the stored string keeps the override key's own
         // spelling.
         rest.put(key.toString().toLowerCase(), key.toString() + "=" + overrides.get(key));
      }
      for (String option : options) {
         // remove takes each matched override out of rest, so whatever is left afterwards is a new
         // name. For example, options ["Port=1","Host=a"] with overrides {port=2, user=x} give
         // ["port=2","Host=a","user=x"].
         Object override = rest.remove(nameOf(option).toLowerCase());
         merged.add(override != null ? (String) override : option);
      }
      // New names come in Hashtable order, not in the order they were added.
      for (Object option : rest.values()) {
         merged.add((String) option);
      }
      return merged;
   }

   static String getValue(List<String> options, String name) {
      for (String option : options) {
         // The first matching option wins. A name that is present without "=" gives "", and a name
         // that is absent gives null.
         if (nameOf(option).equalsIgnoreCase(name)) {
            int eq = option.indexOf('=');
            return eq < 0 ? "" : option.substring(eq + 1);
         }
      }
      return null;
   }

   static String[] getNames(List<String> options) {
      String[] names = new String[options.size()];
      for (int i = 0; i < names.length; i++) {
         names[i] = nameOf(options.get(i));
      }
      return names;
   }

   private static String nameOf(String option) {
      int eq = option.indexOf('=');
      return eq < 0 ? option : option.substring(0, eq);
   }
}
