package SolriDor;

/** Answers one protocol request. */
interface Handler {
    Response handle(Request request) throws Exception;
}
