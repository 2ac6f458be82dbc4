/*
 * Builds and runs the application's main window: the listino and room panel on the left, the cart
 * panel on the right, and a menu bar whose items each run through guarded, so a thrown exception
 * appears as an error dialog instead of escaping the event thread. Printing works on the shared
 * TicketOne cart: save and print, reset, and possibly print a free lucky ticket. Listino actions
 * read the current selection from leftPanel.priceGridPanel. The static theMainFrame is set during
 * construction, and a few dialogs are kept in fields and reused. Closing the window always goes
 * through doQuit, which stops database and services on a server before exiting the JVM.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import obtenia.biz.AuthAndAcl;
import obtenia.biz.LuckyTicket;
import obtenia.biz.TicketOne;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbUtils;
import obtenia.dao.GiornaleFactory;
import obtenia.dao.UserBean;
import obtenia.fisc.FiscDeviceFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/**
 * Finestra principale: a sinistra i bottoni/listino/sala (LeftPanel), a destra il carrello
 * con la riga di comando (TicketPanel2), sopra i menu' che aprono i dialoghi.
 */
public final class MainFrame extends JFrame {

	private static Logger log = Logger.getLogger(MainFrame.class.getName());

	/**
	 * Set in the constructor before build, so panels created during build can already reach the
	 * frame through the().
	 */
	private static MainFrame theMainFrame = null;

	LeftPanel leftPanel;
	public TicketPanel2 ticketPanel2;
	/**
	 * Stays null unless the per-host ticket display property is on, or if creating it failed.
	 */
	TicketDisplay ticketDisplay = null;

	// dialoghi riusati (nascosti alla chiusura)
	private PrintOptionsDialog printOptionsDialog = null;
	/**
	 * Created the first time it is needed and reused later, like printOptionsDialog and
	 * serverQuitDialog.
	 */
	private CashingDialogSwing cashingDialogSwing = null;
	private ServerQuitDialog serverQuitDialog = null;

	/** un'azione di menu' che puo' fallire: l'errore viene mostrato */
	private interface Act {
		/**
		 * Lets a menu lambda throw checked exceptions, which guarded then catches.
		 */
		void run() throws Exception;
	}

	/** la finestra, creata la prima volta */
	public static MainFrame singleton() throws Exception {
		// Not synchronized, so it is meant to be called from one thread, normally the event
		// thread.
		if (theMainFrame == null) {
			theMainFrame = new MainFrame();
		}
		return theMainFrame;
	}

	/** la finestra gia' creata (dai pannelli che ne fanno parte) */
	public static MainFrame the() {
		// May return null if it is called before singleton() has built the frame.
		return theMainFrame;
	}

	private MainFrame() throws Exception {
		// The panels call MainFrame.the() while they are used, so the instance is known early.
		theMainFrame = this;
		// If build throws, theMainFrame still points to this half-built frame, because the
		// assignment comes first.
		build();
	}

	private void build() throws Exception {
		// In rental mode the title is the registration name; otherwise it combines the party name
		// with the login id of the current user.
		if (Helper.singleton().obteniaCfg.isNoleggio()) {
			setTitle(Helper.singleton().obteniaCfg.getRegistrationName());
		} else {
			setTitle("ObteNia - " + Helper.singleton().obteniaCfg.getRegProperty("party.name", "") + " - "
					+ Helper.singleton().getCurrentUserBean().getLoginId());
		}
		// A missing icon resource leaves the default window icon instead of failing.
		URL ico = getClass().getClassLoader().getResource("img/obtenia-ico-100.png");
		if (ico != null)
			setIconImage(new ImageIcon(ico).getImage());

		// la chiusura passa da doQuit (server: snapshot e arresto del database)
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, clicking the close button only calls doQuit, and doQuit may
		// refuse and keep the window open.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				doQuit();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		ticketPanel2 = new TicketPanel2();
		leftPanel = new LeftPanel();
		getContentPane().add(leftPanel, BorderLayout.CENTER);
		getContentPane().add(ticketPanel2, BorderLayout.EAST);

		// The menu is built after both panels exist, and its lambdas read ticketPanel2 and
		// leftPanel only when they run.
		setJMenuBar(buildMenuBar());

		// Full screen removes decorations and covers the usable screen area, which excludes task
		// bars.
		if (Helper.singleton().obteniaCfg.fullScreen) {
			setUndecorated(true);
			setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else {
			// finestra ridotta: almeno 1024x740, mai oltre lo schermo
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			// Width and height are each capped by the screen: a 1366x768 screen gets 1024x740,
			// while an 800x600 screen gets 800x600.
			setSize(Math.min(1024, screen.width), Math.min(740, screen.height));
			setLocationRelativeTo(null);
		}

		// display lato cliente
		if (Helper.singleton().obteniaCfg.isRegProperty("gui.ticketdisplay.$hostname.onoff")) {
			try {
				ticketDisplay = new TicketDisplay();
				ticketDisplay.setVisible(true);
			} catch (Exception e) {
				// A display that fails to open is only logged, so the main window still appears.
				log.log(Level.SEVERE, "ticket display", e);
			}
		}
	}

	// MENU' ---------------------------------------------------------------------------------

	/** esegue l'azione; l'errore viene mostrato */
	private void guarded(Act act) {
		try {
			act.run();
		} catch (Exception e) {
			// The error is shown with this frame as the parent, and the action just ends.
			GuiUtils.showException(this, e);
		}
	}

	private JMenuItem item(JMenu menu, String label, KeyStroke key, final Act act) {
		JMenuItem it = new JMenuItem(I18n.s(label));
		if (key != null)
			it.setAccelerator(key);
		// Every menu action goes through guarded, so an exception from a dialog shows an error box
		// instead of reaching the event thread.
		it.addActionListener(e -> guarded(act));
		menu.add(it);
		return it;
	}

	private JMenuBar buildMenuBar() throws Exception {
		final UserBean user = Helper.singleton().getCurrentUserBean();
		// Computed once, while the menu is built; a later change of user or rights does not update
		// which items are enabled.
		boolean ap = AuthAndAcl.isGuiPermitted(user, "AP");
		JMenuBar bar = new JMenuBar();
		// F10 e' la stampa veloce, non l'apertura dei menu'
		bar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "none");

		JMenu mFile = new JMenu(I18n.s("File"));
		item(mFile, "Importa/carica", null, () -> new FileImport(this).dialog());
		item(mFile, "Esporta/salva", null, () -> new FileExport(this).dialog());
		mFile.addSeparator();
		item(mFile, "Esci", null, () -> doQuit());
		bar.add(mFile);

		JMenu mCassa = new JMenu(I18n.s("Cassa"));
		// The accelerator clicks the quick-print button, so F10 runs the same handler as the
		// button itself.
		item(mCassa, "Stampa", KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), () -> ticketPanel2.jButtonPrintQuick.doClick());
		item(mCassa, "Stampa con opzioni", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), () -> printOptionsTicket());
		// Ctrl+F9 prints one copy with the one-row-per-sheet template.
		item(mCassa, "Stampa uno per riga", KeyStroke.getKeyStroke(KeyEvent.VK_F9, InputEvent.CTRL_DOWN_MASK),
				() -> printTicket(1, "ticket_unit.jssp"));
		item(mCassa, "Cerca ticket", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), () -> doSearchTicket());
		item(mCassa, "Elenco ticket", null, () -> new CashingDialogWc(this).dialog());
		mCassa.addSeparator();
		item(mCassa, "Subtotale cassa", null, () -> new CashSubtotDialog(this).dialog("all"));
		item(mCassa, "Subtotale del giorno", null, () -> new CashSubtotDialog(this).dialog("day"));
		item(mCassa, "La mia cassa", null, () -> new CashSubtotDialog(this).dialog("my"));
		// This item is added only in rental mode.
		if (Helper.singleton().obteniaCfg.isNoleggio())
			item(mCassa, "Subtotale noleggio", null, () -> new CashSubtotDialog(this).dialog("nolo"));
		// The fiscal closing runs only when the user picks Yes; No, Cancel and closing the dialog
		// all do nothing.
		item(mCassa, "Chiusura fiscale giornaliera", null, () -> {
			if (JOptionPane.showConfirmDialog(this, I18n.s("Chiusura giornaliera della cassa fiscale?")) == JOptionPane.YES_OPTION)
				chiusura_giornaliera_cassa_fiscale();
		});
		mCassa.addSeparator();
		// The calculator starts from the current cart total.
		item(mCassa, "Calcolatrice", null, () -> new CalculatorDialog(this).dialog_calc(TicketOne.singleton().getTotal()));
		item(mCassa, "Mini menu", null, () -> new MiniMenu(this).dialog());
		bar.add(mCassa);

		JMenu mListino = new JMenu(I18n.s("Listino"));
		// item returns the JMenuItem, so the permission can be applied in the same chained call.
		item(mListino, "Nuovo reparto", null, () -> newArea()).setEnabled(ap);
		// The Insert key opens a new article of type 10.
		item(mListino, "Nuovo articolo", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), () -> newArticle(10)).setEnabled(ap);
		item(mListino, "Modifica", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), () -> propertyAreaOrArticleSelected()).setEnabled(ap);
		item(mListino, "Attiva/disattiva", KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.CTRL_DOWN_MASK),
				() -> toggleArticleEnabledSelected());
		item(mListino, "Quantita'", KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_DOWN_MASK), () -> setQtSelected());
		// i listini 2 e 3 solo con la registrazione, come il bottone di PriceListPanel
		item(mListino, "Listino prezzi", null, () -> showPriceListSetDialog())
				.setVisible(Helper.singleton().obteniaCfg.hasRegistrationFor(1));
		item(mListino, "Ticket fortunato", null, () -> new LuckyTicketDialog(this).dialog());
		bar.add(mListino);

		JMenu mAnag = new JMenu(I18n.s("Anagrafiche"));
		// The operators list is enabled only for users with the GUI_USERS permission.
		item(mAnag, "Operatori", null, () -> new UserListDialog(this).setVisible(true))
				.setEnabled(AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_USERS, user));
		item(mAnag, "Camerieri", null, () -> new WaiterListDialog(this).setVisible(true));
		item(mAnag, "Tavoli", null, () -> showSeatsDialog());
		item(mAnag, "Clienti", null, () -> new CustomerListDialog(this).setVisible(true));
		item(mAnag, "Geografie", null, () -> new GeografieListDialog(this).setVisible(true));
		bar.add(mAnag);

		JMenu mUtil = new JMenu(I18n.s("Utilita'"));
		item(mUtil, "Impostazioni", null, () -> new SettingsDialog(this).dialog());
		item(mUtil, "Stampanti", null, () -> new PrinterListDialog(this).dialog());
		mUtil.addSeparator();
		item(mUtil, "Cambio password", null, () -> new ChangePasswordDialog(this).dialog(Helper.singleton().getCurrentUserBean()));
		// Changing the DB password needs both the server role and the matching permission.
		item(mUtil, "Cambia password DB", null, () -> new ChangeDbPasswordDialog(this).dialog())
				.setEnabled(Helper.singleton().obteniaCfg.isServer()
						&& AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_UTILS_CHANGEDBPASSWORD, user));
		item(mUtil, "Azzera giornale di cassa", null, () -> {
			// The journal is reset only when the five-step confirmation returns true; the message
			// confirms a reset that succeeded.
			if (new CinqueConfirmDialog(this).dialog_cinque(I18n.s("Azzera tutti i movimenti del giornale di cassa"))) {
				GiornaleFactory.resetAllMovimenti();
				JOptionPane.showMessageDialog(this, I18n.s("Giornale di cassa azzerato"));
			}
		}).setEnabled(AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_UTILS_DBRESET, user));
		bar.add(mUtil);

		JMenu mSms = new JMenu(I18n.s("Sms"));
		item(mSms, "Sms Config", null, () -> doSmsConfig());
		item(mSms, "Twitter Config", null, () -> doTwitterConfig());
		item(mSms, "Strumenti", null, () -> new SmsToolsDialog(this).dialog());
		item(mSms, "Print private SMS", null, () -> new SmsPrivateDialog(this).dialog());
		item(mSms, "SMS player", null, () -> new SmsSubscriberDialog(this).dialog());
		item(mSms, "Tombola", null, () -> new TombolaPrintDialog(this).dialog());
		bar.add(mSms);

		JMenu mHelp = new JMenu(I18n.s("Aiuto"));
		item(mHelp, "Web console", null, () -> browseServerUrl("/"));
		item(mHelp, "Registrazione programma", null, () -> new RegistermeDialog(this).dialog())
				.setEnabled(AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_HELP_REGISTERME, user));
		// The version text is fixed in the code.
		item(mHelp, "Informazioni", null, () -> JOptionPane.showMessageDialog(this,
				"ObteNia 2.4.0\n" + I18n.OBTENIA_WWW_VISIT));
		bar.add(mHelp);

		return bar;
	}

	// STAMPA --------------------------------------------------------------------------------

	/**
	 * Salva e stampa il carrello: clones copie, template null per quello della stampante
	 * (es. "ticket_unit.jssp" una riga per foglio). Poi il carrello riparte vuoto.
	 */
	public void printTicket(int clones, String template) {
		guarded(() -> {
			TicketOne one = TicketOne.singleton();
			// An empty cart prints nothing and is left untouched.
			if (one.isEmpty())
				return;
			boolean lucky;
			try {
				// Returns whether the saved ticket won the lucky draw.
				lucky = one.saveAndPrintThis(clones, template);
			} catch (Exception e) {
				// gia' salvato sul db (stampa fallita): non va salvato due volte
				if (one.ticketData().getTicketKey() != null)
					one.reset();
				// If the key is still null, nothing was saved and the cart is kept so the print
				// can be retried; in both cases guarded shows the error.
				throw e;
			}
			// Reached only after a successful save and print, so the lucky ticket starts from an
			// empty cart.
			one.reset();
			if (lucky)
				printLuckyTicket();
		});
	}

	/** ticket fortunato: stampa in omaggio gli articoli configurati in LuckyTicketDialog */
	private void printLuckyTicket() throws Exception {
		JOptionPane.showMessageDialog(this, I18n.s("Ticket fortunato!"));
		TicketOne one = TicketOne.singleton();
		for (Integer art_key : LuckyTicket.getFreeArticles()) {
			// Configured articles missing from the cache are skipped instead of failing.
			if (ArticleCache.singleton().articleData(art_key) == null)
				continue;
			one.addItem2(1, art_key, true, false);
			// The row just added is the last one, at size()-1, and its price is set to zero.
			one.setItem_prezzo(one.size() - 1, 0);
		}
		// When no configured article exists, nothing is saved or printed.
		if (!one.isEmpty()) {
			// One copy, using the printer's own template.
			one.saveAndPrintThis(1, null);
			one.reset();
		}
	}

	/** stampa con le opzioni: tavolo, cameriere, cliente, copie, pagamento */
	public void printOptionsTicket() {
		guarded(() -> {
			if (TicketOne.singleton().isEmpty())
				return;
			// Created once and reused, so the dialog keeps the choices of the previous print.
			if (printOptionsDialog == null)
				printOptionsDialog = new PrintOptionsDialog(this);
			// On confirmation, the dialog's clones and forceTemplate fields drive printTicket;
			// cancelling leaves the cart as it is.
			if (printOptionsDialog.dialog_print_optoins())
				printTicket(printOptionsDialog.clones, printOptionsDialog.forceTemplate);
		});
	}

	/** ricerca dei ticket emessi */
	public void doSearchTicket() {
		guarded(() -> {
			if (cashingDialogSwing == null)
				cashingDialogSwing = new CashingDialogSwing(this);
			// The cached dialog is reused at each search.
			cashingDialogSwing.dialog_search_cashing();
		});
	}

	public void chiusura_giornaliera_cassa_fiscale() {
		guarded(() -> FiscDeviceFactory.singleton_fisc().stampa_chiusura_giornaliera_fiscale());
	}

	// SMS -----------------------------------------------------------------------------------

	public void doTwitterConfig() {
		guarded(() -> new TwitterConfigDialog(this).dialog());
	}

	public void doSmsConfig() {
		guarded(() -> new SmsConfigDialog(this).dialog());
	}

	/** apre nel browser una pagina della web console, es. "/foto/" */
	public void browseServerUrl(String path) {
		// The path is appended to the base URL from Helper, e.g. "/" opens the console home page.
		guarded(() -> Desktop.getDesktop().browse(new URI(Helper.singleton().getBasicHttpdUrl() + path)));
	}

	// LISTINO -------------------------------------------------------------------------------

	public void newArea() {
		guarded(() -> {
			AreaPropertyDialog dlg = new AreaPropertyDialog(this);
			// A null key opens the dialog for a new area.
			dlg.load(null);
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
		});
	}

	/** at_code: tipo del nuovo articolo (10 normale) */
	public void newArticle(int at_code) {
		guarded(() -> {
			ArticlePropertyDialog2 dlg = new ArticlePropertyDialog2(this);
			// A null key together with at_code makes the dialog start a new article of that type.
			dlg.dlg_load_article(null, at_code);
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
		});
	}

	private ArrayList<Integer> selectedArticles() {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// Null entries in the grid selection are dropped.
		for (Integer k : leftPanel.priceGridPanel.getAllSelectedArticle())
			if (k != null)
				keys.add(k);
		return keys;
	}

	/** modifica il reparto o l'articolo scelto nel listino; piu' articoli: modifica multipla */
	public void propertyAreaOrArticleSelected() {
		guarded(() -> {
			ArrayList<Integer> arts = selectedArticles();
			// Exactly one article opens its own property dialog; newArticle instead passes a null
			// key with a type.
			if (arts.size() == 1) {
				ArticlePropertyDialog2 dlg = new ArticlePropertyDialog2(this);
				dlg.dlg_load_article(arts.get(0), 0);
				dlg.setLocationRelativeTo(this);
				dlg.setVisible(true);
				return;
			}
			// Two or more articles open a single dialog that edits them all together.
			if (arts.size() > 1) {
				new PriceListMultiDialog(this).dialog_multi_article(arts.toArray(new Integer[0]));
				return;
			}
			// Only used when no article is selected: the first non-null selected area is edited,
			// and any others are ignored.
			for (Integer area_key : leftPanel.priceGridPanel.getAllSelectedArea()) {
				if (area_key != null) {
					AreaPropertyDialog dlg = new AreaPropertyDialog(this);
					dlg.load(area_key);
					dlg.setLocationRelativeTo(this);
					dlg.setVisible(true);
					return;
				}
			}
			// Reached when neither an article nor an area is selected.
			JOptionPane.showMessageDialog(this, I18n.s("Seleziona un articolo o un reparto nel listino"));
		});
	}

	/** attiva/disattiva gli articoli scelti nel listino */
	public void toggleArticleEnabledSelected() {
		guarded(() -> {
			ArrayList<ArticleBean> beans = new ArrayList<ArticleBean>();
			for (Integer k : selectedArticles()) {
				ArticleBean ab = ArticleCache.singleton().articleData(k);
				if (ab != null) {
					// The enabled flag is flipped on the cached bean itself; articles missing from
					// the cache are skipped.
					ab.setArt_Enabled(!ab.isArt_Enabled());
					beans.add(ab);
				}
			}
			// All changed beans are saved in one call; nothing is saved when the list is empty.
			if (beans.size() > 0)
				ArticleCache.singleton().saveBeans(beans);
		});
	}

	/** quantita' disponibile dell'articolo scelto nel listino */
	public void setQtSelected() {
		guarded(() -> {
			ArrayList<Integer> arts = selectedArticles();
			if (arts.size() == 0) {
				JOptionPane.showMessageDialog(this, I18n.s("Seleziona un articolo nel listino"));
				return;
			}
			// Only the first selected article is used when several are selected.
			new ArticleQuantityDialog(this).dialog_quantity_article(arts.get(0));
		});
	}

	public void showPriceListSetDialog() {
		guarded(() -> new PriceListSetDialog(this).dialog_listino());
	}

	public void showSeatsDialog() {
		guarded(() -> new SeatListDialog(this).setVisible(true));
	}

	// USCITA --------------------------------------------------------------------------------

	/**
	 * Il server chiede conferma (e snapshot) con ServerQuitDialog, poi ferma database e servizi:
	 * serve il permesso GUI_UTILS_DBSHUTDOWN. Un client chiude solo la connessione.
	 */
	void doQuit() {
		try {
			// On a server, the quit needs the shutdown permission and a confirmation; a client
			// skips both.
			if (Helper.singleton().obteniaCfg.isServer()) {
				if (!AuthAndAcl.isGuiAllowed(AuthAndAcl.GUI_UTILS_DBSHUTDOWN, Helper.singleton().getCurrentUserBean())) {
					JOptionPane.showMessageDialog(this, I18n.s("Solo l'amministratore puo' chiudere il server"));
					return;
				}
				if (serverQuitDialog == null)
					serverQuitDialog = new ServerQuitDialog(this);
				// A cancelled dialog keeps the program running.
				if (!serverQuitDialog.dialog_server_quit())
					return;
			}
		} catch (Exception e) {
			// Any failure in the checks aborts the quit and keeps the window open.
			GuiUtils.showException(this, e);
			return;
		}
		// From here on the program always ends: shutdown errors are only logged.
		try {
			// A server stops its own database and services, while a client only shuts down its
			// database connection.
			if (Helper.singleton().obteniaCfg.isServer())
				Helper.singleton().shutdown_obtenia();
			else
				DbUtils.shutdown(false);
		} catch (Exception e) {
			log.log(Level.SEVERE, "shutdown", e);
		}
		// Ends the JVM, which also closes the customer display and any open dialogs.
		System.exit(0);
	}
}
