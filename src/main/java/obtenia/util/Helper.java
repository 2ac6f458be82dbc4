/*
 * Holds one shared instance per process: the configuration given to instance(), the current user,
 * the message sender and receiver, and the services the run methods start from registry settings.
 * instance() must come before any run method or registry lookup, since they all read obteniaCfg.
 * runMulticastIfConfigured chooses the sender that other code then uses, and shutdown_obtenia
 * stops what the run methods started.
 */
package obtenia.util;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

import obtenia.biz.Snapshot_helper;
import obtenia.biz.Snapshot_thread;
import obtenia.dao.DbUtils;
import obtenia.dao.UserBean;
import obtenia.msg.LocalReceiver;
import obtenia.msg.LocalSender;
import obtenia.msg.MulticastReceiver;
import obtenia.msg.MulticastSender;
import obtenia.msg.PollingTimer;
import obtenia.msg.Pong;
import obtenia.msg.Sender;
import obtenia.msg.Srvstart;
import obtenia.wui.JabaWebApp;
import obtenia.wui.ObteniaWebApp;
import obtenia.wui.SelfWebApp;

/**
 * Singleton dell'istanza: configurazione, utente corrente, messaggi tra postazioni e avvio dei
 * servizi (database, multicast, web console, self, snapshot) secondo il registry.
 */
public final class Helper {
	private static Logger log = Logger.getLogger(Helper.class.getName());

	private static Helper thesingleton = null;

	/**
	 * Synchronized, so two threads calling at once still get the same lazily created instance.
	 */
	public static synchronized Helper singleton() {
		if (thesingleton == null)
			thesingleton = new Helper();
		return thesingleton;
	}

	/**
	 * Null until instance() is called; methods that read it throw NullPointerException before
	 * then.
	 */
	public ObteniaCfg obteniaCfg = null;
	public UserBean currentUserBean = null;
	public LocalReceiver receiver = new LocalReceiver();
	/**
	 * Starts as a LocalSender; runMulticastIfConfigured replaces it, so a reference taken earlier
	 * keeps the local sender.
	 */
	public Sender sender = new LocalSender();
	public final Code32 code32 = new Code32();

	private org.hsqldb.server.Server dbServer = null;
	private MulticastReceiver multicastReceiver = null;
	private Snapshot_thread snapshotThread = null;

	private Helper() {
	}

	public void instance(ObteniaCfg cfg) {
		obteniaCfg = cfg;
	}

	public UserBean getCurrentUserBean() {
		return currentUserBean;
	}

	public void setCurrentUserBean(UserBean userBean) {
		currentUserBean = userBean;
	}

	// --------------------------------------------------------------------
	// avvio servizi
	// --------------------------------------------------------------------

	/** il server avvia HSQLDB sulla cartella dati, poi crea il database se manca */
	public void runDbIfConfigured() throws Exception {
		// Only the server hosts HSQLDB; other instances run just the database check at the end.
		if (obteniaCfg.isServer()) {
			File dbDir = new File(obteniaCfg.data_dir, "db");
			dbDir.mkdirs();
			dbServer = new org.hsqldb.server.Server();
			dbServer.setLogWriter(null);
			dbServer.setSilent(true);
			dbServer.setDatabaseName(0, "obtenia-db");
			dbServer.setDatabasePath(0, "file:" + new File(dbDir, "obtenia-db").getPath());
			dbServer.setPort(obteniaCfg.db_port);
			// Keeps stopping the HSQLDB server from ending the whole JVM.
			dbServer.setNoSystemExit(true);
			dbServer.start();
			// A server that fails to come online is only logged, and the database check below
			// still runs.
			if (dbServer.getState() != org.hsqldb.server.ServerConstants.SERVER_STATE_ONLINE)
				log.warning("db server state " + dbServer.getStateDescriptor());
		}
		DbUtils.checkDbAndCreate();
	}

	/** true quando i messaggi passano dal multicast di rete */
	public boolean isMulticast() {
		return multicastReceiver != null;
	}

	public void runMulticastIfConfigured() throws Exception {
		// Defaults to on: a missing or empty multicast.enable value counts as true.
		if (obteniaCfg.isRegProperty("multicast.enable", true)) {
			String group = obteniaCfg.getRegProperty("multicast.group", "230.0.0.173");
			String bindaddr = obteniaCfg.getRegProperty("multicast.bindaddr", "");
			// An empty bind address is passed on as null to both receiver and sender.
			if (bindaddr.equals(""))
				bindaddr = null;
			int port = obteniaCfg.intRegProperty("multicast.port", 8173);
			int ttl = obteniaCfg.intRegProperty("multicast.ttl", 3);
			multicastReceiver = new MulticastReceiver(group, bindaddr, port);
			sender = new MulticastSender(group, bindaddr, port, ttl);
		} else {
			sender = new LocalSender();
		}
		new Pong();
		new Srvstart();
		if (obteniaCfg.isRegProperty("multicast.polling.enable"))
			PollingTimer.startThread();
		// Only the server announces srvstart, and it does so after the sender above is chosen, so
		// the message goes by multicast when that is enabled.
		if (obteniaCfg.isServer())
			sender.sendMessage(Sender.TYPE_SYS, "srvstart");
	}

	public void runHttpServerIfConfigured() throws Exception {
		if (obteniaCfg.isRegProperty("httpd.enable", true))
			JabaWebApp.startWebApp(obteniaCfg.intRegProperty("httpd.port", 8073), new ObteniaWebApp());
	}

	public void runHttpdSelfIfConfigured() throws Exception {
		if (obteniaCfg.isRegProperty("self.enable", true))
			JabaWebApp.startWebApp(obteniaCfg.intRegProperty("self.port", 8090), new SelfWebApp());
	}

	public void runSnapshotIfConfigured() throws Exception {
		if (obteniaCfg.isRegProperty("snapshot.enable", true)) {
			snapshotThread = new Snapshot_thread(obteniaCfg.intRegProperty("snapshot.sleep_minutes", 60));
			// Daemon, so a sleeping snapshot thread does not keep the JVM running at exit.
			snapshotThread.setDaemon(true);
			snapshotThread.start();
		}
	}

	public void makeSnapshot() throws Exception {
		Snapshot_helper.copia_directory_db();
	}

	/** chiude il database e ferma i servizi, prima dell'uscita */
	public void shutdown_obtenia() throws Exception {
		log.info("shutdown_obtenia");
		// Order: snapshots first, then polling, then DbUtils, and the HSQLDB server last.
		if (snapshotThread != null)
			snapshotThread.wakeup_and_stop();
		PollingTimer.stopThread(true);
		DbUtils.shutdown(false);
		if (dbServer != null)
			dbServer.stop();
	}

	/** indirizzo della web console di questa istanza */
	public String getBasicHttpdUrl() throws Exception {
		return "http://" + obteniaCfg.db_server + ":" + obteniaCfg.intRegProperty("httpd.port", 8073);
	}

	// --------------------------------------------------------------------
	// date
	// --------------------------------------------------------------------

	/** "2024-05-31" */
	public Calendar parse_isodate_to_calendar(String s) throws Exception {
		return parse(new SimpleDateFormat("yyyy-MM-dd"), s);
	}

	/** "31/05/2024", come si scrive nei campi data */
	public Calendar parse_str_to_calendar(String s) throws Exception {
		return parse(new SimpleDateFormat("dd/MM/yyyy"), s);
	}

	private static Calendar parse(SimpleDateFormat sdf, String s) throws Exception {
		// Non-lenient, so "31/02/2024" throws instead of rolling into March; text after a valid
		// date is still accepted, because DateFormat.parse reads only from the start of the
		// string.
		sdf.setLenient(false);
		Calendar c = Calendar.getInstance();
		c.setTime(sdf.parse(s.trim()));
		return c;
	}

	/** codici brevi e casuali (sms, password dei giocatori) in base 32 */
	public static final class Code32 {
		/**
		 * 32 symbols, with I, O, 0 and 1 left out, so each of the 5 characters carries 5 bits, 25
		 * bits per code.
		 */
		private static final String DIGITS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		private final SecureRandom random = new SecureRandom();

		/**
		 * Synchronized so threads share the one SecureRandom; codes are random, not checked for
		 * uniqueness, so two calls can give the same code.
		 */
		public synchronized String generate() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 5; i++)
				sb.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
			return sb.toString();
		}
	}
}
