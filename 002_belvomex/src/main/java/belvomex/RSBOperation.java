package belvomex;

/** An operation the host engine runs with a context. */
public interface RSBOperation {
    void exec(RSBContext context) throws RSBException;
    String info();
}
