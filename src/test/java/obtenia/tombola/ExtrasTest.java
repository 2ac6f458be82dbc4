/*
 * Exercises the extras while unlicensed, on one embedded database started once for the class. The
 * tests cover tombola card generation and drawing, the print dialog's refusal past 18 cards, the
 * ten-message cap of the SMS wall and the SMS engine failing with no modem. The tests share the
 * database and JUnit does not fix their order, so counts are read at the start instead of assumed.
 */
package obtenia.tombola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obtenia.biz.CupidoSms;
import obtenia.dao.DbSelect;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.TombolaBean;
import obtenia.dao.TombolaFactory;
import obtenia.gui.TombolaPrintDialog;
import obtenia.sms.SmsLoop;
import obtenia.sms.SmsSender;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;

/**
 * Le funzioni extra legate alla licenza, senza licenza: tombola, muro degli sms, modem sms.
 */
public class ExtrasTest {
	/**
	 * Differs from the ports the other test classes in this document use, so each class gets its
	 * own database server.
	 */
	private static final int DBPORT = 19351;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startDb() throws Exception {
		Helper.singleton().instance(new ObteniaCfg(true, tmp.newFolder().getPath(), null, DBPORT, null, false));
		Helper.singleton().runDbIfConfigured();
	}

	@Test
	public void cartellaOfSixCoversOneToNinetyAndIsStoredAndDrawn() throws Exception {
		int before = TombolaFactory.countSchede();
		// Six cards are generated for session Sagra and each one is stored, so the stored count
		// must rise by exactly six.
		TombolaBean[] cartella = TombolaLogic.get_next_cartella_seq("Sagra", 6);
		assertEquals(6, cartella.length);
		assertEquals(before + 6, TombolaFactory.countSchede());

		TreeSet<Integer> all = new TreeSet<Integer>();
		for (TombolaBean b : cartella) {
			// 27 celle riga per riga, 0 = vuota
			byte[] cells = Base64.getDecoder().decode(b.getTomb_Scheda64());
			assertEquals(27, cells.length);
			for (int r = 0; r < 3; r++) {
				int inRow = 0;
				for (int c = 0; c < 9; c++) {
					int n = cells[r * 9 + c];
					if (n == 0) continue;
					inRow++;
					// Column c accepts 10c to 10c+9, except column 0 (1 to 9) and column 8 (80 to
					// 90). For example, column 3 takes 30 to 39.
					assertTrue(n + " in column " + c, n >= (c == 0 ? 1 : 10 * c) && n <= (c == 8 ? 90 : 10 * c + 9));
					// TreeSet.add returns false for a number already seen on any of the six cards.
					assertTrue("duplicate " + n, all.add(n));
					// Every number must be larger than everything above it in its column. Empty
					// cells above are 0, so they always pass.
					for (int up = 0; up < r; up++) {
						int above = cells[up * 9 + c];
						assertTrue("column " + c + " not ascending", above < n);
					}
				}
				// Five numbers per row give 15 per card and 90 over the six cards.
				assertEquals(5, inRow);
			}

			TombolaBean stored = TombolaFactory.selectTombola_key(b.getTomb_Key());
			assertEquals(b.getTomb_Scheda64(), stored.getTomb_Scheda64());
			assertEquals("Sagra", stored.getTomb_Namedesc());
			assertEquals(TombolaBean.TOMB_STUS_PRINTED, stored.getTomb_Stus().intValue());
			// Every card of the set points to the key of the first card.
			assertEquals(cartella[0].getTomb_Key(), stored.getTomb_Estraz());
		}
		// Ninety distinct numbers with the smallest 1 and the largest 90 means each number 1 to 90
		// appears exactly once.
		assertEquals(90, all.size());
		assertEquals(1, all.first().intValue());
		assertEquals(90, all.last().intValue());

		// come printCartella: larghezza 200, altezza la meta'
		int[][] scheda = TombolaLogic.decodeScheda(cartella[0].getTomb_Scheda64());
		// A 200x100 image split into 9 columns and 3 rows gives cells of 22 by 33 pixels under
		// integer division.
		BufferedImage img = IMAGECreator.convertToImage(200, 100, new Font(Font.MONOSPACED, Font.PLAIN, 10), cartella[0].getTomb_Scheda64());
		assertEquals(200, img.getWidth());
		assertEquals(100, img.getHeight());
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 9; c++) {
				int dark = 0;
				// l'interno della cella, bordi esclusi
				for (int x = c * 22 + 3; x < c * 22 + 20; x++) {
					for (int y = r * 33 + 3; y < r * 33 + 30; y++) {
						// The low byte is the blue channel, and values below 0x80 count as dark
						// ink.
						if ((img.getRGB(x, y) & 0xFF) < 0x80) dark++;
					}
				}
				if (scheda[r][c] == 0) {
					assertEquals("empty cell " + r + "," + c, 0, dark);
				} else {
					assertTrue("no number drawn in " + r + "," + c, dark > 5);
				}
			}
		}
	}

	@Test
	public void unlicensedDialogRefusesMoreThan18Schede() throws Exception {
		// Another test may not have run first, so at least one card is ensured here.
		if (TombolaFactory.countSchede() == 0) {
			TombolaLogic.get_next_cartella_seq("Sagra", 6);
		}
		int stored = TombolaFactory.countSchede();
		// Needed so the requested count alone stays under the limit.
		assertTrue(stored < 18);
		// da sole starebbero sotto il limite, con quelle gia' stampate lo passano
		int requested = 19 - stored;

		List<String> shown = new ArrayList<String>();
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			TombolaPrintDialog dlg = new TombolaPrintDialog(null);
			// chiude i messaggi modali che il dialogo apre
			Timer closer = new Timer(100, e -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w != dlg && w.isShowing()) {
						shown.add(((JDialog) w).getTitle());
						w.dispose();
					}
				}
			});
			closer.start();
			try {
				field(dlg, "jTextNomeSessione").setText("Sagra");
				field(dlg, "jTextNrCartelle").setText("" + requested);
				Field combo = TombolaPrintDialog.class.getDeclaredField("jComboNrSchede");
				combo.setAccessible(true);
				((javax.swing.JComboBox) combo.get(dlg)).setSelectedItem("1");
				// print_in_bg is private, so it is reached by reflection.
				Method m = TombolaPrintDialog.class.getDeclaredMethod("print_in_bg");
				m.setAccessible(true);
				m.invoke(dlg);
			} catch (InvocationTargetException ex) {
				// InvocationTargetException wraps what print_in_bg threw. Its cause is kept so its
				// message can be checked outside the event thread.
				thrown[0] = ex.getCause();
			} catch (Exception ex) {
				thrown[0] = new AssertionError(ex);
			} finally {
				closer.stop();
				dlg.dispose();
			}
		});
		assertNotNull("printing was not refused", thrown[0]);
		assertTrue(thrown[0].toString(), thrown[0].getMessage().startsWith(I18n.OBTENIA_NOT_REGISTRED));
		// A refused print must store no card.
		assertEquals(stored, TombolaFactory.countSchede());
		assertTrue(shown.toString(), shown.contains(I18n.s("Tombola")));
	}

	private static JTextField field(TombolaPrintDialog dlg, String name) throws Exception {
		Field f = TombolaPrintDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return (JTextField) f.get(dlg);
	}

	private static int wallCount() throws Exception {
		// The result set is read before close, which releases the query.
		DbSelect sel = new DbSelect("select count(*) from smswall");
		sel.rs.next();
		int n = sel.rs.getInt(1);
		sel.close();
		return n;
	}

	@Test
	public void unlicensedSmsWallStopsAtTenMessages() throws Exception {
		CupidoSms cupido = CupidoSms.singleton();
		// Starts from the current row count, so earlier stores do not matter. Each message below
		// the cap is answered with OK and a non-zero value.
		for (int i = wallCount(); i < 10; i++) {
			String res = cupido.storeAndEvaluateSms("+39333000" + i, "ciao " + i);
			assertTrue(res, res.startsWith("OK ") && !res.equals("OK 0"));
		}
		assertEquals(10, wallCount());
		// The eleventh message is answered OK 0 and leaves the table at ten rows.
		assertEquals("OK 0", cupido.storeAndEvaluateSms("+393330099", "uno di troppo"));
		assertEquals(10, wallCount());
	}

	@Test
	public void smsEngineStartFailsWithNoModemAndSendsNothing() throws Exception {
		// come SmsConfigDialog.save, poi Start
		String[][] cfg = { { "sms.phone.port", "/dev/ttyUSB0" }, { "sms.phone.baudrate", "9600" } };
		for (String[] kv : cfg) {
			RegistryBean reg = Helper.singleton().obteniaCfg.getRegBeanXorNew(kv[0]);
			reg.setRegValue(kv[1]);
			RegistryFactory.writeRegistry(reg);
		}
		// Cleared so an error left by an earlier run cannot end the wait below.
		SmsLoop.lastError = null;
		SmsLoop.startThread();
		// Waits at most 200 x 100 ms = 20 seconds for the engine thread to report its failure.
		for (int i = 0; i < 200 && SmsLoop.lastError == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("sms engine did not fail", SmsLoop.lastError);
		assertTrue(SmsLoop.lastError, SmsLoop.lastError.contains("no modem"));

		String res = SmsSender.sendSms("+393330000000", "prova");
		// sendSms reports failure as a returned FAILURE string, not as an exception.
		assertTrue(res, res.startsWith("FAILURE ") && res.contains("not running"));
	}
}
