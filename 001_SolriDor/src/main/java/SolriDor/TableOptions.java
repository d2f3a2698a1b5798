/*
 * Builds a table's file-driver options in one load call, reading each option by name through get.
 * get takes the input item's non-empty value, else the settings' value, and load then applies a
 * fixed default when both are empty. The header flag stays private behind includeHeader, while
 * hasHeaderSetting records whether either source gave one.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** The file-driver options of a table: the input's value of each, else the connection's. */
public class TableOptions {
    public boolean aggregate;
    public String includeFiles;
    public String separatorReplacement;
    public boolean normalizeNames;
    public String batchNamingConvention;
    public boolean createBatchFolder;
    public boolean hideRowNumber;
    public boolean hasHeaderSetting;
    String format;
    private boolean header;

    public static TableOptions load(RSBContext ctx, RSBItem input, String table, Object tableSettings) throws RSBException {
        DataSource settings = (DataSource) tableSettings;
        TableOptions o = new TableOptions();
        o.aggregate = StringUtils.toBoolean(get(input, settings, "AggregateFiles"), false);
        o.includeFiles = StringUtils.defaultIfEmpty(get(input, settings, "IncludeFiles"), "TXT,TAB");
        o.separatorReplacement = StringUtils.defaultIfEmpty(get(input, settings, "SeparatorReplacement"), "/");
        o.normalizeNames = StringUtils.toBoolean(get(input, settings, "NormalizeNames"), false);
        o.batchNamingConvention = StringUtils.defaultIfEmpty(get(input, settings, "BatchNamingConvention"), "Timestamp_BatchNumber");
        o.createBatchFolder = StringUtils.toBoolean(get(input, settings, "CreateBatchFolder"), true);
        o.hideRowNumber = StringUtils.toBoolean(get(input, settings, "HideRowNumber"), false);
        String header = get(input, settings, "IncludeColumnHeaders");
        // Set from the raw text, so a value such as "yes" counts as given even though toBoolean
        // rejects it and header stays true.
        o.hasHeaderSetting = !StringUtils.isNullOrEmpty(header);
        o.header = StringUtils.toBoolean(header, true);
        o.format = StringUtils.defaultIfEmpty(get(input, settings, "FMT"), "CsvDelimited");
        return o;
    }

    private static String get(RSBItem input, DataSource settings, String name) throws RSBException {
        String value = input == null ? null : input.getAttr(name);
        // An empty input value also falls through to the settings; with no settings, the input's
        // null or empty value is returned as is.
        return StringUtils.isNullOrEmpty(value) && settings != null ? settings.get(name) : value;
    }

    public boolean includeHeader() {
        return header;
    }
}
