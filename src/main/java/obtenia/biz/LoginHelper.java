package obtenia.biz;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import obtenia.util.WGet;

/**
 * Login di una postazione client: chiede al server (web console) i parametri del database.
 */
public final class LoginHelper {

	/** host:porta del server; restituisce le chiavi wcfg.* come testo */
	public static Map<String, String> wget_sys_login(String client_of, String user, String password) throws Exception {
		String url = "http://" + client_of + "/sys/login_json";
		String body = WGet.wget_post_data(false, url, null, null, WGet.WGET_TIMEOUT_MSEC, user, password);
		// un errore (es. password non valida) arriva come testo e non come json
		if (!body.startsWith("{"))
			throw new Exception(body);
		JSONObject json = new JSONObject(body);
		Map<String, String> ret = new HashMap<String, String>();
		for (String k : json.keySet())
			ret.put(k, json.get(k).toString());
		return ret;
	}
}
