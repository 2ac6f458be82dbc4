package obtenia.wui;

/**
 * Thrown (also from a jssp page) when the request needs a valid user: the web app answers 401.
 */
public class JabaAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public JabaAuthException() {
        super("JabaAuthException");
    }
}
