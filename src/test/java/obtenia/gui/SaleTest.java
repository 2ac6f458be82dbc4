/*
 * Drives sales through the main window's ticket panel on an in-process database started once for
 * the class. A global AWT listener records and disposes every dialog as it opens, so a modal
 * dialog never blocks the test thread. After each test the cart is reset, the event queue is
 * drained and the recorded list must be empty. Tests that expect a dialog therefore check it and
 * clear the list themselves. Helpers find components by type, look up articles by short
 * description and feed key events straight to the panel. The tests cover ticket saving and
 * printing, stock limits, subtotals, change computation, price lists and the licence.
 */
package obtenia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obtenia.biz.AuthAndAcl;
import obtenia.biz.CashingSubqt;
import obtenia.biz.TicketOne;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;

/**
 * La vendita dalla finestra principale (sotto Xvfb), con il database del programma in-process.
 * Ogni dialogo che si apre (es. GuiUtils.showException) viene chiuso e fa fallire il test.
 */
public class SaleTest {
	private static final int DBPORT = 19331;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Filled by the listener on the event thread and read and cleared by the tests and by
	 * noDialogAndEmptyCart.
	 */
	private static final List<String> dialogs = new ArrayList<String>();
	private static MainFrame frame;
	private static TicketPanel2 tp;

	@BeforeClass
	public static void startWindow() throws Exception {
		Helper.singleton().instance(new ObteniaCfg(true, tmp.newFolder().getPath(), null, DBPORT, null, false));
		Helper.singleton().runDbIfConfigured();
		Helper.singleton().setCurrentUserBean(AuthAndAcl.userLogon("admin", ""));
		// On WINDOW_OPENED of a JDialog it records the message of a nested JOptionPane, or else
		// the dialog title. It then disposes the dialog, which returns control to code waiting on
		// a modal dialog.
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
				JDialog d = (JDialog) e.getSource();
				JOptionPane op = find(d, JOptionPane.class);
				dialogs.add(op != null ? String.valueOf(op.getMessage()) : d.getTitle());
				d.dispose();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		frame = MainFrame.singleton();
		tp = frame.ticketPanel2;
	}

	@After
	public void noDialogAndEmptyCart() throws Exception {
		TicketOne.singleton().reset();
		// An empty invokeAndWait returns only after the events queued before it have run, so
		// dialogs still pending are recorded before the check.
		SwingUtilities.invokeAndWait(() -> { });
		String opened = dialogs.toString();
		dialogs.clear();
		assertEquals("dialogs opened", "[]", opened);
	}

	/**
	 * Depth-first search in component order. A matching container is returned without looking
	 * inside it, and null comes back when nothing matches.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			T t = (k instanceof Container) ? find((Container) k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * Linear search by short description; a missing article fails the test with its description as
	 * the message.
	 */
	private static ArticleBean article(String desc) throws Exception {
		for (Integer k : ArticleCache.singleton().articleKeys())
			if (ArticleCache.singleton().articleData(k).getShort_Desc().equals(desc))
				return ArticleCache.singleton().articleData(k);
		throw new AssertionError(desc);
	}

	/** come la tastiera sulla riga di comando: il testo, poi il rilascio (o la pressione) del tasto */
	private static void type(String text, int keyCode, boolean press) {
		tp.jTextCommandLine.setText(text);
		KeyEvent ev = new KeyEvent(tp.jTextCommandLine, press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
				System.currentTimeMillis(), 0, keyCode, text.isEmpty() ? '\n' : text.charAt(text.length() - 1));
		if (press)
			tp.keyPressed(ev);
		else
			tp.keyReleased(ev);
	}

	@Test
	public void saleFromButtonsAndCommandLineIsStoredAndPrinted() throws Exception {
		// stampante ascii su file, come PrinterListDialog: driver con percorso assoluto -> bit 2
		File out = tmp.newFile("ticket.txt");
		PrinterBean pb = new PrinterBean();
		pb.setPrn_namedesc(out.getPath());
		pb.setPrn_driver(out.getPath());
		pb.setPrn_plang(PrinterBean.PRN_PLANG_LIST[2]);
		// The printer is bound to this host's name, the same name saleOverStock uses to find and
		// remove printers.
		pb.setPrn_hostname(Helper.singleton().obteniaCfg.getHostName());
		pb.setPrn_Bitopt(pb.getPrn_Bitopt() | 2);
		pb.setPrn_break(PrinterBean.PRN_BREAK_LIST[0]);
		pb.setPrn_areas("");
		pb.setPrn_seats("");
		pb.setPrn_docs("");
		pb.setPrn_gdlines(0);
		pb.setPrn_ftlines(0);
		pb.setPrn_sleep_secs(0);
		PrinterFactory.writePrinter(pb);

		// "2" poi il bottone Patatine: 2 x 2,00; "b" acceleratore della Birra: 1 x 3,00
		SwingUtilities.invokeAndWait(() -> { });
		// For the Patatine button the command line holds 2 as the quantity when the button is
		// clicked.
		for (JButton b : frame.leftPanel.buttonsPanel.hmButArt.keySet())
			if (frame.leftPanel.buttonsPanel.hmButArt.get(b).getShort_Desc().equals("Patatine")) {
				tp.jTextCommandLine.setText("2");
				b.doClick();
			}
		type("b", KeyEvent.VK_B, false);
		// Totals are in hundredths: 2 × 200 + 1 × 300 = 700.
		assertEquals(700, TicketOne.singleton().getTotal());
		int before = TicketFactory.countTicket();

		// Enter on an empty line saves and prints. The cart must empty, and exactly one new ticket
		// must appear for 700 with one item line per article.
		type("", KeyEvent.VK_ENTER, true); // invio: stampa
		assertTrue(TicketOne.singleton().isEmpty());
		ArrayList<TicketBean> tickets = TicketFactory.selectTicketList("select * from ticket order by ticket_key");
		assertEquals(before + 1, tickets.size());
		TicketBean t = tickets.get(tickets.size() - 1);
		assertEquals(700, t.getTicketAmount().intValue());
		assertEquals(2, TicketFactory.selectTicketItem_by_key(t.getTicketKey()).size());

		String printed = new String(Files.readAllBytes(out.toPath()));
		// The printed text must show each quantity as two digits before the description, the
		// ticket key after # and the amount with a decimal comma.
		assertTrue(printed, printed.contains("02 Patatine\n") && printed.contains("01 Birra\n"));
		assertTrue(printed, printed.contains("#" + t.getTicketKey()) && printed.contains("AMMONTARE 7,00"));
	}

	@Test
	public void saleOverStockKeepsTheCartAndPrintFailureSavesOnce() throws Exception {
		// With no printer for this host, the later save takes the no-printer path, which must open
		// exactly one dialog.
		for (PrinterBean p : PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName()))
			PrinterFactory.removePrinter(p);
		ArticleBean cono = article("Patatine");
		cono.setArt_avail_qt(2); // come Listino > Quantita'
		ArrayList<ArticleBean> one = new ArrayList<ArticleBean>();
		one.add(cono);
		ArticleCache.singleton().saveBeans(one);
		SwingUtilities.invokeAndWait(() -> { }); // il programma vende sull'EDT, dopo i bottoni rifatti in coda
		int before = TicketFactory.countTicket();

		// Three pieces against a stock of 2: printing must refuse with the stock message, keep the
		// quantity at 3 and save no ticket.
		TicketOne.singleton().addItem2(3, cono.getArt_key(), true, false);
		frame.printTicket(1, null);
		assertEquals("[disponibili solo 2 pezzi di Patatine]", dialogs.toString());
		dialogs.clear();
		assertEquals(3, TicketOne.singleton().ticketItem(0).getItem_qt().intValue());
		assertEquals(before, TicketFactory.countTicket());

		// salvato, poi nessuna stampante: il carrello si svuota e il ticket non si salva due volte
		TicketOne.singleton().decItem_qt(0);
		frame.printTicket(1, null);
		assertEquals(1, dialogs.size());
		dialogs.clear();
		assertTrue(TicketOne.singleton().isEmpty());
		assertEquals(before + 1, TicketFactory.countTicket());
		assertEquals(0, ArticleCache.singleton().selectArticleData(cono.getArt_key()).getArt_real_qt());
	}

	@Test
	public void stockOfAnArticleWithMultiplierZeroGoesDownByTheQuantitySold() throws Exception {
		ArticleBean torta = article("Torta");
		torta.setArt_mul_qt(0); // moltiplicatore 0 scritto nell'articolo
		torta.setArt_avail_qt(5);
		ArrayList<ArticleBean> one = new ArrayList<ArticleBean>();
		one.add(torta);
		ArticleCache.singleton().saveBeans(one);
		SwingUtilities.invokeAndWait(() -> { });
		// Selling 2 from 5 must leave 3, so with multiplier 0 the stock falls by the quantity
		// sold.
		TicketOne.singleton().addItem2(2, torta.getArt_key(), true, false);
		frame.printTicket(1, null);
		// Whatever dialog printing opens is discarded; only the stock is checked here.
		dialogs.clear();
		assertEquals(3, ArticleCache.singleton().selectArticleData(torta.getArt_key()).getArt_avail_qt().intValue());
	}

	@Test
	public void todaysQuantitySubtotalsStartAtTheVirtualMidnightHour() throws Exception {
		// One Birra is sold so that at least one ticket exists before every ticket is rewritten
		// below.
		TicketOne.singleton().addItem2(1, article("Birra").getArt_key(), true, false);
		frame.printTicket(1, null);
		dialogs.clear();
		// ogni ticket pagato al primo secondo della giornata, che comincia all'ora ticket.midnight in punto
		int midnight = Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight");
		Calendar day = Calendar.getInstance();
		// Before the midnight hour the business day began yesterday: with midnight at 5 and the
		// clock at 03:00, the time becomes the previous day at 05:00:01.
		if (day.get(Calendar.HOUR_OF_DAY) < midnight)
			day.add(Calendar.DATE, -1);
		day.set(Calendar.HOUR_OF_DAY, midnight);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 1);
		// No WHERE clause: every ticket gets this creation time, in seconds, and the paid status.
		PreparedStatement ps = DbUtils.getConnection().prepareStatement("update ticket set ticket_cepoch=?, ticket_stus=?");
		ps.setLong(1, day.getTimeInMillis() / 1000);
		ps.setInt(2, TicketBean.TICKET_STUS_PAID);
		ps.executeUpdate();
		ps.close();
		// The subtotal HTML must include Birra, so a ticket paid one second after the day starts
		// counts for today.
		String html = CashingSubqt.computeSumqt("*", "*", true);
		assertTrue(html, html.contains("Birra"));
	}

	@Test
	public void commandLineRestoIsPaidMinusTotalEvenBelowIt() throws Exception {
		// 320 × 3,00 = 960,00. Paying 1.000,00 is parsed with its thousands separator and gives
		// 40,00 back.
		type("320b", KeyEvent.VK_B, false); // 320 birre: 960,00
		type("1.000,00;", KeyEvent.VK_SEMICOLON, false);
		assertEquals(";Resto 40,00", tp.jTextCommandLine.getText());
		// Paying 50 gives 50,00 − 960,00 = −910,00: the change is shown even when negative.
		type("50;", KeyEvent.VK_SEMICOLON, false);
		assertEquals(";Resto -910,00", tp.jTextCommandLine.getText());
	}

	@Test
	public void cashFieldsGiveChangeForEachNoteAndRoundUpToFifty() throws Exception {
		TicketOne.singleton().addItem2(7, article("Mezzo acqua").getArt_key(), true, false); // 7,00
		// 7,00 due: a 5 note does not cover it, so its field stays empty; 10 gives 3,00 and 20
		// gives 13,00, and the 50 field rounds up to 50,00 with 43,00 back.
		assertEquals("", tp.jTextRest5.getText());
		assertEquals("3,00", tp.jTextRest10.getText());
		assertEquals("13,00", tp.jTextRest20.getText());
		assertEquals("50,00", tp.jTextGave50.getText());
		assertEquals("43,00", tp.jTextRest50.getText());
		// Typing 7 as the amount given in the 20 field recomputes its change to 0,00.
		tp.jTextGave20.setText("7"); // banconota esatta: resto zero
		assertEquals("0,00", tp.jTextRest20.getText());
		// 50,00 esatti: sempre il multiplo di 50 sopra il totale
		TicketOne.singleton().addItem2(43, article("Mezzo acqua").getArt_key(), true, false);
		assertEquals("100,00", tp.jTextGave50.getText());
		// 960,00: 1.000,00, scritta e riletta col separatore delle migliaia
		TicketOne.singleton().addItem2(910, article("Mezzo acqua").getArt_key(), true, false);
		assertEquals("1.000,00", tp.jTextGave50.getText());
		assertEquals("40,00", tp.jTextRest50.getText());
	}

	@Test
	public void priceListPicksPrice2Or3OnlyForArticlesFlaggedForIt() throws Exception {
		// Prezzo 2 dal dialogo del listino (registry), poi una modifica articoli ricarica la cache
		new PriceListSetDialog(frame).jButtonPrezzo2.doClick();
		ArticleBean torta = article("Torta"), panino = article("Panino hamburger");
		torta.setArt_sell_price2(250);
		torta.setArt_Bitopt(torta.getArt_Bitopt() | ArticleBean.ART_BITOPT_PRICE2);
		panino.setArt_sell_price2(100); // senza il bit del prezzo 2
		panino.setArt_sell_price3(150);
		panino.setArt_Bitopt(panino.getArt_Bitopt() | ArticleBean.ART_BITOPT_PRICE3);
		ArrayList<ArticleBean> both = new ArrayList<ArticleBean>();
		both.add(torta);
		both.add(panino);
		Thread.sleep(1100); // art_mepoch e' in secondi: la ricarica vede il cambio
		ArticleCache.singleton().saveBeans(both);
		assertEquals(2, ArticleCache.singleton().menu_pricelist_current);

		TicketOne.singleton().addItem2(1, torta.getArt_key(), true, false);
		TicketOne.singleton().addItem2(1, panino.getArt_key(), true, false);
		// Under list 2, Torta uses its price 2 (250). Panino lacks the price 2 flag and uses its
		// base price, which the sum puts at 350.
		assertEquals(250 + 350, TicketOne.singleton().getTotal());
		ArticleCache.singleton().menu_pricelist_current = 3;
		// Under list 3 the flags swap roles: Torta falls back to its base 300 and Panino takes its
		// price 3 of 150; list 0 gives Torta its base 300.
		assertEquals(300, article("Torta").getArt_sell_priceX().intValue());
		assertEquals(150, article("Panino hamburger").getArt_sell_priceX().intValue());
		ArticleCache.singleton().menu_pricelist_current = 0;
		assertEquals(300, article("Torta").getArt_sell_priceX().intValue());
	}

	@Test
	public void priceListsTwoAndThreeStayBehindTheLicence() throws Exception {
		// Without licence bit 1, the price-list button is hidden and the Listino prezzi item in
		// the third menu is not both visible and enabled.
		assertFalse(Helper.singleton().obteniaCfg.hasRegistrationFor(1));
		assertFalse(find(frame.leftPanel, PriceListPanel.class).jButton_price123.isVisible());
		JMenu listino = frame.getJMenuBar().getMenu(2);
		for (Component c : listino.getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(I18n.s("Listino prezzi")))
				assertFalse(c.isVisible() && c.isEnabled());
	}
}
