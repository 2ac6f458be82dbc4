/*
 * Sends one HTTP request and returns the response body as a UTF-8 string. wget_post_data turns the
 * data map into a form-encoded string, appends it to the URL for GET or writes it as the body for
 * POST, and adds Basic credentials and the extra headers before connecting. A status of 400 or
 * more raises an exception that carries the status, the URL and any error body.
 */
package obtenia.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Richieste HTTP semplici: parametri in POST (form) o in GET (query), intestazioni aggiuntive,
 * autenticazione Basic se c'e' l'utente.
 */
public final class WGet {
	private static Logger log = Logger.getLogger(WGet.class.getName());

	public static final int WGET_TIMEOUT_MSEC = 10000;

	public static String wget_post_data(boolean post, String url, Map<String, String> data, Map<String, String> header,
			int timeout_msec, String login, String password) throws Exception {
		StringBuilder query = new StringBuilder();
		if (data != null) {
			for (Map.Entry<String, String> e : data.entrySet()) {
				if (query.length() > 0)
					query.append('&');
				// Keys and values are encoded as UTF-8 form text, so a space becomes '+'; the
				// pairs are joined with '&'.
				query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		if (!post && query.length() > 0)
			url += (url.indexOf('?') == -1 ? "?" : "&") + query;
		log.fine((post ? "POST " : "GET ") + url);

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout_msec);
			con.setReadTimeout(timeout_msec);
			con.setRequestMethod(post ? "POST" : "GET");
			if (login != null) {
				// A null password is sent as empty, so "user" alone encodes "user:".
				String up = login + ":" + (password == null ? "" : password);
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(up.getBytes(StandardCharsets.UTF_8)));
			}
			if (header != null)
				for (Map.Entry<String, String> e : header.entrySet())
					con.setRequestProperty(e.getKey(), e.getValue());
			if (post) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = con.getOutputStream();
				os.write(query.toString().getBytes(StandardCharsets.UTF_8));
				os.close();
			}
			int rc = con.getResponseCode();
			// The error stream is used for 400 and above; it can be null, hence the check below.
			InputStream is = (rc < 400) ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (is != null) {
				is.transferTo(bos);
				is.close();
			}
			String body = bos.toString(StandardCharsets.UTF_8);
			if (rc >= 400)
				throw new Exception("HTTP " + rc + " " + url + (body.equals("") ? "" : "\n" + body));
			return body;
		} finally {
			// Runs also when the status check throws.
			con.disconnect();
		}
	}
}
