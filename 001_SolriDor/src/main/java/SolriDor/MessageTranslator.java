package SolriDor;

/** Gives the text of a message in a category; an unknown message is returned as it is. */
public interface MessageTranslator
{
	String translate(String category, String message);
}
