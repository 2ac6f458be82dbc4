/*
 * Point-of-sale ticket editor panel that shows the current cart in a table, with a command line
 * and total, a tabbed input area and a change-due row. It registers with the TicketOne singleton
 * as a listener, so every cart change comes back through data_biz_changed, which refreshes the
 * table, total, change fields and modifier list. Keystrokes, keypad buttons and list picks flow
 * into evalCommandLine or evalListComplition, which call TicketOne mutators. Each row command
 * targets the selected table row, or the last row when none is selected. The shared state is
 * cart_total, the table selection and which model the completion list currently shows.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obtenia.biz.BizListener;
import obtenia.biz.TicketOne;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

/**
 * Acts as its own key, action and business listener, so the handlers below branch on the event's
 * source component to decide what to do.
 */
public final class TicketPanel2 extends JPanel
		implements BizListener, KeyListener, ActionListener {

	private static Logger log = Logger.getLogger(TicketPanel2.class.getName());
	

	JTable      jTable_ticket_items;
	JScrollPane jScrollItems;
	JTextField  jTextCommandLine;
	JButton     jButtonPrintQuick;
    JButton     jButtonPrintOne;
    JButton     jButtonPrintOpt;
	JButton     jButtonCut;
	private JTextField jTextTotal;
	private JRoundButton jButtonSearch;

	/**
	 * These characters are typed into the command line by the keypad and matched by the patterns
	 * in evalCommandLine. CLEAR and COUPON are handled directly in actionPerformed and never reach
	 * the command line.
	 */
	final static char CMD_PLUS='+';
	final static char CMD_MINUS='-';
	final static char CMD_QT='=';
	final static char CMD_PREZZO='$';
	final static char CMD_RESTO=';';
	final static char CMD_CLEAR='~';
	final static char CMD_COUPON='&';
	    
	/**
	 * Maps each keypad button to the character it types; actionPerformed looks this up only after
	 * the toolbar buttons have been ruled out.
	 */
	private HashMap<JButton,Character> butHash09=new HashMap<JButton,Character>();

	/**
	 * The same JList shows either the modifiers of the current row or article completions, and
	 * evalListComplition tells the two modes apart by model identity, not by content.
	 */
	ComplitionListModel complitionListModel;
	ModifierListModel modifierListModel;
	JList jListComplition;

	/**
	 * Change due for each of the four offered amounts, written by evalRest; left blank when the
	 * amount does not cover the total.
	 */
	JTextField jTextRest5;
	JTextField jTextRest10;
	JTextField jTextRest20;
	JTextField jTextRest50;

	/**
	 * Amounts the customer might hand over; the first three are editable, and the fourth is
	 * recomputed by evalRest.
	 */
	JTextField jTextGave5;
	JTextField jTextGave10;
	JTextField jTextGave20;
	JTextField jTextGave50;

	/**
	 * Cart total in the units CentInteger uses, copied from TicketOne in data_biz_changed only
	 * while the table has rows; evalRest and the change command read it.
	 */
	int cart_total=0;
	/**
	 * Selection captured in keyPressed and compared in keyReleased: if an arrow key left it
	 * unchanged, the cursor was at the edge, so focus jumps back to the command line.
	 */
	int prevListItems=-1;
	int prevListComplition=-1;

	/**
	 * Compiled lazily on the first call to evalCommandLine and then reused.
	 */
	private Pattern reg_accel;
	private Pattern reg_compl;
	private Pattern reg_plus;
	private Pattern reg_prezzo;

	/**
	 * Static, so it is compiled once and shared by every instance of the panel.
	 */
	private static Pattern reg_qt=null;
    private static Pattern reg_inp_ean13=null;

    /**
     * Created on first use in changeOneSelectedItem and reused afterwards.
     */
    TicketItemChangeDialog ticketItemChangeDialog=null;
    
	/**
	 * The UI is built before registering, so a callback to data_biz_changed always finds the table
	 * and fields in place.
	 */
	public TicketPanel2() throws Exception {
		build();  // costruisce l'intera interfaccia grafica
		TicketOne.singleton().addListener(this); //attiva funzione di callback data_biz_changed
	}

	private void build() throws Exception {
        this.setLayout(new GridBagLayout());

		// il ciclo del fuoco resta all'interno del pannello
		this.setFocusCycleRoot(true);

        // Gives the scrolling table the full row and all the extra vertical space; the other
        // sections keep their preferred heights.
        GridBagConstraints cScroll = new GridBagConstraints();
        cScroll.gridwidth = GridBagConstraints.REMAINDER;
        cScroll.fill=GridBagConstraints.BOTH;
        cScroll.weighty = 1;

        GridBagConstraints c2 = new GridBagConstraints();
        c2.gridwidth = GridBagConstraints.REMAINDER;
        c2.fill=GridBagConstraints.BOTH;

        // Left at defaults and used for fixed-size labels in the summary row.
        GridBagConstraints c1 = new GridBagConstraints();
        new GridBagConstraints().gridwidth = GridBagConstraints.REMAINDER;

        // Stretches horizontally; buildSummary receives it as its second parameter for the command
        // line and total fields.
        GridBagConstraints c3 = new GridBagConstraints();
        c3.fill=GridBagConstraints.HORIZONTAL;
        c3.weightx = 1;

		{
	        this.add(buildToolBar(),c2);
		}
		
		// TICKET LIST ------------------------------------------------------------------------
		{
		    jTable_ticket_items = new JTable(new TicketListModel());
		    jTable_ticket_items.getTableHeader().setReorderingAllowed(false);
		    
			// Percentage scale read per host, 100 by default. The row height is taken from the
			// already enlarged font, so the scale applies to both: with k=100 and a 12-point base
			// font, the font becomes 15.6 and the row about 25 pixels.
			int k=Helper.singleton().obteniaCfg.intRegProperty("gui.sconitems.$hostname.dimpix", 100);
		    
		    Font f = jTable_ticket_items.getFont();
		    f = f.deriveFont( (float) 1.3 * k/100 * f.getSize() );
		    jTable_ticket_items.setFont(f);
		    int rh = (int)( (float)1.6 * k/100 * f.getSize() ); 
		    jTable_ticket_items.setRowHeight( rh );
		    TableColumn column = null;
		    TableColumnModel col_model = jTable_ticket_items.getColumnModel();

		    // Sum of the preferred column widths; it sizes the scroll pane, plus 40 pixels for the
		    // scrollbar and border.
		    int acc=0;
		    int MAXV=jTable_ticket_items.getModel().getColumnCount();
		    for (int v = 0; v < MAXV; v++) {
		      column = col_model.getColumn(v);
		      column.setPreferredWidth(((TicketListModel)jTable_ticket_items.getModel()).getColumnWidth(v));
		      // Column 1 wraps long text over several lines and column 2 is right-aligned; the
		      // other columns keep the default renderer.
		      if(v==1) {
		    	  column.setCellRenderer(new MultilineCellRenderer());
		      } else		    
		      if(v==2) {
		          DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		          renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		          column.setCellRenderer(renderer);		    	  
		      }
		      acc+=((TicketListModel)jTable_ticket_items.getModel()).getColumnWidth(v);
		    }
		    
		    jTable_ticket_items.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		    jTable_ticket_items.setName("jTable_ticket_items");

		    // disabilita il comportamento standard di passare alla prossima cella quando preme "invio"
		    jTable_ticket_items.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				    .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");

		    jTable_ticket_items.addKeyListener(this);
			// A click on column 1 or 2 opens the item change dialog; a click anywhere refreshes
			// the modifier list for the row.
			jTable_ticket_items.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me){
					try {
						int col=jTable_ticket_items.columnAtPoint(me.getPoint());
						if(col>=1 && col<3) {
							changeOneSelectedItem();
						}
						showModifiers();
					} catch (Exception e) { GuiUtils.showException(null, e); }
				}
				
			});
			
		    jScrollItems=new JScrollPane(jTable_ticket_items);
		    // The minimum size matches the preferred size, so the grid layout cannot squeeze the
		    // table narrower than its columns.
		    jScrollItems.setPreferredSize(new Dimension(acc+40, 80));
		    jScrollItems.setMinimumSize(new Dimension(acc+40, 80));
		    this.add(jScrollItems,cScroll);
		}
		
		// COMMAND LINE e TOTALE  ------------------------------------------------------------
		{
			this.add(buildSummary(c1,c3),c2);
		}
		

		// TAB panel di inserimento: editor, tastiera a schermo, ecc...
		{
			// Tabs sit on the right edge, with a font enlarged 1.7 times for touch use.
			JTabbedPane jTabbedPane = new JTabbedPane(JTabbedPane.RIGHT);

			Font f = jTabbedPane.getFont();
			f=f.deriveFont(1.7f*f.getSize());
			jTabbedPane.setFont(f);

			jTabbedPane.addTab(I18n.s("E"), null, build09(),
							"Editor di riga");		        
			jTabbedPane.addTab(I18n.s("K"), null, buildVariazioni(),
							"Ricerca articoli tramite tastiera");		        
			jTabbedPane.addTab(I18n.s("G"), null, buildGraphic(),
							"Grafico delle casse");
			jTabbedPane.addTab(I18n.s("M"), null, buildMessages(),
								"Messaggi multicast delle casse");		        

			this.add(jTabbedPane,c2);

			// Each tab switch saves the index in the per-host registry so the next start reopens
			// the same tab.
			jTabbedPane.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					try {
					    JTabbedPane jTabbedPane = (JTabbedPane)e.getSource();
						RegistryBean reg = Helper.singleton().obteniaCfg.getRegBeanXorNew("gui.subprice.$hostname.tab.idx");
						reg.setRegValue(""+jTabbedPane.getSelectedIndex());
						RegistryFactory.writeRegistry(reg);
					} catch (Exception ex) {
						log.log(Level.SEVERE, "exception", ex);
					}
				}
			});
			
			// Registry read of the saved tab index; -1 or an index beyond the tab count leaves the
			// first tab. Because the listener is already attached, restoring the index fires it
			// and writes the same value back.
			int startTabIdx=Helper.singleton().obteniaCfg.intRegProperty("gui.subprice.$hostname.tab.idx", -1);
			if( startTabIdx>=0 && startTabIdx < jTabbedPane.getTabCount() ) {
				jTabbedPane.setSelectedIndex(startTabIdx);
			}
			
		}


		// RESTO UTENTE   ---------------------------------------------------------------------
        this.add(buildGaving(),c2);

    }

	/**
	 * Toolbar whose buttons all route to actionPerformed; the second string of each button is its
	 * shortcut label.
	 */
	private JPanel buildToolBar() throws Exception {
		JPanel panelToolBar=new JPanel();
		panelToolBar.setLayout(new FlowLayout(FlowLayout.LEADING));

		// tool: stampa
		jButtonPrintQuick=new JRoundButton(I18n.s("STAMPA"),"F10", 1);
		// The quick print button is shown green only when the configuration reports registration
		// 8.
		if( Helper.singleton().obteniaCfg.hasRegistrationFor(8) )
			((JRoundButton)jButtonPrintQuick).setButColor(ColorHelper.BGGREEN);
		else
			 ((JRoundButton) jButtonPrintQuick).setButColor(ColorHelper.BGDEFAULT);			
		jButtonPrintQuick.addActionListener(this);
		panelToolBar.add(jButtonPrintQuick);
		// tool: stampa #uno
        jButtonPrintOne=new JRoundButton(I18n.s("UNO"),"c F9", 4);
        ((JRoundButton) jButtonPrintOne).setButColor(ColorHelper.BGTOOL);
        jButtonPrintOne.addActionListener(this);
        panelToolBar.add(jButtonPrintOne);
        // The single-unit print button only appears when quick printing is configured, the same
        // flag that decides what the main print button does.
        if( !Helper.singleton().obteniaCfg.isRegProperty("print.quick") )
            jButtonPrintOne.setVisible(false);
		// tool: stampa opz
        jButtonPrintOpt=new JRoundButton(I18n.s("OPZ"),"F9", 4);
        ((JRoundButton) jButtonPrintOpt).setButColor(ColorHelper.BGTOOL);
        jButtonPrintOpt.addActionListener(this);
        panelToolBar.add(jButtonPrintOpt);

		// tool: toglie
        jButtonCut=new JRoundButton(I18n.s("TOGLIE"),I18n.s("DEL"), 1);
		 ((JRoundButton) jButtonCut).setButColor(ColorHelper.BGRED);
        jButtonCut.addActionListener(this);
		panelToolBar.add(jButtonCut);

		// tool: my search
        jButtonSearch=new JRoundButton(I18n.s("MY"),"F3", 4);
        jButtonSearch.setButColor(ColorHelper.BGTOOL);
        jButtonSearch.addActionListener(this);
        panelToolBar.add(jButtonSearch);

		return panelToolBar;
	}
	
	/**
	 * Command line row: c1 places the fixed icon and label, and c2 stretches the command line and
	 * total fields.
	 */
	private JPanel buildSummary(GridBagConstraints c1, GridBagConstraints c2) {
    	Font f;

    	JPanel p = new JPanel();
    	p.setLayout(new GridBagLayout());
    	p.add(new JLabel(new ImageIcon(getClass().getClassLoader().getResource("img/keyline.png"))),c1);

		jTextCommandLine=new JTextField(10);
		// Shared focus adapter selects all text on focus, so typing replaces the previous command.
		jTextCommandLine.addFocusListener(FocusSelectAllAdapter.singleton);
	    jTextCommandLine.setName("jTextCommandLine");
		jTextCommandLine.addKeyListener(this);
		jTextCommandLine.setToolTipText(
				"<html>"
				+"Riga di comando:<br>"
				+"3b &rarr; aggiunge 3 birre al carrello<br>"
				+"2 margherita &rarr; ricerca e aggiunge<br>"
				+"1234567890123 &rarr; barcode ean13<br>"
				+"3+ / - / = / del &rarr; imposta quantita'<br>"
				+"invio  &rarr; stampa<br>"
				+"10,30; &rarr; calcola il resto<br>");
		p.add(jTextCommandLine,c2);
		p.add(new JLabel(I18n.s(" TOTALE ")),c1);
		jTextTotal = new JTextField(8);
		jTextTotal.setEditable(false);
		jTextTotal.setText("0");
		jTextTotal.setHorizontalAlignment(JTextField.TRAILING);
		f = jTextTotal.getFont();
		f=f.deriveFont(2.0f*f.getSize());
		jTextTotal.setFont(f);
		p.add(jTextTotal,c2);
		
		return p;
	}
    
	/**
	 * Five-column keypad; empty labels fill the cells that have no key. Digits and comma only
	 * append, while the other keys append and evaluate at once.
	 */
	private JPanel build09() {
		JPanel pt = new JPanel(new GridLayout(0,5,1,5));
		pt.setBorder(new EmptyBorder(5, 0, 5, 0));
		
		pt.add(mkButton_as_hash("7",true,'7',null));
		pt.add(mkButton_as_hash("8",true,'8',null));
		pt.add(mkButton_as_hash("9",true,'9',null));
		pt.add(mkButton_as_hash("+",false,CMD_PLUS,"Incrementa quantita'"));
		pt.add(mkButton_as_hash("-",false,CMD_MINUS,"Decrementa quantita'"));
		
		pt.add(mkButton_as_hash("4",true,'4',null));
		pt.add(mkButton_as_hash("5",true,'5',null));
		pt.add(mkButton_as_hash("6",true,'6',null));
		pt.add(mkButton_as_hash("Qt",false,CMD_QT,"Imposta quantita'"));
		pt.add(mkButton_as_hash("Pr",false,CMD_PREZZO,"Imposta prezzo"));

		pt.add(mkButton_as_hash("1",true,'1',null));
		pt.add(mkButton_as_hash("2",true,'2',null));
		pt.add(mkButton_as_hash("3",true,'3',null));
		
		pt.add(new JLabel(""));
		pt.add(mkButton_as_hash("Co",false,CMD_COUPON,null));

		pt.add(mkButton_as_hash("0",true,'0',null));
		pt.add(mkButton_as_hash(",",true,',',null));
		pt.add(mkButton_as_hash("<",false,CMD_CLEAR,null));
		
		pt.add(new JLabel(""));
		pt.add(mkButton_as_hash("Rst",false,CMD_RESTO,"Calcola resto"));

		return pt;
	}

	/**
	 * Builds one keypad button and records its character in butHash09 so actionPerformed can
	 * resolve the press.
	 */
	private JRoundButton mkButton_as_hash(String name,boolean _key, char ch, String toolText) {
		JRoundButton button=new JRoundButton(name,null, 5);
		button.setButColor(ColorHelper.BGLIGHTGRAY);
		if( toolText!=null )
			button.setToolTipText(toolText);
		button.addActionListener(this);
		butHash09.put(button, ch);
		return button;
	}

	/* scorciatoie rapide / variazioni */
	private JPanel buildVariazioni() {
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		complitionListModel=new ComplitionListModel();
		modifierListModel=new ModifierListModel();		
		// At most five rows show at once; the scroll pane holds the rest.
		jListComplition = new JList(modifierListModel);
		jListComplition.setVisibleRowCount(5);		
		jListComplition.addKeyListener(this);
		JScrollPane jScrollPaneArticoli=new JScrollPane(jListComplition);
		jListComplition.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me){
				if(me.getClickCount()<2) return;
				evalListComplition();
			}
		});
		
		p.add(jScrollPaneArticoli,BorderLayout.CENTER);
		return p;
	}

	/* rimanenze contanti al cliente */
	private JPanel buildGaving() {
		JPanel pg = new JPanel();
        pg.setLayout(new GridLayout(0,6));
		DocumentListener docListener=new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				evalRest();
			}
			public void insertUpdate(DocumentEvent e) {
				evalRest();
			}
			public void removeUpdate(DocumentEvent e) {
				evalRest();
			}
		};
		pg.add(new JLabel("  "+I18n.s("Contanti")));

		jTextGave5 = new JTextField(6);
		jTextGave5.setText("5");
		jTextGave5.setHorizontalAlignment(JTextField.TRAILING);
		jTextGave5.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextGave5.getDocument().addDocumentListener(docListener);
		pg.add(jTextGave5);
		
		jTextGave10 = new JTextField(6);
		jTextGave10.setText("10");
		jTextGave10.setHorizontalAlignment(JTextField.TRAILING);
		jTextGave10.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextGave10.getDocument().addDocumentListener(docListener);
		pg.add(jTextGave10);
		
		jTextGave20 = new JTextField(6);
		jTextGave20.setText("20");
		jTextGave20.setHorizontalAlignment(JTextField.TRAILING);
		jTextGave20.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextGave20.getDocument().addDocumentListener(docListener);
		pg.add(jTextGave20);
		
		jTextGave50 = new JTextField(6);
		jTextGave50.setText("50");
		jTextGave50.setHorizontalAlignment(JTextField.TRAILING);
		// Not editable and with no document listener, so evalRest can rewrite it without calling
		// itself again.
		jTextGave50.setEditable(false);
		pg.add(jTextGave50);

		pg.add(new JLabel(""));
		pg.add(new JLabel("  "+I18n.s("Resto")));

		jTextRest5 = new JTextField(6);
		jTextRest5.setHorizontalAlignment(JTextField.TRAILING);
		jTextRest5.setEditable(false); 
		pg.add(jTextRest5);

		jTextRest10 = new JTextField(6);
		jTextRest10.setHorizontalAlignment(JTextField.TRAILING);
		jTextRest10.setEditable(false); 
		pg.add(jTextRest10);

		jTextRest20 = new JTextField(6);
		jTextRest20.setHorizontalAlignment(JTextField.TRAILING);
		jTextRest20.setEditable(false);
		pg.add(jTextRest20);

		jTextRest50 = new JTextField(6);
		jTextRest50.setHorizontalAlignment(JTextField.TRAILING);
		jTextRest50.setEditable(false);
		pg.add(jTextRest50);

		pg.add(new JLabel(""));
		pg.add(new JLabel(""));

		return pg;
	}
    
    /* i messaggi informativi dalla rete */
    private JPanel buildMessages() throws Exception {
        return MessagesPanel.theMessagesPanel();
    }

    /* grafico delle casse */
	private JPanel buildGraphic() throws Exception {
		return new MessagesPanelGraph();
	}

	/**
	 * Resets input to a clean state: clears the row selection and the text, focuses the command
	 * line, and puts the list back on the modifiers for the last row.
	 */
	public void gotoCommandLine() throws Exception {
        jTable_ticket_items.clearSelection();
		jTextCommandLine.setText("");
		jTextCommandLine.grabFocus();
		if( jListComplition.getModel()!=modifierListModel )
			jListComplition.setModel(modifierListModel); 
        showModifiers();
		jListComplition.clearSelection();
	}
	
	/**
	 * Callback from TicketOne after any cart change, including those this panel starts itself. The
	 * selection is read before update, since the model refresh can drop it, and is restored only
	 * if the row still exists.
	 */
	@Override
	public void data_biz_changed(Object o) throws Exception {
		
		log.fine("dataChanged");
		// ripristina la selezione precedente se la riga esiste ancora
		int oldSelRow=jTable_ticket_items.getSelectedRow();
		TicketListModel ticketListModel=(TicketListModel)jTable_ticket_items.getModel();
		ticketListModel.update();
		if( oldSelRow>=0 && oldSelRow < ticketListModel.getRowCount() ) {
			jTable_ticket_items.addRowSelectionInterval(oldSelRow, oldSelRow);
		}

		if( ticketListModel.getRowCount()>0 ) {
			cart_total=((TicketOne)o).getTotal();

			// With no selection, scrolling down keeps the newest row in view.
			if( oldSelRow==-1 ) {
				jScrollItems.getVerticalScrollBar().setValue(738);//scrolla in basso
			}
		}
		
		jTextTotal.setText(CentInteger.toString(cart_total,true));
		evalRest();
        showModifiers();
	}

	/**
	 * Enter and Delete are acted on at key press so they can be consumed; navigation and live
	 * evaluation happen on key release.
	 */
	public void keyPressed(KeyEvent e) {
		try {
			if (e.getComponent()==jListComplition){
				prevListComplition=jListComplition.getSelectedIndex();
			} else
			if ( e.getComponent()==jTextCommandLine ) {
				if(e.getKeyCode()==KeyEvent.VK_ENTER) {
					TicketPanel2.this.evalListComplition();
					e.consume();
				} else if( jTextCommandLine.getText().length()<=1 ) {
					if(e.getKeyCode()==KeyEvent.VK_DELETE) {
						deleteSelectedItem();
						e.consume();
						gotoCommandLine();
					}
				}
			} else if( e.getComponent()==jTable_ticket_items ){
				prevListItems=jTable_ticket_items.getSelectedRow();
				if(e.getKeyCode()==KeyEvent.VK_DELETE) {
					deleteSelectedItem();
				} else if(e.getKeyChar()==CMD_PLUS ) {
					incdec_selected_item(+1,true);
				} else if(e.getKeyChar()==CMD_MINUS ) {
					incdec_selected_item(-1,true);				
				} else if(e.getKeyCode()==KeyEvent.VK_ENTER) {
					changeOneSelectedItem();
                    showModifiers();
				}
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	/**
	 * On the command line, Up selects the last row, Down enters the list at its first entry, and
	 * any other key except Enter re-evaluates the text, so commands act as they are typed.
	 */
	public void keyReleased(KeyEvent e) {
		try {
			if ( e.getComponent()==jTextCommandLine ) {
				if( e.getKeyCode() == KeyEvent.VK_UP ) {
					int sz=((TicketListModel)jTable_ticket_items.getModel()).getRowCount();
					if(sz>0) {
						jTable_ticket_items.addRowSelectionInterval(sz-1, sz-1);
						jTable_ticket_items.grabFocus();
					}
				} else if( e.getKeyCode() == KeyEvent.VK_DOWN ) {
					jListComplition.grabFocus();
					jListComplition.setSelectedIndex(0);
				} else
				if(e.getKeyCode()!=KeyEvent.VK_ENTER) {
					evalCommandLine();
				}
			} else if( e.getComponent()==jListComplition ){
				if(e.getKeyCode()==KeyEvent.VK_ENTER)	{
					evalListComplition();
				} else if (e.getKeyCode()==KeyEvent.VK_UP){
					// Up on the first entry leaves the index unchanged, which returns focus to the
					// command line.
					if( jListComplition.getSelectedIndex()==prevListComplition) {
						gotoCommandLine();
					}
				}
			} else if( e.getComponent()==jTable_ticket_items ){
				// Down on the last table row likewise returns focus to the command line.
				if ( e.getKeyCode()==KeyEvent.VK_DOWN ) {
					 if( jTable_ticket_items.getSelectedRow() == prevListItems) {
						gotoCommandLine();
					 }
				}
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	// il resto dei pulsanti
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Main print button: prints one copy directly when quick print is configured,
			// otherwise opens the print options.
			if ( e.getSource().equals(jButtonPrintQuick) ) {
				if(Helper.singleton().obteniaCfg
						.isRegProperty("print.quick"))
					MainFrame.the().printTicket(1,null);
				else
					MainFrame.the().printOptionsTicket();
                gotoCommandLine();
            } else
			if ( e.getSource().equals(jButtonPrintOne) ) {
				MainFrame.the().printTicket(1, "ticket_unit.jssp");
                gotoCommandLine();
			} else
            if ( e.getSource().equals(jButtonPrintOpt) ) {
                MainFrame.the().printOptionsTicket();
                gotoCommandLine();
            } else
			if ( e.getSource().equals(jButtonCut) ) {
				deleteSelectedItem();
				jTable_ticket_items.clearSelection();
                gotoCommandLine();
            } else
			if ( e.getSource().equals(jButtonSearch) ) {
				MainFrame.the().doSearchTicket();
			} else
			// qualche bottone editor
			if ( e.getSource() instanceof JButton ) {				
				char ch = butHash09.get((JButton)e.getSource());
				if (ch == CMD_CLEAR) {
					jTextCommandLine.setText("");
					gotoCommandLine();
				} else if (ch == CMD_COUPON) {
					coupon_dialog();
					gotoCommandLine();
				} else {
					jTextCommandLine.setText(jTextCommandLine.getText() + ch);
                    if( ch>='0' && ch<='9' )
                        jTextCommandLine.grabFocus();
                    else
                        evalCommandLine();
				}
			}
		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}

	// ritorna un numero intero o altrimenti 1
	public int getDefaultQt_ife() {
		String txt=jTextCommandLine.getText();
		if( !txt.equals("") ) {
            try {
                return Integer.parseInt(txt);
            } catch (Exception e) {
            }
        }
		return 1;
	}
	
	/**
	 * Tries the patterns in a fixed order and acts on the first match; text that matches none is
	 * left in place. Examples: 3b adds 3 of each article bound to key b; 2 margherita fills the
	 * completion list; 3+, 2- and 5= change the row quantity; 1,50$ sets a price; 10,30; shows the
	 * change.
	 */
	private void evalCommandLine() {
	  try {
		String cmd=jTextCommandLine.getText();
		log.finer("doFilter cmd="+cmd);

		if( "".equals(cmd))
			return; // ignora la stringa vuota

		//##
		if(reg_accel==null) reg_accel=Pattern.compile("^(\\d*)([a-z]).*",Pattern.CASE_INSENSITIVE);
		Matcher matcher=reg_accel.matcher(cmd);
		// A single letter after optional digits is a shortcut key. Without digits each article is
		// added with quantity 1 and the third flag true; with digits that count is passed and the
		// flag is false.
		if(matcher.matches()) {
			ArrayList articoli_by_acc=ArticleCache.singleton().findArticleByAccKey2(""+matcher.group(2));
			if(articoli_by_acc!=null) {
				String qtString=matcher.group(1);
				for (int j = 0; j < articoli_by_acc.size(); j++) {
					if( qtString!=null && !qtString.equals("") ) {
						TicketOne.singleton().addItem2(Integer.parseInt(qtString), (Integer) articoli_by_acc.get(j), false,false);
					} else {
						TicketOne.singleton().addItem2(1, (Integer) articoli_by_acc.get(j), true,false);
					}
				}
			}
			jTextCommandLine.setText("");
			return;
		}

		//##
	    if(reg_compl==null) reg_compl=Pattern.compile("^(\\d*) +(.*)");
		matcher=reg_compl.matcher(cmd);
		// Digits, spaces, then a filter text. The list switches to completions, and the text stays
		// so evalListComplition can reuse the leading quantity.
		if(matcher.matches()) {
			String filter=matcher.group(2);
			complitionListModel.articoli_by_filter(filter);
			jListComplition.setModel(complitionListModel);
			return;
		}

		//##
		if(reg_plus==null) reg_plus=Pattern.compile("^(\\d*)([=+-]).*",Pattern.CASE_INSENSITIVE);
		matcher=reg_plus.matcher(cmd);
		// Missing digits mean 1, and minus negates the value: 4- passes -4 with add true, while 6=
		// passes 6 with add false, setting the quantity.
		if(matcher.matches()) {
			String qtDigits=matcher.group(1);
			String qtOp=matcher.group(2);

			int qtVal=1;
			if( qtDigits!=null && !qtDigits.equals("") )
				qtVal=Integer.parseInt(qtDigits);
			if(qtOp.equals("-"))
				qtVal=-qtVal;
			incdec_selected_item(qtVal, !qtOp.equals("="));
            gotoCommandLine();
			return;
		}

		if(reg_prezzo==null) reg_prezzo=Pattern.compile("^([\\d,.]*)([\\$;]).*",Pattern.CASE_INSENSITIVE);
		matcher=reg_prezzo.matcher(cmd);
		if(matcher.matches()) {
			// A bare $ or ; just resets the line. This also covers the change text written below,
			// which begins with ; and so is cleared by the next keystroke.
			if("".equals(matcher.group(1))) {
				// nessun importo prima del comando
				gotoCommandLine();
				return;
			}
			int prezzoVenduto=CentInteger.parseInt(matcher.group(1));
			String prezzoOperation=matcher.group(2);
			if(prezzoOperation.equals(CMD_PREZZO+"")) {
				prezzo_selected_item(prezzoVenduto);
                gotoCommandLine();
				return;
			} else if(prezzoOperation.equals(CMD_RESTO+"")) {
				// Change due is the typed amount minus cart_total, shown in the command line, with
				// no cart change.
				int resto_cliente = prezzoVenduto - cart_total;
				jTextCommandLine.setText(";Resto "+CentInteger.toString(resto_cliente,true));
			}

			return;
		}

		log.fine("non-matching pattern cmd="+cmd);
	  } catch (Exception ex) {
		GuiUtils.showException(this, ex);
	  }
	}

	/**
	 * Enter handler with two modes chosen by the list model. In modifier mode a selected entry
	 * adds a modifier, a 13-digit line adds one article by barcode, and anything else prints the
	 * ticket. In completion mode the selected entry, or the first one, is added.
	 */
	void evalListComplition() {
	    try {
			if(jListComplition.getModel()==modifierListModel) {
				if(jListComplition.getSelectedIndex()>=0) {
					addModifier();
					return;
				}
				// se nessun modificatore scelto prova a leggere l'ean13
			    if( reg_inp_ean13==null) reg_inp_ean13=Pattern.compile("^(\\d{13}).*");
				String cmd=jTextCommandLine.getText();
				Matcher matcher=reg_inp_ean13.matcher(cmd);
				if(matcher.matches()) {
					//ricerca articolo tramite il codice a barre
					Integer art_key_codice_sconto = ArticleCache.singleton().find_article_by_ean13(matcher.group(1));
					// An unknown barcode adds nothing, and the line is still reset below.
					if( art_key_codice_sconto!=null )
						TicketOne.singleton().addItem2(1, art_key_codice_sconto, true, true);
				}
				else {
					MainFrame.singleton().printTicket(1, null);
				}
                gotoCommandLine();
				return;
			}
	    	int ri=jListComplition.getSelectedIndex();
	    	if(ri<0) {
	    		if(jListComplition.getModel().getSize()>0)
	    			ri=0;
	    		else
	    			return;
	    	}
	    	// Leading digits of the command line give the quantity, so 2 margherita adds 2 of the
	    	// chosen article; without digits, 1 is added with the third flag true.
	    	Integer art_key=((ComplitionListModel)jListComplition.getModel()).getArt_keyFromIndex(ri);
    	
	    	// quantita' opzionale in testa alla riga di comando
	    	String cmd=jTextCommandLine.getText();
			if(reg_qt==null) reg_qt=Pattern.compile("^(\\d*).*");
			Matcher matcher=reg_qt.matcher(cmd);
			String qtDigits=null;
			if(matcher.matches()) {
				qtDigits=matcher.group(1);
			}			

			if( qtDigits!=null && !qtDigits.equals("") )
				TicketOne.singleton().addItem2(Integer.parseInt(qtDigits), art_key, false, true);
			else
				TicketOne.singleton().addItem2(1, art_key, true, true);
            gotoCommandLine();
	    } catch (Exception ex) {
		    GuiUtils.showException(this, ex);
		}
		
	}

	/**
	 * evaluates and displays rest
	 */
	public void evalRest() {
		try {
			int resto5=CentInteger.parseInt(jTextGave5.getText())-cart_total;
			if(resto5>=0) {
				jTextRest5.setText(CentInteger.toString(resto5,true));
			} else {
				jTextRest5.setText("");
			}

			int resto10=CentInteger.parseInt(jTextGave10.getText())-cart_total;
			if(resto10>=0) {
				jTextRest10.setText(CentInteger.toString(resto10,true));
			} else {
				jTextRest10.setText("");
			}

			int resto20=CentInteger.parseInt(jTextGave20.getText())-cart_total;
			if(resto20>=0) {
				jTextRest20.setText(CentInteger.toString(resto20,true));
			} else {
				jTextRest20.setText("");
			}

			// Integer division then +1 always moves up to the next 5000 units, even when the total
			// is an exact multiple: 7250 becomes 10000, and 5000 also becomes 10000.
			int gave50=(cart_total/5000)+1; //sempre arrotondato per eccesso ai 50 euro
			jTextGave50.setText(CentInteger.toString(gave50*5000,true));

			int resto50=CentInteger.parseInt(jTextGave50.getText())-cart_total;
			if(resto50>=0) {
				jTextRest50.setText(CentInteger.toString(resto50,true));
			} else {
				jTextRest50.setText("");
			}

		} catch (Exception ex) {
			GuiUtils.showException(this, ex);
		}
	}
	
	// Toglie l'articolo selezionato dal carrello
	void deleteSelectedItem() {
	  try {
		int rn=jTable_ticket_items.getSelectedRow();
		if(rn<0) {
			int sz=jTable_ticket_items.getModel().getRowCount();
			if(sz>0)
				rn=sz-1;
			else
				return;
		}
		TicketOne.singleton().removeItemAtIndex(rn);
		if(((TicketListModel)jTable_ticket_items.getModel()).getRowCount()==0) {
			jTextCommandLine.grabFocus();
		}
	  } catch (Exception ex) {
	    GuiUtils.showException(this, ex);
	  }
	}

	// (+/-/=) Aumenta o diminuisce la quantita' dell'articolo selezionato o dell'ultimo
	// Se add e' false la quantita' viene impostata
	void incdec_selected_item(int delta, boolean add) {
	  try {
		int rn=jTable_ticket_items.getSelectedRow();
		if(rn<0) {
			int sz=jTable_ticket_items.getModel().getRowCount();
			if(sz>0)
				rn=sz-1;
			else
				return;
		}
		TicketOne.singleton().setItem_qt(rn, delta, add);
		if(((TicketListModel)jTable_ticket_items.getModel()).getRowCount()==0) {
			jTextCommandLine.grabFocus();
		}
	  } catch (Exception ex) {
	    GuiUtils.showException(this, ex);
	  }
	}
	
	/**
	 * Same row rule; the price comes from CentInteger.parseInt in evalCommandLine.
	 */
	void prezzo_selected_item(int prezzoVenduto) {
	  try {
		int rn=jTable_ticket_items.getSelectedRow();
		if(rn<0) {
			int sz=jTable_ticket_items.getModel().getRowCount();
			if(sz>0)
				rn=sz-1;
			else
				return;
		}
		TicketOne.singleton().setItem_prezzo(rn, prezzoVenduto);
	  } catch (Exception ex) {
	    GuiUtils.showException(this, ex);
	  }
	}
	
	// RN contiene il numero di riga a cui fare change 
	void changeOneSelectedItem() {
	  try {
		// calculates and get starting index or row
		int rn=jTable_ticket_items.getSelectedRow();
		if(rn<0) {
			int sz=jTable_ticket_items.getModel().getRowCount();
			if(sz>0)
				rn=sz-1;
			else
				return;
		}
		
		if(ticketItemChangeDialog==null)
			ticketItemChangeDialog=new TicketItemChangeDialog(MainFrame.singleton());
		
		ticketItemChangeDialog.dialog_calcola_item(rn);
		
	  } catch (Exception ex) {
	    GuiUtils.showException(this, ex);
	  }
	}

    /**
     * Loads the modifiers for the article of the target row. An empty cart passes null to the
     * model, and a row with no ticket item leaves the list as it is.
     */
    void showModifiers() throws Exception {
		// calculates and get starting index or row
		int rn=jTable_ticket_items.getSelectedRow();
		if(rn<0) {
			int sz=jTable_ticket_items.getModel().getRowCount();
			if(sz>0)
				rn=sz-1;
			else {
				modifierListModel.modificatori_by_art_key(null);
				return;
			}
		}
        
        TicketItemBean ticketItem = TicketOne.singleton().ticketItem(rn);
        if(ticketItem==null)
        	return;
		modifierListModel.modificatori_by_art_key(ticketItem.getItemArt());
    }

	/**
	 * Needs both a target row and a selected modifier, or returns silently. The modifier's short
	 * description and price go onto the row, and the last argument is whether the article type
	 * equals 35.
	 */
	void addModifier() throws Exception {
		// calculates and get starting index or row
		int rn=jTable_ticket_items.getSelectedRow();
		if(rn<0) {
			int sz=jTable_ticket_items.getModel().getRowCount();
			if(sz>0)
				rn=sz-1;
			else {
				return;
			}
		}
				
		int ri=jListComplition.getSelectedIndex();
		if(ri<0) {
			return;
		}
		Integer art_key=((ModifierListModel)jListComplition.getModel()).getArt_keyFromIndex(ri);
		ArticleBean artData=ArticleCache.singleton().articleData(art_key);
		TicketOne.singleton().addModifier(rn,
				artData.getShort_Desc(), artData.getArt_sell_priceX(), artData.getArtType().intValue() == 35);
        
        gotoCommandLine();
    }
    
    /**
     * Asks for a coupon code; cancel or an empty entry returns false. Unknown, disabled or fully
     * used coupons raise exceptions, which actionPerformed shows to the user.
     */
    boolean coupon_dialog() throws Exception {
		String data = JOptionPane.showInputDialog(this, I18n.s("Codice coupon"), "");
		if (data==null || data.equals(""))
			return false;
		// articolo trovato tramite coupon
		ArticleBean artData=ArticleCache.singleton().find_article_by_coupon(data);
		if (artData==null)
			throw new Exception("Coupon non trovato");
		Integer artCouponMax=artData.getArt_coupon_max();
		if(artCouponMax==null || artCouponMax<=0)
			throw new Exception("Coupon disabilitato");
		// 9999 = nessun limite di utilizzo
		if(artCouponMax != 9999) {
			// Usage is counted from stored tickets; at a limit of 3, a fourth attempt fails once 3
			// uses are recorded.
			int couponUsed=TicketFactory.selectTicketQt_by_coupon(data);
			log.info("Coupon consumato "+couponUsed+" volte su "+artCouponMax);
			 if (couponUsed>=artCouponMax)
				throw new Exception("Coupon consumato "+couponUsed+" volte su "+artCouponMax);
		}
		TicketOne.singleton().addItem2_coupon(artData.getArt_key(), data);

		return true;
	}   

}
