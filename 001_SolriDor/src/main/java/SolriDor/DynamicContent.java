package SolriDor;

import belvomex.RSBException;

/**
 * Template text with expressions: "[name]" is the value of the item's attribute name ("" when it
 * has none); "\[" is a literal "[".
 */
public class DynamicContent {
    private final String text;
    private final TagModel model;

    public DynamicContent(String text, TagModel model, boolean strict) {
        this.text = text;
        this.model = model;
    }

    /** Whether the text holds an expression. */
    public boolean isDynamic() {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\')
                i++;
            else if (text.charAt(i) == '[')
                return true;
        }
        return false;
    }

    /** The text with each expression replaced; a context is needed only when there is one. */
    public String evaluate(RenderContext context) throws RSBException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == '[') {
                out.append('[');
                i++;
            } else if (c == '[') {
                int end = text.indexOf(']', i);
                if (end < 0)
                    throw new CompileException("print", "Missing ] in the expression at " + i + ".", model);
                if (context == null)
                    throw new CompileException("print", "No context to evaluate [" + text.substring(i + 1, end) + "].", model);
                String value = context.item.getAttr(text.substring(i + 1, end).trim());
                out.append(value == null ? "" : value);
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
