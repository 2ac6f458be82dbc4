package obtenia.wui;

/**
 * Thrown (also from a jssp page) when the function needs a licence: the web app answers with the
 * "registra ObteNia" text.
 */
public class JabaDemoException extends Exception {
    private static final long serialVersionUID = 1L;

    public JabaDemoException() {
        super("JabaDemoException");
    }
}
