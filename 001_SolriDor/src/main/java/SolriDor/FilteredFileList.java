/*
 * Holds file entries that pass name and date rules when filtering is enabled. Every add goes
 * through addFiltered, which rejects a file matching the excluded rules or not matching the
 * required rules. Directories, and all entries while filtering is off, are added without checks.
 * matchesRules serves both rule lists, and only its required flag changes how date and name
 * results combine.
 */
package SolriDor;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class FilteredFileList extends ArrayList {
  private final ArrayList<FilterRule> requiredRules;
  private final ArrayList<FilterRule> excludedRules;
  private final boolean filterEnabled;

  public FilteredFileList(ArrayList<FilterRule> positiveRules, ArrayList<FilterRule>negativeRules, boolean enabled) {
    requiredRules = positiveRules;
    excludedRules = negativeRules;
    filterEnabled = enabled;
  }

  public boolean addFiltered(FileEntry entry) {
    // Excluded rules are checked first, so a file matching both lists is rejected.
    if (filterEnabled && entry.isFile()) {
      // check excluded rules
      if (matchesRules(entry, excludedRules, false)) {
        return false;
      }

      // check required rules
      if (!matchesRules(entry, requiredRules, true)) {
        return false;
      }
    }

    return super.add(entry);
  }
  
  /**
   * Rejected entries are skipped silently; the result is true regardless.
   */
  public boolean addAllFiltered(ArrayList<FileEntry> entryList) {
    if (entryList.size() > 0) {
      for (FileEntry entry : entryList) {
        addFiltered(entry);
      }
    }
    
    return true;
  }

  /**
   * Name rules are ORed into fieldOK and date rules ANDed into theRulesAreOK; a null or empty list
   * returns false.
   */
  private boolean matchesRules(FileEntry entry, ArrayList<FilterRule> rules, boolean required) {

    if (rules == null || rules.size() == 0)
      return false;

    boolean fieldOK = false;
    boolean atLeastOneDateRuleFOUND = false;
    //assume all rules are true
    boolean theRulesAreOK = true;
    boolean isDateRule = false;

    for (FilterRule rule : rules) {
      // check if this is a date rule
      isDateRule = rule.isDate;
      if (isDateRule) {
        atLeastOneDateRuleFOUND = true;
        DateTimeValue dateValue = null;
        // A date rule is skipped when its field is neither CreatedDate nor ModifiedDate or the
        // entry's time is -1.
        if (rule.field.startsWith("CreatedDate") && entry.getCreatedTime() != -1) {
          dateValue = DateTimeValue.fromMillis(entry.getCreatedTime(), true); // UTC
        } else if (rule.field.startsWith("ModifiedDate") && entry.getModifiedTime() != -1) {
          dateValue = DateTimeValue.fromMillis(entry.getModifiedTime(), true); // UTC
        }
        if (dateValue != null) {
          ComparisonOperator condition = rule.operator;
          DateTimeValue ruleValue = (DateTimeValue) rule.value;
          if (condition == ComparisonOperator.BIGGER_EQUAL)
            theRulesAreOK = theRulesAreOK & (dateValue.compareTo(ruleValue) >= 0);
          else if (condition == ComparisonOperator.BIGGER)
            theRulesAreOK = theRulesAreOK & (dateValue.compareTo(ruleValue) > 0);
          else if (condition == ComparisonOperator.SMALLER)
            theRulesAreOK = theRulesAreOK & (dateValue.compareTo(ruleValue) < 0);
          else if (condition == ComparisonOperator.SMALLER_EQUAL)
            theRulesAreOK = theRulesAreOK & (dateValue.compareTo(ruleValue) <= 0);
        }
      } else {
        // check the non-date rule
        String fieldValue = (String) rule.value;
        // NOEXT matches names without an extension
        if (StringUtils.equalsIgnoreCase(fieldValue, "NOEXT")) {
          fieldOK |= (entry.getName().indexOf('.') == -1);
        }
        if (StringUtils.matchesWildcard(fieldValue, entry.getName())) {
          fieldOK = true;
        } else {
          // A bare value becomes an extension pattern: txt and .txt both become *.txt, while a
          // value starting with * is left as is.
          String searchString = fieldValue;
          if (searchString != null && searchString.length() > 0) {
            char firstChar = searchString.charAt(0);
            if (firstChar == '.') {
              searchString = "*" + searchString;
            } else if (firstChar != '*') {
              searchString = "*." + searchString;
            }
          }

          // match the value as an extension pattern
          if (StringUtils.matchesWildcard(searchString, entry.getName()) ) {
            fieldOK = true;
          }
        }
      }
    }
    // now decide what to return
    if (atLeastOneDateRuleFOUND) {
      if (required)
        return fieldOK && theRulesAreOK;
      else
        return fieldOK || theRulesAreOK;
    }
    return fieldOK;
  }

  @Override
  public boolean add(Object e) {
    return addFiltered((FileEntry) e);
  }
}
