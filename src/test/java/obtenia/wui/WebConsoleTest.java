/*
 * Starts the database and web console once for the class, then reads pages over HTTP on localhost
 * through WGet with an optional user and password. Tests rely on Helper's current user: setting it
 * to an admin logon lets requests without credentials through, and clearing it makes the
 * credentials sent decide. Sales go through TicketOne the way the cash desk makes them, then
 * reports and ticket lists must show them.
 */
package obtenia.wui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obtenia.biz.AuthAndAcl;
import obtenia.biz.LoginHelper;
import obtenia.biz.TicketOne;
import obtenia.dao.ArticleBean;
import obtenia.dao.DbUtils;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.gui.MessagesPanel;
import obtenia.util.Helper;
import obtenia.util.ObteniaCfg;
import obtenia.util.WGet;

/**
 * La web console del server, avviata come fa il programma e letta in loopback con WGet.
 */
public class WebConsoleTest {
	private static final int DBPORT = 19321;
	/**
	 * The port also appears as localhost:8073 in the client logon test.
	 */
	private static final String URL = "http://localhost:8073";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		Helper.singleton().instance(new ObteniaCfg(true, tmp.newFolder().getPath(), null, DBPORT, null, false));
		Helper.singleton().runDbIfConfigured();
		Helper.singleton().runHttpServerIfConfigured();
	}

	private static String get(String path, String user, String password) throws Exception {
		// Sends no form data and uses WGet's default timeout.
		return WGet.wget_post_data(false, URL + path, null, null, WGet.WGET_TIMEOUT_MSEC, user, password);
	}

	private static void assert401(String path, String user, String password) throws Exception {
		try {
			get(path, user, password);
			fail(path + " answered without a valid user");
		} catch (Exception ex) {
			// WGet reports a rejected request by throwing with the HTTP status at the start of its
			// message.
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("HTTP 401"));
		}
	}

	@Test
	public void consoleIndexNeedsAValidUser() throws Exception {
		// With no user logged in at this station, only the credentials sent are checked. Here
		// admin with an empty password is accepted.
		Helper.singleton().setCurrentUserBean(null);
		assertTrue(get("/", "admin", "").contains("<h1>ObteNia webconsole</h1>"));
		assert401("/", null, null);
		assert401("/", "admin", "sbagliata");
		assert401("/", "nessuno", "");
	}

	@Test
	public void pagesOpenedByTheWindowsRender() throws Exception {
		// il JEditorPane non manda credenziali: vale l'utente collegato a questa postazione
		Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
		String panel = get("/wcpanel.jssp", null, null);
		assertTrue(panel, panel.contains("href=\"/menu/\"") && panel.contains("href=\"/api/cashing.jssp\""));
		assertTrue(get("/api/cashing.jssp", null, null).contains("<h2>Elenco ticket</h2>"));
		// /menu/ rimanda a menu.jssp con gli articoli del database
		String menu = get("/menu/", "admin", "");
		assertTrue(menu, menu.contains("Patatine") && menu.contains("3.00"));
		assertTrue(get("/giornale/", "admin", "").contains("Totale (movimenti 0)"));
		assertTrue(get("/reports/", "admin", "").contains("href=\"soldout.jssp\""));
	}

	/**
	 * come MainFrame.printTicket: carrello, salva e stampa, carrello vuoto;
	 * senza stampanti il ticket e' gia' salvato quando la stampa fallisce
	 */
	private static void sell(int qt, int art) throws Exception {
		TicketOne one = TicketOne.singleton();
		one.addItem2(qt, art, true, false);
		try {
			// Without printers the ticket is saved before printing fails. Only the no-printer
			// message is tolerated, so any other failure still fails the test.
			one.saveAndPrintThis(1, null);
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Non trovo nessuna stampante"));
		}
		// Empties the cart so the next sale starts from nothing.
		one.reset();
	}

	@Test
	public void soldTicketShowsInReportsAndTicketList() throws Exception {
		Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
		int birra = -1;
		// Birra's key is looked up by description, and stays -1 if no article has that name.
		for (ArticleBean a : VmHelper.getArticleBeanList())
			if (a.getShort_Desc().equals("Birra"))
				birra = a.getArt_key();
		sell(2, birra);

		String soldout = get("/reports/soldout.jssp", "admin", "");
		assertTrue(soldout, soldout.contains("Birra"));
		// One receipt with two beers, totalling 6.00.
		assertTrue(soldout, soldout.contains("Totale (scontrini 1)</th><th align=\"right\">2</th>"));
		assertTrue(soldout, soldout.contains("6.00"));
		String png = get("/reports/soldout.png", "admin", "");
		// A PNG file begins with one byte and then the letters PNG, hence characters 1 to 3.
		assertEquals("PNG", png.substring(1, 4));
		String tickets = get("/api/cashing.jssp", "admin", "");
		assertTrue(tickets, tickets.contains("6.00") && tickets.contains("Ticket: 1"));
	}

	private static Date at(int y, int m, int d, int h) {
		Calendar c = Calendar.getInstance();
		// clear zeroes minutes, seconds and milliseconds, so Date equality below is exact.
		c.clear();
		c.set(y, m, d, h, 0);
		return c.getTime();
	}

	/** con la mezzanotte alle 4, lunedi' 1 settembre alle 2 e' ancora domenica 31 agosto */
	@Test
	public void monthlyAndWeeklyBucketsFollowTheVirtualMidnight() throws Exception {
		Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
		RegistryBean midnight = Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.midnight");
		midnight.setRegValue("4");
		RegistryFactory.writeRegistry(midnight);
		sell(1, VmHelper.getArticleBeanList().get(0).getArt_key());
		Connection con = DbUtils.getConnection();
		int key = DbUtils.genericSelectFirstInt(con, "select max(ticket_key) from ticket", -1);
		PreparedStatement ps = con.prepareStatement("update ticket set ticket_cepoch=? where ticket_key=?");
		// Moves the ticket to 02:00 on Monday 1 September, stored in epoch seconds, which is
		// before the 04:00 day change.
		ps.setLong(1, at(2025, Calendar.SEPTEMBER, 1, 2).getTime() / 1000);
		ps.setInt(2, key);
		ps.executeUpdate();
		try {
			// 720 hours gives monthly buckets and 168 gives weekly ones. The ticket counts as
			// Sunday 31 August, so the first bucket must start on 1 August and on Monday 25 August
			// respectively, both at 04:00.
			for (String[] f : new String[][] {{"720", "1"}, {"168", "25"}}) {
				HashMap ctx = new HashMap();
				Map<String, String> params = new HashMap<String, String>();
				params.put("hhfrequency", f[0]);
				new Soldout().compose_soldout(ctx, params);
				// The first entry of timeList is the earliest bucket.
				Date start = (Date) ((Map) ((ArrayList) ctx.get("timeList")).get(0)).get("startDate");
				assertEquals(at(2025, Calendar.AUGUST, Integer.parseInt(f[1]), 4), start);
			}
		} finally {
			// Deletes the ticket's items before the ticket itself, closing the previous statement
			// before each reuse. The midnight setting is then emptied again so other tests see the
			// default.
			for (String del : new String[] {"delete from ticketitem where item_ticket=?", "delete from ticket where ticket_key=?"}) {
				ps.close();
				ps = con.prepareStatement(del);
				ps.setInt(1, key);
				ps.executeUpdate();
			}
			DbUtils.closeConnection(null, ps, con);
			midnight.setRegValue("");
			RegistryFactory.writeRegistry(midnight);
		}
	}

	@Test
	public void clientLogonGivesTheDbPortAndRegMakesNoKey() throws Exception {
		Map<String, String> wcfg = LoginHelper.wget_sys_login("localhost:8073", "admin", "");
		// A successful logon returns the client configuration, including the database server and
		// port.
		assertEquals("" + DBPORT, wcfg.get("wcfg.db_port"));
		assertEquals("localhost", wcfg.get("wcfg.db_server"));
		try {
			LoginHelper.wget_sys_login("localhost:8073", "admin", "sbagliata");
			fail("logon with a wrong password");
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("Password non valida"));
		}

		Map<String, String> reg = new HashMap<String, String>();
		reg.put("capability", "1");
		reg.put("secret", "s");
		reg.put("name", "Pro Loco");
		String body = WGet.wget_post_data(false, URL + "/sys/reg", reg, null, WGet.WGET_TIMEOUT_MSEC, null, null);
		// The registration answer must contain no bracket character.
		assertFalse(body, body.contains("["));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void smsWallShowsWallMessagesNewestFirstWithoutLogin() throws Exception {
		Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
		RegistryBean black = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.cupido.words.black");
		black.setRegValue("cavolo");
		RegistryFactory.writeRegistry(black);
		// il bottone Wall della scheda messaggi
		MessagesPanel mp = MessagesPanel.theMessagesPanel();
		JTextField send = (JTextField) field(mp, "jTextSend");
		// The empty text is sent too, as the oldest message.
		for (String txt : new String[] {"ciao :-) <b>", "che cavolo!", ""}) {
			send.setText(txt);
			((JButton) field(mp, "jButtonSendToWall")).doClick();
		}
		// Returns null while the folder holds no banner, and the call creates the folder so the
		// file below can be written.
		assertEquals(null, VmHelper.nextImageBanner("/public_html/sms")); // crea la cartella vuota
		new File(Helper.singleton().obteniaCfg.data_dir + "/public_html/sms/banner.png").createNewFile();

		// Cleared so the wall page must be served without any login.
		Helper.singleton().setCurrentUserBean(null);
		String wall = get("/sms/", null, null);
		int censored = wall.indexOf("<img src=\"/sms/icons/censored.gif\""),
				smile = wall.indexOf("ciao <img src=\"/sms/icons/smile.gif\" alt=\":-)\" /> &lt;b&gt;");
		// Newest first: the censored message comes before the older smiley one. The blacklisted
		// word must not appear anywhere in the page.
		assertTrue(wall, censored > 0 && smile > censored && !wall.contains("cavolo"));
		// The empty message is an empty list item shown above the other two.
		assertTrue(wall, wall.contains("<li></li>") && wall.indexOf("<li></li>") < censored);
		assertTrue(wall, wall.contains("<img src=\"/public_html/sms/banner.png\""));
		// A GIF file begins with the letters GIF.
		assertEquals("GIF", get("/sms/icons/smile.gif", null, null).substring(0, 3));
	}
}
