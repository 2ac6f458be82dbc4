package obtenia.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Traduzioni: i testi del codice sono in italiano; per un'altra lingua si legge, se c'e',
 * i18n/LANG.properties dal class path.
 */
public final class I18n {
	private static Logger log = Logger.getLogger(I18n.class.getName());

	public static final String OBTENIA_NOT_REGISTRED = "ObteNia non registrato";
	public static final String OBTENIA_IS_REGISTRED = "ObteNia registrato";
	public static final String PRO_NOT_REGISTRED = "Funzione disponibile solo nella versione registrata.";
	public static final String OBTENIA_WWW_VISIT = "Visita www.pos-vendor.example";
	public static final String OBTENIA_GETREG_FROM_WEB = "<html>La chiave di registrazione si richiede su www.pos-vendor.example</html>";

	private static Properties texts = new Properties();

	public static void load(String lang) throws Exception {
		Properties p = new Properties();
		InputStream is = I18n.class.getClassLoader().getResourceAsStream("i18n/" + lang + ".properties");
		if (is != null) {
			try {
				p.load(new java.io.InputStreamReader(is, StandardCharsets.UTF_8));
			} finally {
				is.close();
			}
		}
		log.fine("lang=" + lang + " texts=" + p.size());
		texts = p;
	}

	public static String s(String txt) {
		return texts.getProperty(txt, txt);
	}

	/** utf8=true: il testo contiene i byte UTF-8 letti come latin-1 (es. "\u00c3\u00a0") */
	public static String s(String txt, boolean utf8) {
		if (utf8)
			txt = new String(txt.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		return s(txt);
	}
}
