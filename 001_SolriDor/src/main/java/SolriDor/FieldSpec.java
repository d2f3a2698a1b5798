/*
 * Holds an optional name, nullable flag, pattern and SchemaInfo, with getters that pass through to
 * the SchemaInfo or return a fixed fallback when there is none. clone and withName build a new
 * instance and copy a cloned SchemaInfo into it through copyFrom. Three shared static instances
 * wrap the default, hex and short formats.
 */
package SolriDor;

import java.util.Locale;

/**
 * Thin wrapper for SchemaInfo.  Stores the field name and allows to get/set
 */

public final class FieldSpec extends BaseValue {

    /**
     * The only field setConfig can change; null means no config, and getConfig then substitutes
     * the default format.
     */
    private SchemaInfo config;
    private final String name;
    private final boolean nullable;
    private final String pattern;

    // Store a reusable non-nullable field
    private static final FieldSpec DEFAULT_FORMAT = new FieldSpec(SchemaInfo.defaultFormat());
    /**
     * These shared instances are returned as the same object on every call, so a setConfig on one
     * is seen by all callers.
     */
    private static final FieldSpec HEX_FORMAT = new FieldSpec(SchemaInfo.hexFormat());
    private static final FieldSpec SHORT_FORMAT = new FieldSpec(SchemaInfo.shortFormat());

    /**
     * The name goes into the SchemaInfo only; this instance's own name stays null, so hasName is
     * false.
     */
    public FieldSpec(final ValueType type, final String name) {
        this(null, new SchemaInfo(type, name));
    }

    public FieldSpec(final ValueType type, final String name, final Locale locale) {
        this(null, new SchemaInfo(type, name, locale));
    }

    public FieldSpec(final String name) {
        this(name, (SchemaInfo) null);
    }

    public FieldSpec(final SchemaInfo config) {
        this(null, config);
    }

    public FieldSpec(final String name, final SchemaInfo config) {
        this(name, false, config);
    }

    public FieldSpec(final String name, final boolean nullable, final SchemaInfo config) {
        this(name, nullable, config, null);
    }

    public FieldSpec(final String name, final boolean nullable, final SchemaInfo config, final String pattern) {
        this.config = config;
        this.name = name;
        this.nullable = nullable;
        this.pattern = pattern;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    @Override
    public SchemaInfo getConfig() {
        // Never returns null, so use hasConfig to tell whether a config was actually set.
        if (config == null) {
            return SchemaInfo.defaultFormat();
        }
        return config;
    }

    @Override
    public boolean hasConfig() {
        return this.config != null;
    }

    public boolean hasName() {
        // False for both a null and an empty name.
        return this.name != null && !this.name.equals("");
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        if (this.config != null) {
            return this.config.getValue();
        }
        return null;
    }

    public String getText() {
        if (this.config != null) {
            return this.config.getText((String) null);
        }
        return null;
    }

    public int getSize() {
        if (this.config != null) {
            return this.config.getSize();
        }
        // Gives -99 when no config is set.
        return -99;
    }

    public String render(final Record first) {
        // An empty template becomes "?"; the name minus its first character is the single
        // argument, so name "@id" passes "id", and a null or empty name passes "".
        String value = StringUtils.defaultIfEmpty(first.getTemplate(), "?");
        String scope = "";
        if (this.name != null && this.name.length() > 0) {
            scope = this.name.substring(1);
        }
        return StringUtils.format(value, new String[]{scope});
    }

    public void setConfig(final SchemaInfo config) {
        this.config = config;
    }

    @Override
    public Object clone() {
        // copyFrom carries over only the config, so the copy keeps the name but takes nullable
        // false and a null pattern from the constructor.
        final FieldSpec c = new FieldSpec(this.name, null);
        c.copyFrom(this);
        return c;
    }

    public FieldSpec withName(final String name) {
        // Same as clone but with the given name; nullable and pattern are not carried over either.
        final FieldSpec newNode = new FieldSpec(name, null);
        newNode.copyFrom(this);
        return newNode;
    }

    @Override
    protected void copyFrom(final BaseValue node) {
        final FieldSpec field = (FieldSpec) node;
        // The config is cloned so that changing the copy's config leaves the source's untouched.
        this.config = (field.config == null) ? null : (SchemaInfo) field.config.clone();
    }

    public static FieldSpec getDefaultFormat() {
        return DEFAULT_FORMAT;
    }

    public static FieldSpec getHexFormat() {
        return HEX_FORMAT;
    }

    public static FieldSpec getShortFormat() {
        return SHORT_FORMAT;
    }

    public String getPattern() {
        return this.pattern;
    }
}
