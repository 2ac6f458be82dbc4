package obtenia.util;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;
import java.util.logging.Logger;

import obtenia.dao.GenCache;
import obtenia.dao.RegistryBean;

/**
 * Configurazione dell'istanza: cartella dati, server e porta del database, e accesso alle
 * proprieta' della tabella registry (via GenCache). "$hostname" nelle chiavi diventa il nome di
 * questa postazione.
 */
public final class ObteniaCfg {
	private static Logger log = Logger.getLogger(ObteniaCfg.class.getName());

	public static final String DEFAULT_DATA_DIR = "obteniadata";
	public static final int DEFAULT_DB_PORT = 19001;

	public String data_dir;
	public String db_server;
	public Integer db_port;
	public String db_password;
	public boolean fullScreen;

	private boolean server;
	private String hostName;

	public ObteniaCfg(boolean isServer, String datadir, String dbserver, Integer dbport, String dbpassword, boolean fullScreen) throws Exception {
		this.server = isServer;
		this.data_dir = (datadir != null) ? datadir : DEFAULT_DATA_DIR;
		if (isServer)
			this.data_dir = new File(this.data_dir).getAbsolutePath();
		this.db_server = (dbserver != null) ? dbserver : "127.0.0.1";
		this.db_port = (dbport != null) ? dbport : DEFAULT_DB_PORT;
		this.db_password = (dbpassword != null) ? dbpassword : "";
		this.fullScreen = fullScreen;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			hostName = "localhost";
		}
		log.info("data_dir=" + data_dir + " db=" + db_server + ":" + db_port + " host=" + hostName);
	}

	public boolean isServer() {
		return server;
	}

	public String getHostName() {
		return hostName;
	}

	public String getPartyName() throws Exception {
		return getRegProperty("party.name", "");
	}

	// --------------------------------------------------------------------
	// registry
	// --------------------------------------------------------------------

	private String regKey(String prop) {
		return prop.replace("$hostname", hostName);
	}

	/** il valore della proprieta', null se non c'e' */
	public String getRegProperty(String prop) throws Exception {
		RegistryBean rb = GenCache.singleton().regDataByProp(regKey(prop));
		return (rb == null) ? null : rb.getRegValue();
	}

	public String getRegProperty(String prop, String def) throws Exception {
		String v = getRegProperty(prop);
		return (v == null) ? def : v;
	}

	public int intRegProperty(String prop) throws Exception {
		return intRegProperty(prop, 0);
	}

	public int intRegProperty(String prop, int def) throws Exception {
		String v = getRegProperty(prop);
		if (v == null || v.trim().equals(""))
			return def;
		return Integer.parseInt(v.trim());
	}

	/** le caselle on/off salvano "on" oppure "off" */
	public boolean isRegProperty(String prop) throws Exception {
		return isRegProperty(prop, false);
	}

	public boolean isRegProperty(String prop, boolean def) throws Exception {
		String v = getRegProperty(prop);
		if (v == null || v.equals(""))
			return def;
		return "on".equals(v);
	}

	/** la riga del registry per la proprieta', o una nuova da inserire */
	public RegistryBean getRegBeanXorNew(String prop) throws Exception {
		RegistryBean rb = GenCache.singleton().regDataByProp(regKey(prop));
		if (rb == null) {
			rb = new RegistryBean();
			rb.setRegProp(regKey(prop));
		}
		return rb;
	}

	// --------------------------------------------------------------------
	// licenza: nessuna chiave e' valida in questa versione
	// --------------------------------------------------------------------

	public boolean hasRegistrationFor(int capability) {
		return (testRegistration() & capability) != 0;
	}

	private int testRegistration() {
		try {
			return testRegistrationName(getRegProperty("reg.name"), getRegProperty("reg.key"));
		} catch (Exception e) {
			return 0;
		}
	}

	/** 0 quando la chiave e' rifiutata: qui sempre */
	public int testRegistrationName(String name, String key) {
		return 0;
	}

	/** null quando non registrato */
	public String getRegistrationName() {
		return (testRegistration() == 0) ? null : "";
	}

	public boolean isNoleggio() {
		return (testRegistration() & 0x40) != 0;
	}

	public static String computeRegistrationKey(String secret, String name, int capability, Date dataOff) throws Exception {
		throw new Exception("Generazione chiavi non disponibile");
	}

	// --------------------------------------------------------------------
	// utilita'
	// --------------------------------------------------------------------

	/** colore RGB in 6 cifre esadecimali, es. 0xff00 -> "00FF00" */
	public static String int_to_hex6(int rgb) {
		return String.format("%06X", rgb & 0xFFFFFF);
	}

	/**
	 * Comandi scritti come "0x1b 0x40" diventano i caratteri corrispondenti; un testo senza
	 * "0x" resta com'e'.
	 */
	public static String hexItIfn(String cmds) {
		if (cmds == null || cmds.indexOf("0x") == -1)
			return cmds;
		StringBuilder sb = new StringBuilder();
		for (String tok : cmds.trim().split("[\\s,;]+")) {
			if (tok.startsWith("0x"))
				sb.append((char) Integer.parseInt(tok.substring(2), 16));
			else
				sb.append(tok);
		}
		return sb.toString();
	}
}
