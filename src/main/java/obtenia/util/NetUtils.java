package obtenia.util;

public final class NetUtils {

	/** attr=true per i valori di attributo: anche le virgolette e gli a capo */
	public static String escapeXml(Object in, boolean attr) {
		if (in == null)
			return "";
		String s = in.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		if (attr)
			s = s.replace("\"", "&quot;").replace("'", "&#39;").replace("\n", "&#10;");
		return s;
	}

	public static String unescapeXml(String s) {
		if (s == null)
			return null;
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&#10;", "\n").replace("&amp;", "&");
	}

	/** GET dell'url, restituisce il corpo della risposta */
	public static String invokeUrl(String url) throws Exception {
		return WGet.wget_post_data(false, url, null, null, WGet.WGET_TIMEOUT_MSEC, null, null);
	}
}
