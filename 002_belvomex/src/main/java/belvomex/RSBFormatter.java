package belvomex;

/** A formatter the host engine calls with the attribute values and the formatter's parameters. */
public interface RSBFormatter {
    String info();
    String format(String[] values, String[] params) throws RSBException;
}
