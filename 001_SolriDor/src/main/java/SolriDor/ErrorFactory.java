package SolriDor;

import belvomex.RSBException;

/** Builds the RSBException that a caller throws. */
public class ErrorFactory {

    public static RSBException create(String code, String template, Object... args) {
        return new RSBException(code, StringUtils.format(template, args));
    }

    /** The fixed message text as the product's message table gives it; the text itself when none. */
    public static String translate(String text) {
        return ResourceMessages.INSTANCE.translate(Localization.DEFAULT_CATEGORY, text);
    }

    public static String translateFormat(String template, Object[] args) {
        return StringUtils.format(translate(template), args);
    }
}
