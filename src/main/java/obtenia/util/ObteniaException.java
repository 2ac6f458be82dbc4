package obtenia.util;

/**
 * Errore con un codice numerico: 100 giacenza, 120 avvio database, 200 dati inseriti.
 */
public class ObteniaException extends Exception {
	private static final long serialVersionUID = 1L;

	public ObteniaException(int code, String msg) {
		super(msg);
	}
}
