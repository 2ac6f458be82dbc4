/*
 * Exercises management features against one in-process database, started once for the class in a
 * temporary folder: price-list export and replace import, database snapshots, licence checks,
 * dialog validation, cash-journal reset, table models that grow a blank row, and area ordering.
 * Dialogs are built but never shown. Their private fields and save methods are reached by
 * reflection through field, call and refused. All tests share the database, so rows changed by one
 * test stay changed for the others.
 */
package obtenia.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obtenia.dao.AreaFactory;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.GiornaleFactory;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.gui.ChangeDbPasswordDialog;
import obtenia.gui.ChangePasswordDialog;
import obtenia.gui.CustomerListModel;
import obtenia.gui.GeografieListModel;
import obtenia.gui.SeatListModel;
import obtenia.gui.UserListModel;
import obtenia.gui.WaiterListModel;
import obtenia.gui.SettingsDialog;
import obtenia.util.Helper;
import obtenia.util.ObteniaCfg;
import obtenia.util.ObteniaException;

/**
 * Gestione dalla finestra principale: export/import, snapshot, licenza e i controlli dei dialoghi.
 * I dialoghi si costruiscono senza aprirli: serve un display (xvfb-run).
 */
public class ManagementTest {
	private static final int DBPORT = 19341;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startDb() throws Exception {
		// Points the configuration singleton at a fresh data folder and this class's port, then
		// starts the database; the DbUtils calls in the helpers rely on this having run.
		Helper.singleton().instance(new ObteniaCfg(true, tmp.newFolder().getPath(), null, DBPORT, null, false));
		Helper.singleton().runDbIfConfigured();
	}

	private static void sql(String s) throws Exception {
		// Each helper opens its own connection and closes it in finally, so a failing statement
		// does not leave a connection open.
		Connection con = DbUtils.getConnection();
		try {
			DbUtils.genericUpdate(con, s);
		} finally {
			DbUtils.closeConnection(null, null, con);
		}
	}

	private static int count(String s) throws Exception {
		Connection con = DbUtils.getConnection();
		try {
			return DbUtils.genericSelectFirstInt(con, s, -1);
		} finally {
			DbUtils.closeConnection(null, null, con);
		}
	}

	/** le colonne che il file porta; null e vuoto non si distinguono negli attributi xml */
	private static String listino() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String q : new String[] {
				"select area_key, coalesce(area_desc, ''), area_seq_type, area_weight, area_maxseq, area_bitopt, area_bgcolor from area order by area_key",
				"select art_key, art_type, art_stus, art_area, short_desc, coalesce(long_desc, ''), coalesce(acc_key, ''), art_sell_price1, art_sell_price2,"
						+ " art_sell_price3, art_cauz_price, art_iva_perce, art_avail_qt, art_weight, art_bitopt from article order by art_key"}) {
			// Columns are read as strings, so a null that is not coalesced appears as the text
			// null, and it compares equal only to another null.
			DbSelect ds = new DbSelect(q);
			try {
				while (ds.rs.next()) {
					for (int c = 1; c <= ds.rs.getMetaData().getColumnCount(); c++)
						sb.append(ds.rs.getString(c)).append(' ');
					sb.append('\n');
				}
			} finally {
				ds.close();
			}
		}
		return sb.toString();
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so a field inherited from a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** il metodo privato del dialogo, come lo chiama il suo bottone */
	private static void call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		try {
			m.invoke(o);
		} catch (InvocationTargetException ex) {
			// Unwrapping the reflection wrapper hands the caller the exception the dialog method
			// itself threw, so refused can check its type and message.
			throw (Exception) ex.getCause();
		}
	}

	private static void refused(Object o, String name, Class<?> type, String msg) throws Exception {
		try {
			call(o, name);
			fail(name + " accepted " + msg);
		} catch (Exception ex) {
			// The AssertionError from fail is an Error, not an Exception, so it passes through
			// this catch and a call that wrongly succeeds fails the test.
			assertTrue(ex.toString(), type.isInstance(ex) && ex.getMessage().contains(msg));
		}
	}

	@Test
	public void importReplaceRestoresTheExportedPriceLists() throws Exception {
		// Distinct values in price 2 and price 3 make the round trip cover those columns too.
		sql("update article set art_sell_price2=250, art_sell_price3=280 where short_desc='Birra'");
		String before = listino();
		File f = tmp.newFile("listino.obtenia.xml");
		FileImpExp.exportFile(f.getPath(), true, false, false);

		// Three kinds of change (a deleted article, a changed price and a renamed area) must all
		// be undone by the import; the assertFalse below proves they changed the text.
		sql("delete from article where short_desc='Torta'");
		sql("update article set art_sell_price2=999 where short_desc='Birra'");
		sql("update area set area_desc='BAR2' where area_desc='BAR'");
		assertFalse(before.equals(listino()));

		// The replace mode must bring back exactly the rows that were exported, compared as the
		// same text built by listino.
		FileImpExp.importFile(f.getPath(), FileImpExp.LISTINO_REPLACE, FileImpExp.TICKET_SKIP, false);
		assertEquals(before, listino());
	}

	@Test
	public void snapshotCopiesTheDbAndKeepsTheNewestThree() throws Exception {
		File data = new File(Helper.singleton().obteniaCfg.data_dir);
		// Three existing snapshot folders, each holding one script file, so one new snapshot makes
		// four and the oldest has to go.
		for (String old : new String[] {"db-20000101-000001", "db-20000101-000002", "db-20000101-000003"}) {
			new File(data, old).mkdir();
			new File(data, old + "/obtenia-db.script").createNewFile();
		}
		Helper.singleton().makeSnapshot();

		ArrayList<String> snaps = new ArrayList<String>();
		for (String n : data.list())
			if (n.startsWith("db-"))
				snaps.add(n);
		// The names sort in time order: the oldest fake folder must be gone, the second becomes
		// first, and the third entry is the new copy.
		snaps.sort(null);
		assertEquals(snaps.toString(), 3, snaps.size());
		assertEquals("db-20000101-000002", snaps.get(0));
		ArrayList<String> want = new ArrayList<String>();
		// The test expects the new snapshot to hold the live db folder's files except those ending
		// in .tmp or .lck.
		for (String n : new File(data, "db").list())
			if (!n.matches(".*\\.(tmp|lck)"))
				want.add(n);
		String[] got = new File(data, snaps.get(2)).list();
		Arrays.sort(got);
		want.sort(null);
		assertEquals(want, Arrays.asList(got));
		assertTrue(want.toString(), want.contains("obtenia-db.script"));
	}

	@Test
	public void anyLicenceKeyIsRefusedEvenWhenSaved() throws Exception {
		ObteniaCfg cfg = Helper.singleton().obteniaCfg;
		// The registration check must return 0 for this name and key before anything is saved.
		assertEquals(0, cfg.testRegistrationName("PRO LOCO", "1024-ABCDEFGH"));
		// come RegistermeDialog.registerme_save
		for (String[] kv : new String[][] {{"reg.name", "Pro Loco"}, {"reg.key", "1024-ABCDEFGH"}}) {
			// Each name and key pair is written through the same registry calls that the
			// registration dialog uses.
			RegistryBean rb = cfg.getRegBeanXorNew(kv[0]);
			rb.setRegValue(kv[1]);
			RegistryFactory.writeRegistry(rb);
		}
		// The stored name reads back, yet no capability bit among those tried is granted and no
		// registration name is reported.
		assertEquals("Pro Loco", cfg.getRegProperty("reg.name"));
		for (int cap : new int[] {1, 2, 4, 8, 0x40, 0xff})
			assertFalse("capability " + cap, cfg.hasRegistrationFor(cap));
		assertNull(cfg.getRegistrationName());
	}

	@Test
	public void passwordDialogRefusesEmptyOrDifferentPasswords() throws Exception {
		ChangePasswordDialog d = new ChangePasswordDialog(null);
		Field ub = d.getClass().getDeclaredField("userBean");
		ub.setAccessible(true);
		// The dialog's private userBean is set by reflection to the cassa user, logged on with an
		// empty password.
		ub.set(d, AuthAndAcl.userLogon("cassa", ""));
		JTextField p1 = (JTextField) field(d, "jTextPassword"), p2 = (JTextField) field(d, "jTextPassword2");
		// Both fields start empty, so the first refusal is the missing password; then nuova and
		// nuovo differ by one letter, giving the mismatch refusal.
		refused(d, "save_password", ObteniaException.class, "obbligatoria");
		p1.setText("nuova");
		p2.setText("nuovo");
		refused(d, "save_password", ObteniaException.class, "stessa password");
		p2.setText("nuova");
		call(d, "save_password");
		// Logging on with the new password throws if the save did not store it.
		AuthAndAcl.userLogon("cassa", "nuova");
	}

	/** se il controllo manca, save() cambia la password e apre il messaggio modale: il timeout lo ferma */
	@Test(timeout = 20000)
	public void dbPasswordDialogRefusesDifferentPasswords() throws Exception {
		ChangeDbPasswordDialog db = new ChangeDbPasswordDialog(null);
		((JTextField) field(db, "jTextPassword")).setText("x");
		refused(db, "save", ObteniaException.class, "non coincidono");
	}

	@Test
	public void settingsRefuseAPortOutOfRange() throws Exception {
		SettingsDialog d = new SettingsDialog(null);
		// load fills regLabels and jTextRegs in parallel; column 3 of a label row holds the
		// registry key, which is how the port field is found.
		call(d, "load");
		String[][] labels = (String[][]) field(d, "regLabels");
		JTextField port = null;
		for (int i = 0; i < labels.length; i++)
			if (labels[i][3].equals("httpd.port"))
				port = ((JTextField[]) field(d, "jTextRegs"))[i];
		// 65001 is one above the accepted 65000, so the pair checks the boundary from both sides
		// and the refused value must not reach the registry.
		port.setText("65001");
		refused(d, "save_cfg", Exception.class, "Porta fuori soglia");
		assertFalse("65001".equals(Helper.singleton().obteniaCfg.getRegProperty("httpd.port")));
		port.setText("65000");
		call(d, "save_cfg");
		assertEquals("65000", Helper.singleton().obteniaCfg.getRegProperty("httpd.port"));
	}

	@Test
	public void resetAllMovimentiEmptiesTheCashJournal() throws Exception {
		// Two journal rows with different keys; the reset must leave the table with none.
		sql("insert into giornale_cassa values (1, 0, 'cassa', 'versamento', 5000, 0)");
		sql("insert into giornale_cassa values (2, 0, 'cassa', 'prelievo', 0, 1000)");
		GiornaleFactory.resetAllMovimenti();
		assertEquals(0, count("select count(*) from giornale_cassa"));
	}

	/** la riga vuota in fondo diventa un elemento nuovo e la tabella deve saperlo per mostrarne un'altra */
	@Test
	public void typingInTheBlankRowAnnouncesTheNextBlankRow() throws Exception {
		// A one-element array lets the listener lambda count events.
		final int[] inserted = {0};
		for (AbstractTableModel m : new AbstractTableModel[] {new WaiterListModel(), new CustomerListModel(),
				new SeatListModel(), new UserListModel(), new GeografieListModel()}) {
			// Each model ends with a blank row; typing in it must add a new one, e.g. 3 rows with
			// the blank at index 2 become 4.
			int blank = m.getRowCount() - 1;
			m.addTableModelListener(e -> inserted[0] += e.getType() == TableModelEvent.INSERT ? 1 : 0);
			// la posizione della geografia e' un numero: un testo non la cambia
			m.setValueAt(m instanceof GeografieListModel ? "dieci" : "Nuovo", blank, 0);
			assertEquals(blank + 2, m.getRowCount());
			if (m instanceof GeografieListModel)
				assertNull(m.getValueAt(blank, 0));
		}
		// Five INSERT events in total across the five models.
		assertEquals(5, inserted[0]);
	}

	/** come il trascinamento di un reparto nel listino: la griglia segue l'ordine della cache articoli */
	@Test
	public void movingAnAreaFirstPutsItsArticlesFirst() throws Exception {
		ArticleCache cache = ArticleCache.singleton();
		// The area of the last article in cache order is moved to the place of the first article's
		// area.
		Integer[] keys = cache.articleKeys();
		Integer last = cache.articleData(keys[keys.length - 1]).getArtArea();
		new AreaFactory().move(last, cache.articleData(keys[0]).getArtArea());
		// After the move the cache order must start with an article of the moved area.
		assertEquals(last, cache.articleData(cache.articleKeys()[0]).getArtArea());
	}
}
