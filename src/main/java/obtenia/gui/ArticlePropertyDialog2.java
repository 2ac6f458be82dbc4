/*
 * Builds and runs a modal editor for one article record, spread over seven tabs for general data,
 * display options, stock, codes, composed items, extra areas and coupons. The constructor only
 * builds the widgets. dlg_load_article must run before the dialog is shown, because it fills the
 * shared lists that the list models read and copies the article's values into the fields. OK calls
 * save, which reads every field back into the same bean and stores it through ArticleCache. Any
 * exception, including a failed check or a bad number, is shown to the user and leaves the dialog
 * open. The enable, visible and default states that load sets are kept in step by actionPerformed
 * as the user clicks.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaFactory;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbSelect;
import obtenia.util.CentInteger;
import obtenia.util.CommaField;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;

import org.zallalix.JRoundButton;

public final class ArticlePropertyDialog2 extends JDialog implements ActionListener{
	// This class is not thread-safe, create it in the AWT thread only

	private static Logger log = Logger.getLogger(ArticlePropertyDialog2.class.getName());
	
	/**
	 * Tab index of the "Combo" panel, which is the fifth tab added in build (0 Generale, 1
	 * Visualizza, 2 Magazzino, 3 Codici, 4 Combo). It must change whenever tabs are added or
	 * reordered there, because dlg_load_article enables, disables and renames the tab through this
	 * index.
	 */
	private static final int COMPOSITE_TAB = 4;
	
	private JTabbedPane jTabs;
	
	// article type codes, in the same order as atLabelList
	private static final Integer atCodeList[] = {
		10,
		30,
		35,
		37,
		70,
		20,
		50,
		40,
		80
	};
	
	/**
	 * Labels shown by jComboArtType. The combo's selected index is used directly as an index into
	 * atCodeList, so both arrays must keep the same length and order. For example, index 4 "Menu
	 * prezzo fisso" saves type 70.
	 */
	private static final String atLabelList[] = {
		"Articolo -> prezzo",                                    
		"Variante articolo -> ± prezzo",                         
		"Variante omaggio -> (lasciare 0)",         
		"Variante consegna dopo",                     
		"Menu prezzo fisso -> importo",                 
		"Ticket omaggio -> importo",                    
		"Sconto fisso su ticket -> importo",            
		"Sconto perc. su ticket -> percentuale",         
		"Etichetta/marcatore -> (lasciare 0)", 
	};
	
	JButton       jButtonColor;
	JCheckBox     jCheckColor;
	JComboBox     jComboRelQt;
	JTextField    jTextBarcode;
	/**
	 * Check list of extra areas, backed by SHADOW_STR_LIST. Row i stands for SHADOW_KEY_LIST[i].
	 */
	JList         jList_shadow_reparti;
	JTextArea     jTextCoupon_crlf;
	JTextField    jTextCoupon_max;
	/**
	 * Check list of articles that make up a combo, backed by articleList, so row i is
	 * articleList.get(i).
	 */
	JList         jListArticles;
	JLabel        JLabelId;
	JTextField    jTextShort_Desc;
	JTextField    	jTextQt;
	JTextField    jTextMulQt;
	JTextField    jTextAccelerator;
	JTextField    jTextWeight;
	JTextField    jText_art_cauz_price;
	JTextField    jText_art_iva_perce; 
	JTextField    jText_art_sell_price1;
	JTextField    jText_art_sell_price2;
	JTextField    jText_art_sell_price3;
	JTextField    jText_art_rep_fisc;
	JTextField    jTextSecondDesc;
	JCheckBox     jCheck_art_sell_price2;
	JCheckBox     jCheck_art_sell_price3;
	JCheckBox     jCheckEnabled;
	JCheckBox     jCheckLimit;
	JCheckBox     jCheckUno;
	JCheckBox     jCheckPmenuoff;
	JCheckBox     jCheckHot_star;
	JCheckBox     jCheckHot_sale;
	JComboBox     jComboArtType;
	JComboBox     jComboArtCtag;
	JComboBox     jCombo_art_stus;
	JTextArea     jTextLongDesc;
	JList         jListArea;
	JButton       jButtonOk, jButtonCancel, jButtonAZ;
	
	/**
	 * The article being edited. dlg_load_article sets it, and save writes every field back into
	 * this same object before storing it.
	 */
	ArticleBean articleBean = null;
	/**
	 * Rows shared by jComboRelQt and jListArticles, which both read this list live through their
	 * models. dlg_load_article replaces it and puts a placeholder with key 0 at index 0, so row 0
	 * of both widgets means no article.
	 */
	ArrayList<ArticleBean> articleList = new ArrayList<ArticleBean>();

	/**
	 * Parallel arrays for the shadow list: display text and area key at the same index. They stay
	 * null until dlg_load_article fills them, and the shadow list model cannot report its size
	 * before that.
	 */
	String SHADOW_STR_LIST[] = null;
	Integer SHADOW_KEY_LIST[] = null;
	
	/**
	 * The dialog is modal on the given frame. Because the constructor only builds the layout, a
	 * caller must call dlg_load_article before making the dialog visible.
	 */
	public ArticlePropertyDialog2(javax.swing.JFrame frame) throws Exception {
		super(frame, true);
		this.build();
		this.setLocationRelativeTo(frame);
	}
	
	private void build() throws Exception {
		setTitle(I18n.s("Articolo"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		
		// gc places a label in the next cell. gcb sets gridwidth to REMAINDER, so the component
		// added with it closes the row, and each label/field pair forms one line. GridBagLayout
		// copies the constraints on each add, so one pair of objects can be shared by every
		// builder.
		GridBagConstraints gc  = new GridBagConstraints();
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(2, 2, 2, 2);
		
		GridBagConstraints gcb  = new GridBagConstraints();
		gcb.anchor = GridBagConstraints.WEST;
		gcb.gridwidth = GridBagConstraints.REMAINDER;
		gcb.insets = new Insets(2, 2, 2, 2);
			
		// Tabs are added in a fixed order, and COMPOSITE_TAB depends on the "Combo" tab staying
		// fifth.
		jTabs = new JTabbedPane(JTabbedPane.TOP);
		jTabs.addTab(I18n.s("Generale")  , buildBasic   (gc, gcb));
		jTabs.addTab(I18n.s("Visualizza"), buildViewopt (gc, gcb));
		jTabs.addTab(I18n.s("Magazzino") , buildMagazzino(gc, gcb));
		jTabs.addTab(I18n.s("Codici")    , buildAdvanced(gc, gcb));
		jTabs.addTab(I18n.s("Combo")    , buildComposite(gc, gcb));
		jTabs.addTab(I18n.s("Shadow") , buildShadow(gc, gcb));
		jTabs.addTab(I18n.s("Coupon") , buildCoupon(gc, gcb));
		getContentPane().add(jTabs, BorderLayout.CENTER);
		
		getContentPane().add(buildButtons()        , BorderLayout.LINE_END);
		
		// bind the esc key to the cancel button action for the dialog
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");

		getRootPane().getActionMap().put("escape", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}
		});		
	}
	
	/**
	 * General tab: department, description, main price with the article type, optional second and
	 * third prices, and the keyboard accelerator.
	 */
	private JPanel buildBasic(GridBagConstraints gc, GridBagConstraints gcb) throws Exception {
		JPanel jP = new JPanel();
		jP.setLayout(new GridBagLayout());

		jP.add(new JLabel(I18n.s("Reparto")), gc);
		// Single selection, because an article has exactly one area. save refuses to store the
		// article when nothing is selected here.
		jListArea = new JList(new AreaListModel());
		jListArea.setVisibleRowCount(5);
		jListArea.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jP.add(new JScrollPane(jListArea)       , gcb);
	
		jP.add(new JLabel(I18n.s("Descrizione")), gc);
		jTextShort_Desc = new JTextField(32);
		jTextShort_Desc.addFocusListener(FocusSelectAllAdapter.singleton);
		jP.add(jTextShort_Desc                  , gcb);
			
	    
		// BEGIN panel_art_sell_price1
		jP.add(new JLabel(I18n.s("Prezzo al pubblico")), gc);
		JPanel panel_art_sell_price1 = new JPanel();
		// This combo lists the type labels. Its index is turned into a type code with atCodeList
		// when saving.
		jComboArtType = new JComboBox(atLabelList);
		jComboArtType.addActionListener(this);
		panel_art_sell_price1.add(jComboArtType);

		jText_art_sell_price1 = new JTextField(6);
		jText_art_sell_price1.addFocusListener(FocusSelectAllAdapter.singleton);
		panel_art_sell_price1.add(jText_art_sell_price1);
 	 	
		jP.add(panel_art_sell_price1            , gcb);
		// END panel_art_sell_price1
	
		// BEGIN panel_art_sell_price2
		jCheck_art_sell_price2 = new JCheckBox(I18n.s("Prezzo 2"), false);
		jCheck_art_sell_price2.addActionListener(this);
		jP.add(jCheck_art_sell_price2           , gc);
		jText_art_sell_price2 = new JTextField(6);
		jText_art_sell_price2.addFocusListener(FocusSelectAllAdapter.singleton);
		jP.add(jText_art_sell_price2            , gcb);

		// Without registration 1, the second and third prices are hidden but not removed: they are
		// still loaded and parsed back in save, so their stored values are kept.
		if ( !Helper.singleton().obteniaCfg.hasRegistrationFor(1) ) {
			jCheck_art_sell_price2.setVisible(false);
			jText_art_sell_price2 .setVisible(false);
		}
		
	    // END panel_art_sell_price2
	
		// BEGIN panel_art_sell_price3
		jCheck_art_sell_price3 = new JCheckBox(I18n.s("Prezzo 3"), false);
		jCheck_art_sell_price3.addActionListener(this);
		jP.add(jCheck_art_sell_price3           , gc);
		jText_art_sell_price3 = new JTextField(6);
		jText_art_sell_price3.addFocusListener(FocusSelectAllAdapter.singleton);
		jP.add(jText_art_sell_price3            , gcb);
		
		if ( !Helper.singleton().obteniaCfg.hasRegistrationFor(1) ) {
			jCheck_art_sell_price3.setVisible(false);
			jText_art_sell_price3 .setVisible(false);
		}
		// END panel_art_sell_price3

		jP.add(new JLabel(I18n.s("Acceleratore tastiera")) , gc);
		JPanel modifierPanel = new JPanel();
		jTextAccelerator = new JTextField(6);
		jTextAccelerator.addFocusListener(FocusSelectAllAdapter.singleton);
		modifierPanel.add(jTextAccelerator);
		// Opens AzDialog. actionPerformed copies the key it suggests into jTextAccelerator, and a
		// null result leaves the field unchanged.
		jButtonAZ = new JButton(I18n.s("A-Z"));
		jButtonAZ.addActionListener(this);
	    modifierPanel.add(jButtonAZ)         ;
	    modifierPanel.add(new JLabel("opzionale: uno o piu' tasti/scorciatoia")); 
	    
		jP.add(modifierPanel                   , gcb);
		
		jP.add(new JLabel("")              , gc);
		jP.add(new JLabel("(gli articoli combinati utilizzano lo stesso acceleratore)"), gcb);

		
		return jP;
	}

	/**
	 * Display tab: availability, visibility status, text fields and the flag check boxes that save
	 * packs into the article's bit options, plus the background color choice.
	 */
	private JPanel buildViewopt(GridBagConstraints gc, GridBagConstraints gcb) {
	    JPanel jP = new JPanel();
	    jP.setLayout(new GridBagLayout());
	    
	    jP.add(new JLabel(I18n.s("ON/off")), gc);
	    jCheckEnabled = new JCheckBox(I18n.s("disponibile"), false);
	    jP.add(jCheckEnabled, gcb);

	    jP.add(new JLabel(I18n.s("Visibilita'")), gc);
	    // The items are the label strings of the status map. Load selects the label for the stored
	    // key, and save maps the chosen label back to its key.
	    jCombo_art_stus = new JComboBox(ArticleBean.art_stus_label_map().values().toArray());
	    jP.add(jCombo_art_stus                , gcb);

	    jP.add(new JLabel(""), gc);
	    jP.add(new JLabel("[Riservato] solo su ObteNia [Pubblico] anche su self"), gcb);
	    
	    jP.add(new JLabel(I18n.s("Ingredienti")), gc);
	    jTextLongDesc = new JTextArea(3, 32);
	    jTextLongDesc.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(new JScrollPane(jTextLongDesc)  , gcb);
	    
	    jP.add(new JLabel(I18n.s("Stampa indicazioni")), gc);
	    jTextSecondDesc = new JTextField(32);
	    jTextSecondDesc.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jTextSecondDesc                 , gcb);

	    jP.add(new JLabel(""), gc);
	    jP.add(new JLabel("Es: da cambiare in cassa"), gcb);

	    jP.add(new JLabel(I18n.s("Opzioni")), gc);
	    jCheckUno = new JCheckBox(I18n.s("forza un pezzo per ticket (uno)"), false);
	    jP.add(jCheckUno, gcb);

	    jP.add(new JLabel(""), gc);
	    jCheckPmenuoff = new JCheckBox(I18n.s("non stampare sul listino prezzi"), false);
	    jP.add(jCheckPmenuoff, gcb);

	    jP.add(new JLabel(""), gc);
	    jCheckHot_star = new JCheckBox(I18n.s("evidenzia articolo '*' (btn,listino,self)"), false);
	    jP.add(jCheckHot_star, gcb);

	    jP.add(new JLabel(""), gc);
	    jCheckHot_sale = new JCheckBox(I18n.s("evidenzia prezzo '$' (btn,listino,self)"), false);
	    jP.add(jCheckHot_sale, gcb);


	    jP.add(new JLabel(""), gc);
	    // When checked, the color is automatic and the color button is disabled. save then stores
	    // -2 instead of an RGB value.
	    jCheckColor = new JCheckBox(I18n.s("colore automatico"), true);
	    jCheckColor.addActionListener(this);
	    jP.add(jCheckColor                       , gcb);

	    jP.add(new JLabel(""), gc);
	    jButtonColor = new JRoundButton(I18n.s("auto"), null, 2);
	    jButtonColor.addActionListener(this);
	    jP.add(jButtonColor, gcb);

	    return jP;
	}

	/**
	 * Stock tab: a quantity limit, an optional link to another article's quantity, and a
	 * multiplier. The three fields are enabled only while jCheckLimit is checked.
	 */
	private JPanel buildMagazzino(GridBagConstraints gc, GridBagConstraints gcb) {
	    JPanel jP = new JPanel();
	    jP.setLayout(new GridBagLayout());
	    
	    jCheckLimit = new JCheckBox(I18n.s("Limite quantita'"), false);
	    jCheckLimit.addActionListener(this);
	    jP.add(jCheckLimit      , gc);
	    
	    jTextQt = new JTextField(6);
	    jTextQt.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jTextQt 			, gcb);

	    jP.add(new JLabel(I18n.s("Collega la quantita' all'articolo")), gc);
	    jComboRelQt = new JComboBox();
	    jComboRelQt.setToolTipText("Nel caso di articolo collegato (padre) occorre aggiungere se' stesso per scalare correttamente le quanita'");
	    // getSize and getElementAt read articleList on every call, so the combo follows whichever
	    // list dlg_load_article last installed. Items are description strings, and row 0 is the "-
	    // off -" placeholder.
	    jComboRelQt.setModel(new DefaultComboBoxModel() {
	        
	        public int getSize() { return articleList.size();}
	        
	        // index -1 only notifies listeners that the contents changed
	        public Object getElementAt(int index) {
	            if (index == -1) { this.fireContentsChanged(this, 0, this.getSize()); return null; }
	            return articleList.get(index).getShort_Desc();
	        }
	    });
	    jP.add(jComboRelQt, gcb);

	    
	    jP.add(new JLabel(I18n.s("Moltiplicatore")), gc);
		jTextMulQt = new JTextField(6);
		jTextMulQt.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jTextMulQt      , gcb);
	    
	    return jP;
	}

	/**
	 * Codes tab: read-only id, weight, EAN13 barcode, deposit and VAT amounts, fiscal department
	 * and an editable goods class.
	 */
	private JPanel buildAdvanced(GridBagConstraints gc, GridBagConstraints gcb) throws Exception {
	    JPanel jP = new JPanel();
	    jP.setLayout(new GridBagLayout());
	    
	    jP.add(new JLabel(I18n.s("Id")), gc);
	    JLabelId = new JLabel();
	    jP.add(JLabelId                           , gcb);

	    jP.add(new JLabel(I18n.s("Importanza (auto)")), gc);
	    jTextWeight = new JTextField(6);
	    jTextWeight.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jTextWeight                        , gcb);
	    
	    jP.add(new JLabel(I18n.s("Codice a barre EAN13")), gc);
	    jTextBarcode = new JTextField(13);
	    jTextBarcode.addFocusListener(FocusSelectAllAdapter.singleton);
	    jTextBarcode.addActionListener(this);
	    // Consuming Enter in keyPressed stops the key before the field's and the root pane's key
	    // bindings see it. Enter typed or sent by a scanner therefore stays in the barcode field
	    // and does not press the default OK button.
	    jTextBarcode.addKeyListener(new KeyAdapter(){
	        public void keyPressed(KeyEvent keyEvent) {
	            if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) keyEvent.consume();
	        }            
	    });
	    
	    jP.add(jTextBarcode                       , gcb);

	    jP.add(new JLabel(I18n.s("Cauzione (scorporo)")), gc);
	    jText_art_cauz_price = new JTextField(6);
	    jText_art_cauz_price.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jText_art_cauz_price               , gcb);
	
	    jP.add(new JLabel(I18n.s("Perc. iva (scorporo)")), gc);
	    jText_art_iva_perce = new JTextField(6);
	    jText_art_iva_perce.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jText_art_iva_perce                , gcb);

	    jP.add(new JLabel(I18n.s("Rep.fiscale")), gc);
	    jText_art_rep_fisc = new JTextField(6);
	    jText_art_rep_fisc.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jText_art_rep_fisc, gcb);
	    jP.add(new JLabel("")    , gc);
	    jP.add(new JLabel("0 off, 1 default"), gcb);

	    
		// Only the fiscal department field is hidden; its label and hint stay visible. save still
		// parses the hidden field, so it must hold an integer.
		if ( !Helper.singleton().obteniaCfg.hasRegistrationFor(1) ) {
		    jText_art_rep_fisc    .setVisible(false);
		}
	    
	    jP.add(new JLabel(I18n.s("Classe merce")), gc);
	    jComboArtCtag = new JComboBox();
	    // Editable, so a class not yet used by any article can be typed in. save reads the
	    // editor's text rather than the selected item.
	    jComboArtCtag.setEditable(true);
	    jP.add(jComboArtCtag, gcb);
	
	    return jP;
	}

	private JPanel buildShadow(GridBagConstraints gc, GridBagConstraints gcb) throws Exception{
	    JPanel jP = new JPanel();
	    jP.setLayout(new GridBagLayout());

	    jP.add(new JLabel("")        , gc);
	    jP.add(new JLabel(I18n.s("<html>Mostra il bottone anche nei seguenti reparti:")), gcb);
	    
	    jP.add(new JLabel(I18n.s("Shadow")), gc);
	    jList_shadow_reparti = new JCheckboxList();
	    // Reads SHADOW_STR_LIST on each call. Calling getElementAt with -1 only fires a
	    // contents-changed event, which is how dlg_load_article makes the list refresh after it
	    // replaces the arrays.
	    jList_shadow_reparti.setModel(new AbstractListModel(){
	        public int getSize() { return SHADOW_STR_LIST.length; }
	        public Object getElementAt(int index) {
	            if (index == -1) { this.fireContentsChanged(this, 0, this.getSize()); return null; }
	            return SHADOW_STR_LIST[index];
	        }
	    });
	    jList_shadow_reparti.setVisibleRowCount(8);
	    jList_shadow_reparti.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    jP.add(new JScrollPane(jList_shadow_reparti), gcb);
	
	    return jP;
	}

	/**
	 * Coupon tab: the coupon codes typed one per line, and the maximum number of uses, which save
	 * parses as an integer.
	 */
	private JPanel buildCoupon(GridBagConstraints gc, GridBagConstraints gcb) throws Exception{
	    JPanel jP = new JPanel();
	    jP.setLayout(new GridBagLayout());

	    jP.add(new JLabel("")        , gc);
	    jP.add(new JLabel(I18n.s("<html>Elenca i codici coupon associati a questo bottone, uno per riga:")), gcb);
	    
	    jP.add(new JLabel(I18n.s("Coupon")), gc);
	    jTextCoupon_crlf = new JTextArea(10, 10);
	    jTextCoupon_crlf.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(new JScrollPane(jTextCoupon_crlf), gcb);

	    jP.add(new JLabel(""), gc                  );
	    jP.add(new JLabel(I18n.s("<html>Esempio [800112233552] tipo barcode, [sconto10] associato a sconto 10%")), gcb  );

	    jP.add(new JLabel(I18n.s("Max utilizzi")), gc);
	    jTextCoupon_max = new JTextField(6);
	    jTextCoupon_max.addFocusListener(FocusSelectAllAdapter.singleton);
	    jP.add(jTextCoupon_max, gcb);

	    jP.add(new JLabel(""), gc                  );
	    jP.add(new JLabel(I18n.s("<html>Numero massimo di riutilizzi dello stesso coupon<br/>Esempio [1] consuma subito [2] max 2 volte [9999] infinito")), gcb  );
	
	    return jP;
	}

	/**
	 * Combo tab, enabled only for types 10 and 70. The selected rows become the article's CSV of
	 * component keys in save.
	 */
	private JPanel buildComposite(GridBagConstraints gc, GridBagConstraints gcb) {
	    JPanel jP = new JPanel();
	    jP.setLayout(new GridBagLayout());

	    jP.add(new JLabel(""), gc);
	    jP.add(new JLabel(I18n.s("<html>Cliccando su questo elemento, si attivano automaticamente<br/>i seguenti articoli:")), gcb);
	    jP.add(new JLabel(I18n.s("Composizione")), gc);
	    
	    jListArticles = new JCheckboxList();
	    // Same live-read and -1 refresh hook as the other list models, here backed by articleList.
	    jListArticles.setModel(new AbstractListModel(){
	        public int getSize() { return articleList.size();}
	        public Object getElementAt(int index) {
	            if (index == -1) { this.fireContentsChanged(this, 0, this.getSize()); return null; }
	            return articleList.get(index).getShort_Desc();
	        }            
	    });
	    jListArticles.setVisibleRowCount(15);
	    jListArticles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    jP.add(new JScrollPane(jListArticles), gcb);

	    return jP;
	}
	
	/**
	 * Buttons go in a vertical box on the right edge. The empty labels are spacers above and
	 * between OK and Cancel.
	 */
	private JPanel buildButtons() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(new JLabel(" "));
		jButtonOk = new JButton(I18n.s("Ok"));
		jButtonOk.setDefaultCapable(true);
		jButtonOk.addActionListener(this);
		panel.add(jButtonOk);
		panel.add(new JLabel(" "));

		jButtonCancel = new JButton(I18n.s("Annulla"));
		jButtonCancel.addActionListener(this);
		panel.add(jButtonCancel);
		
		return panel;
	}
	
    /**
     * One listener for all buttons and check boxes, chosen by event source. Any exception, such as
     * a failed check or a NumberFormatException from save, is logged and shown with its message
     * passed through I18n. The dialog then stays open, because dispose comes only after save
     * returns.
     */
    public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				this.dispose();
			} else if (e.getSource().equals(jButtonOk)) {
				// save runs first. If it throws, dispose is skipped, so the user can correct the
				// field.
				this.save();
				this.dispose();
			}  else if (e.getSource().equals(jButtonAZ)) {
				AzDialog azDialog = new AzDialog(this);
				String suggest = azDialog.dialog();
				if (suggest!=null) this.jTextAccelerator.setText(suggest);
			} else if (e.getSource().equals(jCheck_art_sell_price2)) {
				this.jText_art_sell_price2.setEnabled(this.jCheck_art_sell_price2.isSelected());
			} else if (e.getSource().equals(jCheck_art_sell_price3)) {
				this.jText_art_sell_price3.setEnabled(this.jCheck_art_sell_price3.isSelected());
			} else if (e.getSource().equals(jCheckLimit)) {
			    // Turning the limit on enables the three stock fields and resets them to a
			    // quantity of 10 and a multiplier of 1. Turning it off writes -1, which save
			    // stores as the quantity. When loading, an available quantity of -1 is read as no
			    // limit.
			    if (jCheckLimit.isSelected()) {
			        this.jTextQt.setEnabled(true);
			        this.jComboRelQt.setEnabled(true);
			        this.jTextMulQt.setEnabled(true);
			        this.jTextQt.setText("10");
			        this.jTextMulQt.setText("1");
			    } else {
			        this.jTextQt.setEnabled(false);
		            this.jComboRelQt.setEnabled(false);
		            this.jTextMulQt.setEnabled(false);
		            this.jTextQt.setText("-1");
			    }
			} else if (e.getSource().equals(jButtonColor)) {
				Color newColor = JColorChooser.showDialog(this,    "Background Color", jButtonColor.getBackground());
				// null when the chooser is cancelled
				if (newColor!=null) {
					((JRoundButton) this.jButtonColor).setButColor(newColor);
					// Masking with 0xFFFFFF drops the alpha byte. For example, opaque red has
					// getRGB() 0xFFFF0000, which becomes 0xFF0000: a non-negative value that
					// cannot clash with the -2 used for automatic color. Choosing a color also
					// unticks the automatic box, so save stores the chosen value.
					jButtonColor.setText(ObteniaCfg.int_to_hex6(newColor.getRGB() & 0xFFFFFF));
					jCheckColor.setSelected(false);
				}
			} else if (e.getSource().equals(jCheckColor)) {
				if (jCheckColor.isSelected()) {
					jButtonColor.setEnabled(false);
				} else {
					jButtonColor.setEnabled(true);
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, "exception", ex);
			javax.swing.JOptionPane.showMessageDialog(this, I18n.s(ex.getMessage()));
		}
	}
	
	// at_code > 0 presets the type of a new article, -2 clones the existing one
	public void dlg_load_article(Integer art_key, int at_code) throws Exception {
	    // Copies one article into every widget and rebuilds the lists each time, because areas and
	    // articles may have changed since the last load.
	    log.fine("dlg_load_article art_key=" + art_key);

	    // Placeholder with key 0 put in front of the article list. Row 0 of the linked-quantity
	    // combo and of the composite list therefore stands for no article.
	    ArticleBean emptyArticle = new ArticleBean();
	    emptyArticle.setArt_key(0);
	    emptyArticle.setShort_Desc("- off - ");
	    
	    ArticleCache.singleton();
	    articleList = ArticleCache.selectArticlesNormal(false);
	    articleList.add(0, emptyArticle);
	    
		// A null result, meaning no cached article for this key, starts a new article whose type
		// is preset only when at_code is positive. Cloning bumps the weight by one and keeps the
		// loaded id label unchanged.
		articleBean = ArticleCache.singleton().articleData(art_key);
		if (articleBean==null) {
		    articleBean = new ArticleBean();
		    if (at_code>0) articleBean.setArtType(at_code);
		    JLabelId.setText("new");
		} else {
		    if (at_code==-2){
		        articleBean = articleBean.new_articlebean_by_clone();
		        articleBean.setArtWeight(articleBean.getArtWeight()+1);
		    } else {
		        JLabelId.setText("" + articleBean.getArt_key());
		    }
		}
		
		jTextShort_Desc.setText(articleBean.getShort_Desc());
		jTextSecondDesc.setText(articleBean.getArt_second_desc());
		jTextLongDesc.setText(articleBean.getLong_Desc());
		jTextBarcode.setText(articleBean.getArt_barcode_ean13());
		jTextCoupon_crlf.setText(articleBean.getArt_coupon_crlf());
		
		// The class combo is rebuilt from the distinct non-empty classes in the article table,
		// after a blank first entry. The article's own class is then written into the editor, so
		// it shows even when the list has no matching item.
		jComboArtCtag.removeAllItems();
		jComboArtCtag.addItem("");
		DbSelect selectClass = new DbSelect("select distinct art_ctag from article order by art_ctag");
		while(selectClass.rs.next()) {
		    String ctag = selectClass.rs.getString(1);
		    if (ctag!=null && !ctag.equals("")) {
		        jComboArtCtag.addItem(ctag);
		    }
		}
		selectClass.close();
		String artCtag = articleBean.getArtCtag();
		if (artCtag!=null) jComboArtCtag.getEditor().setItem(artCtag);
		
		// An available quantity of -1 means no limit, so the check box is cleared and the three
		// stock fields are disabled, matching what actionPerformed does.
		if (articleBean.getArt_avail_qt()==-1) {
	         this.jCheckLimit.setSelected(false);
	         this.jTextQt.setEnabled(false);
	         this.jComboRelQt.setEnabled(false);
	         this.jTextMulQt.setEnabled(false);
		} else {
		    this.jCheckLimit.setSelected(true);
            this.jTextQt.setEnabled(true);
            this.jComboRelQt.setEnabled(true);
            this.jTextMulQt.setEnabled(true);		    
		}
		
		jTextQt    .setText("" + articleBean.getArt_real_qt());
		
		// Finds the row whose key equals the linked article key, defaulting to row 0 ("- off -")
		// when none matches. Calling getElementAt with -1 then fires a contents-changed event, so
		// the combo redraws from the new articleList.
		int indexToFind = articleBean.getArt_rel_qt();
		jComboRelQt.setSelectedIndex(0);
		for (int i=0; i<articleList.size(); i++) {
		    if (indexToFind==articleList.get(i).getArt_key()) {
		        jComboRelQt.setSelectedIndex(i);
		        break;
		    }
		}
		jComboRelQt.getModel().getElementAt(-1);
		jTextMulQt .setText("" + articleBean.getArt_mul_qt());
		
		// Amounts are shown through CentInteger and parsed back by CentInteger.parseInt in save.
		jText_art_sell_price1 .setText(CentInteger.toString(articleBean.getArt_sell_price1()           , false)  );
		jText_art_sell_price2 .setText(CentInteger.toString(articleBean.getArt_sell_price2()           , false)  );
		jText_art_sell_price3 .setText(CentInteger.toString(articleBean.getArt_sell_price3()           , false)  );
		jText_art_rep_fisc    .setText("" + articleBean.getArt_rep_fisc());
		// Each flag is tested by masking the bit options. The price 2 and 3 fields are enabled
		// only when their flag is set, the same as clicking their check boxes.
		boolean price2_checked = (articleBean.getArt_Bitopt() & ArticleBean.ART_BITOPT_PRICE2)>0;
		this.jCheck_art_sell_price2.setSelected(price2_checked);
		this.jText_art_sell_price2.setEnabled(price2_checked);

		boolean price3_checked = (articleBean.getArt_Bitopt() & ArticleBean.ART_BITOPT_PRICE3)>0;
		this.jCheck_art_sell_price3.setSelected(price3_checked);
		this.jText_art_sell_price3.setEnabled(price3_checked);
		
		jText_art_cauz_price  .setText(CentInteger.toString(articleBean.getArt_cauz_price(), false)  );
		jText_art_iva_perce   .setText(CentInteger.toString(articleBean.getArt_iva_perce() , false)  );
			
		jTextAccelerator.setText(articleBean.getAccKey());
		if (articleBean.getArtWeight()==null) {
		    jTextWeight.setText("");
		} else {
		    jTextWeight.setText("" + articleBean.getArtWeight());
		}
		jCheckEnabled.setSelected(articleBean.isArt_Enabled());
		jCheckUno.setSelected((articleBean.getArt_Bitopt() & ArticleBean.ART_BITOPT_UNO)>0);
		jCheckPmenuoff.setSelected((articleBean.getArt_Bitopt() & ArticleBean.ART_BITOPT_PMENUOFF)>0);
		jCheckHot_star.setSelected((articleBean.getArt_Bitopt() & ArticleBean.ART_BITOPT_HOT_STAR)>0);
		jCheckHot_sale.setSelected((articleBean.getArt_Bitopt() & ArticleBean.ART_BITOPT_HOT_SALE)>0);

		// A null maximum is shown as 1, so a save without editing stores 1.
		if (articleBean.getArt_coupon_max()==null) {
		    jTextCoupon_max.setText("1");
		} else {
		    jTextCoupon_max.setText("" + articleBean.getArt_coupon_max());
		}
		
		jCombo_art_stus.setSelectedItem(ArticleBean.art_stus_label_map().get(articleBean.getArt_Stus()));
		
		// -2 means automatic color
		if (articleBean.getArt_bgcolor()!=-2){
			Color c = new Color(articleBean.getArt_bgcolor());
			((JRoundButton) jButtonColor).setButColor(c);
		    jButtonColor.setText(ObteniaCfg.int_to_hex6(c.getRGB() & 0xFFFFFF));
			jCheckColor.setSelected(false);
			jButtonColor.setEnabled(true);
		} else {
			jButtonColor.setText("auto");
			jCheckColor.setSelected(true);
			jButtonColor.setEnabled(false);
		}	
		// The type combo is made visible again on every load, then hidden only for type 10. If the
		// stored type is not in atCodeList, the combo keeps its previous selection.
		jComboArtType.setVisible(true);
		for (int i=0; i<atCodeList.length; i++) {
			if (atCodeList[i].equals(articleBean.getArtType())) {
				jComboArtType.setSelectedIndex(i); 
				if (atCodeList[i].equals(10)) {
					jComboArtType.setVisible(false);
				}
				break;
			}
		}
	
		// Reparto
		((AreaListModel)jListArea.getModel()).refresh();
		int areaIndex = ((AreaListModel)jListArea.getModel()).getIndexFromAreaKey(articleBean.getArtArea());
		
		if( areaIndex < 0 ){
			jListArea.clearSelection();
		}
		else{
			jListArea.setSelectedIndex(areaIndex);
		}

		// Only types 70 and 10 use the component list. Rows whose key appears in the article's
		// day-menu CSV are selected. For other types the tab is disabled and the selection
		// cleared, so save stores null component keys.
		if (articleBean.getArtType()==70 || articleBean.getArtType()==10) {
		    jTabs.setEnabledAt(COMPOSITE_TAB, true);
		    if (articleBean.getArtType()==70) jTabs.setTitleAt(COMPOSITE_TAB, I18n.s("Combo scelta"));
		    else jTabs.setTitleAt(COMPOSITE_TAB, I18n.s("Combo menu"));
		    this.jListArticles.clearSelection();
		    CommaField today_keys = new CommaField(articleBean.getdaymenu_keys());
		    for (int i=0; i<articleList.size(); i++) {
		        if (today_keys.contains(articleList.get(i).getArt_key())) {
		            this.jListArticles.addSelectionInterval(i, i);
		        } 
		    }
		    this.jListArticles.getModel().getElementAt(-1);
		    
		} else {
		    jTabs.setEnabledAt(COMPOSITE_TAB, false);
		    this.jListArticles.clearSelection();
		}

		ArrayList<AreaBean> areaList = AreaFactory.selectAll();
		// The arrays are sized one larger than the area count so index 0 can hold "- off -" with
		// key 0. For example, three areas give arrays of length 4 with keys 0, then the three area
		// keys.
		SHADOW_STR_LIST = new String[areaList.size()+1];
		SHADOW_KEY_LIST = new Integer[areaList.size()+1];
		int x=0;
		SHADOW_STR_LIST[x] = "- off -";
		SHADOW_KEY_LIST[x] = 0;
		x++;
		for (AreaBean areaBean : areaList) {
		    SHADOW_STR_LIST[x] = areaBean.getAreaDesc();
		    SHADOW_KEY_LIST[x] = areaBean.getAreaKey();
		    x++;
		}
		jList_shadow_reparti.clearSelection();
		// The selection is cleared before the refresh event, so old indices do not point into the
		// new arrays. The rows whose keys are in the article's shadow CSV are then selected.
		jList_shadow_reparti.getModel().getElementAt(-1);
		CommaField selectedArea = new CommaField(articleBean.getArt_Shadow_Csv());
		for (int i=0; i<SHADOW_KEY_LIST.length; i++) {
		    if (selectedArea.contains   (SHADOW_KEY_LIST[i])) {
		        this.jList_shadow_reparti.addSelectionInterval(i, i);
		    } 
		}
		
		// Each load starts on the first tab with OK as the default button for Enter, puts focus on
		// the area list, and packs to fit the loaded contents.
		jTabs.setSelectedIndex(0);
		
		getRootPane().setDefaultButton(this.jButtonOk);
		jListArea.grabFocus();
		this.pack();
		
	}
	
	/**
	 * Writes every field back into articleBean, checks the rules the dialog enforces, and stores
	 * the bean through ArticleCache. Integer fields use new Integer, so empty or non-numeric text
	 * throws NumberFormatException. Only the multiplier and the weight accept empty text. If
	 * anything throws, the bean may already be partly changed, but saveBean is not reached.
	 */
	private void save() throws Exception{
		
		articleBean.setShort_Desc(jTextShort_Desc.getText());
		articleBean.setArt_second_desc(jTextSecondDesc.getText());
	
		articleBean.setLong_Desc(jTextLongDesc.getText());
		articleBean.setArt_coupon_crlf(jTextCoupon_crlf.getText());
		articleBean.setArt_barcode_ean13(jTextBarcode.getText());
		articleBean.setArtCtag(jComboArtCtag.getEditor().getItem().toString());

		// The combo index is used as an index into articleList, so row 0 stores key 0, meaning no
		// link.
		articleBean.setArt_rel_qt    (articleList.get(jComboRelQt.getSelectedIndex()).getArt_key());
		articleBean.setArt_real_qt   (new Integer(jTextQt     .getText()));

		if ("".equals(jTextMulQt.getText())) {
		    articleBean.setArt_mul_qt(1);
		} else {
		    articleBean.setArt_mul_qt(new Integer(jTextMulQt.getText()));
		}
		articleBean.setArt_sell_price1(new Integer(CentInteger.parseInt(jText_art_sell_price1.getText())));
		articleBean.setArt_sell_price2(new Integer(CentInteger.parseInt(jText_art_sell_price2.getText())));
		articleBean.setArt_sell_price3(new Integer(CentInteger.parseInt(jText_art_sell_price3.getText())));
		articleBean.setArt_rep_fisc(new Integer(jText_art_rep_fisc.getText()));
		articleBean.setArt_cauz_price(new Integer(CentInteger.parseInt(jText_art_cauz_price.getText())));
		articleBean.setArt_iva_perce(new Integer(CentInteger.parseInt(jText_art_iva_perce.getText())));
		articleBean.setAccKey(jTextAccelerator.getText());
		// The bit options are rebuilt from zero, so only the seven flags shown as check boxes
		// survive a save. The enabled check box is stored as one of these bits.
		int bitopt = 0;
		if (this.jCheck_art_sell_price2.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_PRICE2;
		if (this.jCheck_art_sell_price3.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_PRICE3;
		if (this.jCheckEnabled.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_ENABLED;
		if (this.jCheckUno.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_UNO;
		if (this.jCheckPmenuoff.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_PMENUOFF;
		if (this.jCheckHot_star.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_HOT_STAR;
		if (this.jCheckHot_sale.isSelected()) bitopt = bitopt + ArticleBean.ART_BITOPT_HOT_SALE;
		articleBean.setArt_coupon_max(new Integer(jTextCoupon_max.getText()));
		articleBean.setArt_Bitopt(bitopt);
		
		// Reverse lookup from the selected label to its status key. The first key whose label
		// matches wins, and if none matches the status is left as loaded.
		Map<Integer, String> mappa = ArticleBean.art_stus_label_map();

        for(Iterator<Integer> it =  mappa.keySet().iterator(); it.hasNext(); ) {
            Integer key=it.next();
            String value = (String)mappa.get(key);
            
            if (value.equals(jCombo_art_stus.getSelectedItem())) {
                articleBean.setArt_Stus(key);
                break;
            }
        }
		
		// Reparto
		if(jListArea.getSelectedIndex() == -1){
			throw new Exception("Seleziona un reparto");			
		}
		else{
			articleBean.setArtArea(((AreaListModel)jListArea.getModel()).getAreaKeyFromIndex(jListArea.getSelectedIndex()));
		}
		
		if (jTextWeight.getText().equals("")) {
		    articleBean.setArtWeight(null);
		} else {
		    articleBean.setArtWeight(new Integer(jTextWeight.getText()));
		}
		
		// Automatic color is stored as -2. Otherwise the button's background is stored with its
		// alpha byte removed.
		if (this.jCheckColor.isSelected()) {
			articleBean.setArt_bgcolor(-2);
		} else {
			Color c = this.jButtonColor.getBackground();
	        articleBean.setArt_bgcolor(c.getRGB() & 0xFFFFFF);
		}
		
		
		
		// The combo index is turned into a code through the parallel array, for example index 1
		// becomes 30. Type 70 must list at least one component article or save stops here.
		int at_code_index = this.jComboArtType.getSelectedIndex();
		articleBean.setArtType(this.atCodeList[at_code_index]);
		CommaField selectedArt = new CommaField();
		int indices[] = jListArticles.getSelectedIndices();
		if (articleBean.getArtType()==70 && indices.length <= 0) {
		    throw new Exception("Selezionare almeno un articolo nel Menu");
		}
		for (int index : indices) {
		    selectedArt.add(articleList.get(index).getArt_key(), true);
		}
		// An empty selection stores null rather than an empty CSV.
		if (selectedArt.getCsv().equals("")) articleBean.setdaymenu_keys(null);
		else                                 articleBean.setdaymenu_keys(selectedArt.getCsv());

		// type 37 descriptions always start with "mcd"
		if (articleBean.getArtType()==37) {
			if( (articleBean.getShort_Desc() != null) && (! articleBean.getShort_Desc().equals("")) ){
				if( !  articleBean.getShort_Desc().startsWith("mcd") ){
					articleBean.setShort_Desc("mcd " + articleBean.getShort_Desc());
				}
			}
			else{
				articleBean.setShort_Desc("mcd");
			}
		}
		
		// selecting "- off -" clears all shadow areas
		indices = jList_shadow_reparti.getSelectedIndices();
		CommaField selectedArea = new CommaField();  
		for (int i : indices) {
		    if (SHADOW_KEY_LIST[i]==0) {
		        selectedArea = new CommaField();
		        break;
		    }
		    selectedArea.add(SHADOW_KEY_LIST[i], true);
		}
		articleBean.setArt_Shadow_Csv(selectedArea.getCsv());
		
		// Storage goes through the cache singleton, the same object dlg_load_article read from.
		ArticleCache.singleton().saveBean(articleBean);
		
	}
	
}
