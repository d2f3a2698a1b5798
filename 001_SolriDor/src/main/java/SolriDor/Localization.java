package SolriDor;

import belvomex.RSBException;

/** Formats a translated message template and builds the exception that carries it. */
public class Localization
{
	public static final String DEFAULT_CATEGORY = "errors";

	public static String format(MessageTranslator translator, String msg, Object[] args)
	{
		return StringUtils.format(translator.translate(DEFAULT_CATEGORY, msg), args);
	}

	public static RSBException createException(MessageTranslator translator, String code, String msg, Object[] args)
	{
		return new RSBException(code, format(translator, msg, args));
	}
}
