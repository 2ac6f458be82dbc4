/*
 * Lets the user edit one ticket row in a modal dialog, picking the row by index into TicketOne and
 * writing changes back to it on Ok. Three tabs offer three ways to set the row: quantity plus
 * description, a calculator that evaluates an expression into a price, and a scale mode that
 * multiplies a weight by a unit price. The on-screen keypad and the document listeners both feed
 * ricalcola_eurocent, which edits the input field of the selected tab and refreshes that tab's
 * read-only price field. Callers use dialog_calcola_item, which loads the row's values, shows the
 * dialog and blocks until Ok or Cancel hides it.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import obtenia.biz.TicketOne;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.TicketItemBean;
import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

public final class TicketItemChangeDialog extends JDialog
implements ActionListener, DocumentListener {
	private static Logger log = Logger.getLogger(TicketItemChangeDialog.class.getName());

	/**
	 * Tab order is a contract: index 0 is quantity/description, 1 is calculator and 2 is scale,
	 * and both save and ricalcola_eurocent branch on these numbers.
	 */
	JTabbedPane jTabs;
	JTextField jTextQt, jTextDesc;
	JTextField jTextCalcola, jTextSomma;
	JTextField jTextBilanciaPeso, jTextBilanciaUdm, jTextBilanciaP1, jTextBilanciaImporto;
	JRoundButton jButtonOk, jButtonCancel;

	/**
	 * Maps each keypad button to the character it types, so actionPerformed can turn any keypad
	 * click into one ricalcola_eurocent call.
	 */
	private HashMap<JButton, Character> butHash=new HashMap<JButton, Character>();

	/**
	 * Set on the first dialog_calcola_item call so pack and centring happen only once and later
	 * shows keep the size and position.
	 */
	boolean first_show=true;
	/**
	 * Row being edited, set by dialog_calcola_item and read again by load_importi and save, so
	 * both work on the same row.
	 */
	int ticketIdx=0;
	
	public TicketItemChangeDialog(JFrame parent) {
		super(parent, true);
	
		build();
		setLocationRelativeTo(parent);

	}
	
	/**
	 * Enter clicks Ok through the default button, and Escape clicks Cancel, so both keys run
	 * through actionPerformed like a mouse click.
	 */
	private void build() {
		setTitle(I18n.s("Modifica riga"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		getContentPane().setLayout(new BorderLayout());
		
		getContentPane().add(buildInput(), BorderLayout.NORTH);
		getContentPane().add(build09(), BorderLayout.CENTER);
		getContentPane().add(buildButtons(), BorderLayout.LINE_END);
		
		//registra default button enter
		getRootPane().setDefaultButton(jButtonOk);	
		// Register an event listener that closes the window
	    // if the Esc key is pressed
		getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
   	    	public void actionPerformed(ActionEvent ae) {
   	    		jButtonCancel.doClick();
   	    	}
		});
	}
	
	private JPanel buildInput() {
		JPanel jp = new JPanel();
		// gbcNoEol ends the grid row after its component, so each field sits under its label;
		// gbcEol leaves the row open and is used only for the "Um" label, which shares a row with
		// its field.
		GridBagConstraints gbcEol= new GridBagConstraints();
		gbcEol.anchor = GridBagConstraints.WEST;
		gbcEol.insets = new Insets(2, 2, 2, 2);
		GridBagConstraints gbcNoEol= new GridBagConstraints();
		gbcNoEol.anchor = GridBagConstraints.WEST;
		gbcNoEol.gridwidth = GridBagConstraints.REMAINDER;
		gbcNoEol.insets = new Insets(2, 2, 2, 2);

		Font textefont=new JTextField().getFont();
		Font bigfont=textefont.deriveFont(2.0f*textefont.getSize());
		
		jTabs=new JTabbedPane(JTabbedPane.RIGHT);
		jTabs.setFont(bigfont);
		jTabs.addTab(I18n.s("Desc."), buildQt(gbcEol, gbcNoEol, bigfont));
		jTabs.addTab(I18n.s("Calcolatrice"), buildCalcolatrice(gbcEol, gbcNoEol, bigfont));
		jTabs.addTab(I18n.s("Bilancia"), buildBilancia(gbcEol, gbcNoEol, bigfont));
		
		jp.add(jTabs);
			
		return(jp);
	}

	private JPanel buildQt(GridBagConstraints gbcEol, GridBagConstraints gbcNoEol, Font bigfont) {
		JPanel gridQt= new JPanel();
		gridQt.setLayout(new GridBagLayout());
		
		gridQt.add(new JLabel(I18n.s("Qt")), gbcNoEol);
		jTextQt=new JTextField(9);
		jTextQt.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextQt.setFont(bigfont);
		jTextQt.setHorizontalAlignment(SwingConstants.RIGHT);
		gridQt.add(jTextQt, gbcNoEol);

		gridQt.add(new JLabel(I18n.s("Descrizione")), gbcNoEol);
		jTextDesc=new JTextField(32);
		jTextDesc.addFocusListener(FocusSelectAllAdapter.singleton);
		gridQt.add(jTextDesc, gbcNoEol);

		return(gridQt);
	}
	
	private JPanel buildCalcolatrice(GridBagConstraints gbcEol, GridBagConstraints gbcNoEol, Font bigfont) {
		JPanel grid= new JPanel();
		grid.setLayout(new GridBagLayout());
			
		grid.add(new JLabel("Calcola"), gbcNoEol);
		jTextCalcola=new JTextField(9);
		jTextCalcola.setFont(bigfont);
		jTextCalcola.setHorizontalAlignment(SwingConstants.RIGHT);
		// Each edit of the expression refreshes the calculator price at once through insertUpdate
		// and removeUpdate.
		jTextCalcola.getDocument().addDocumentListener(this);
		grid.add(jTextCalcola, gbcNoEol);
		
		grid.add(new JLabel("Prezzo"), gbcNoEol);
		jTextSomma=new JTextField(9);
		// The result field is disabled and has no document listener, so writing to it from
		// ricalcola_eurocent cannot cause another recalculation.
		jTextSomma.setEnabled(false);
		jTextSomma.setFont(bigfont);
		jTextSomma.setHorizontalAlignment(SwingConstants.RIGHT);
		grid.add(jTextSomma, gbcNoEol);
		
		return(grid);
	}
	
	private JPanel buildBilancia(GridBagConstraints gbcEol, GridBagConstraints gbcNoEol, Font bigfont) {
		JPanel grid= new JPanel();
		grid.setLayout(new GridBagLayout());
			
		grid.add(new JLabel(I18n.s("Peso")), gbcNoEol);
		jTextBilanciaPeso=new JTextField(9);
		jTextBilanciaPeso.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextBilanciaPeso.setFont(bigfont);
		jTextBilanciaPeso.setHorizontalAlignment(SwingConstants.RIGHT);
		jTextBilanciaPeso.getDocument().addDocumentListener(this);
		grid.add(jTextBilanciaPeso, gbcNoEol);
		
		grid.add(new JLabel("Um"), gbcEol);
		jTextBilanciaUdm=new JTextField(3);
		jTextBilanciaUdm.addFocusListener(FocusSelectAllAdapter.singleton);
		grid.add(jTextBilanciaUdm, gbcNoEol);
		// The last unit of measure saved by save is read back from the registry, with "kg" as the
		// default; if the lookup throws, the field is left empty.
		try {
			jTextBilanciaUdm.setText(Helper.singleton().obteniaCfg.getRegProperty("ticket.artrows.udm", "kg"));
		} catch (Exception e1) {
		}		
		
		grid.add(new JLabel(I18n.s("X")), gbcNoEol);
		jTextBilanciaP1=new JTextField(9);
		jTextBilanciaP1.addFocusListener(FocusSelectAllAdapter.singleton);
		jTextBilanciaP1.setFont(bigfont);
		jTextBilanciaP1.setHorizontalAlignment(SwingConstants.RIGHT);
		jTextBilanciaP1.getDocument().addDocumentListener(this);
		grid.add(jTextBilanciaP1, gbcNoEol);
		
		grid.add(new JLabel(I18n.s("Prezzo")), gbcNoEol);
		jTextBilanciaImporto=new JTextField(9);
		jTextBilanciaImporto.setEnabled(false);
		jTextBilanciaImporto.setFont(bigfont);
		jTextBilanciaImporto.setHorizontalAlignment(SwingConstants.RIGHT);
		grid.add(jTextBilanciaImporto, gbcNoEol);
	
		return(grid);
	}
	
	/**
	 * Keypad in four rows of four; every key types its own character except C, coloured red, which
	 * clears the current input field.
	 */
	private JPanel build09() {
		JPanel p1= new JPanel();
		p1.setLayout(new BoxLayout(p1,BoxLayout.Y_AXIS));
		
		JPanel p2= new JPanel();
		p2.add(mkButton("7", true, '7'));
		p2.add(mkButton("8", true, '8'));
		p2.add(mkButton("9", true, '9'));
		p2.add(mkButton("/", true, '/'));
		p1.add(p2);
		
		p2= new JPanel();
		p2.add(mkButton("4", true, '4'));
		p2.add(mkButton("5", true, '5'));
		p2.add(mkButton("6", true, '6'));
		p2.add(mkButton("*", true, '*'));
		p1.add(p2);
		
		p2= new JPanel();
		p2.add(mkButton("1", true, '1'));
		p2.add(mkButton("2", true, '2'));
		p2.add(mkButton("3", true, '3'));
		p2.add(mkButton("-", true, '-'));
		p1.add(p2);
		
		p2= new JPanel();
		p2.add(mkButton("0", true, '0'));
		p2.add(mkButton(",", true, ','));
		p2.add(mkButton("C", false, 'C'));
		p2.add(mkButton("+", true, '+'));
		p1.add(p2);
	
		return(p1);
	}
	
	private JPanel buildButtons() {
		JPanel pbut= new JPanel();
		pbut.setLayout(new BoxLayout(pbut, BoxLayout.Y_AXIS));

		pbut.add(new JLabel(" "));
		jButtonOk=new JRoundButton(I18n.s("Ok"), null, JButton.TOP);
		jButtonOk.setButColor(ColorHelper.BGDEFAULT);
		jButtonOk.addActionListener(this);
		pbut.add(jButtonOk);
		
		pbut.add(new JLabel(" "));
		jButtonCancel=new JRoundButton(I18n.s("Annulla"), null, JButton.TOP);
		jButtonCancel.setButColor(ColorHelper.BGTOOL);
		jButtonCancel.setToolTipText(I18n.s("escape"));
		jButtonCancel.addActionListener(this);
		pbut.add(jButtonCancel);
		
		return(pbut);
	}
	
	/**
	 * eq only chooses the colour; the character stored in butHash is what decides the key's
	 * effect.
	 */
	private JRoundButton mkButton(String txt, boolean eq, char calcox) {
		JRoundButton but=new JRoundButton(txt, null, JButton.RIGHT);
		if (eq) {
			but.setButColor(ColorHelper.BGDEFAULT);
		}
		else {
			but.setButColor(ColorHelper.BGRED);
		}
		but.addActionListener(this);
		butHash.put(but, calcox);
	
		return(but);
	}
	
	/**
	 * Ok and Cancel are tested first because they are JButtons too but are not in butHash, so the
	 * lookup would give null and unboxing it to char would throw. Any exception, including one
	 * from save, is shown to the user, and the dialog then stays open.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			}
			else if (e.getSource().equals(jButtonOk)) {
				save();
				setVisible(false);
			}
			else if(e.getSource() instanceof JButton){
				JButton but=(JButton)e.getSource();
				ricalcola_eurocent(butHash.get(but));
			}

		}
		catch (Exception e2) {
			GuiUtils.showException(this, e2);
		}
	}
	
	/**
	 * All three document events recalculate with '=', which appends nothing and only refreshes the
	 * price of the selected tab.
	 */
	@Override
	public void changedUpdate(DocumentEvent event) {
		ricalcola_eurocent('=');
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		ricalcola_eurocent('=');
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		ricalcola_eurocent('=');
	}
	
	/**
	 * Blocks inside setVisible until Ok or Cancel hides the dialog, because the constructor makes
	 * it modal.
	 */
	public void dialog_calcola_item(int x) throws Exception {
		this.ticketIdx=x;//salvo l'indice
		
		load_importi(); //dovra' uscire con cancel, ok

		if (first_show==true) {
			this.pack();
			setLocationRelativeTo(null);
			first_show=false;
		} 
		
		setVisible(true);
	}
	
	/**
	 * The description field joins the article text and the modifier with one space; save relies on
	 * this to split them again.
	 */
	private void load_importi() throws Exception {
		TicketItemBean item=TicketOne.singleton().ticketItem(ticketIdx);

		jTextQt.setText(""+item.getItem_qt());
		String fulldesc=item.getItemArtDesc();

		String mod=item.getModifierDesc();
		if (mod!=null && !mod.equals("")) fulldesc=fulldesc+" "+mod;
		
		jTextDesc.setText(fulldesc);
		
		// These setText calls fire the document listeners, which recompute for whichever tab is
		// selected; copying the text into the price field afterwards keeps it filled when the
		// quantity tab is selected and no recomputation runs.
		jTextCalcola.setText(CentInteger.toString(item.getsold_price(),false));
		jTextSomma.setText(jTextCalcola.getText());
		
		jTextBilanciaPeso.setText("");
		jTextBilanciaP1.setText(CentInteger.toString(item.getsold_price(),false));
		jTextBilanciaImporto.setText("");
	}
	
	/**
	 * The scale tab writes the modifier and the computed price; tabs 0 and 1 both take the else
	 * branch, which takes the quantity, the description and the calculator price together.
	 */
	private void save() throws Exception {
		TicketItemBean item=TicketOne.singleton().ticketItem(ticketIdx);
		
		if (jTabs.getSelectedIndex()==2) {
			//bilancia
			item.setModifierDesc(String.format("%s%s x %s", jTextBilanciaPeso.getText(),
					jTextBilanciaUdm.getText(),
					jTextBilanciaP1.getText()));
			item.setsold_price(CentInteger.parseInt(jTextBilanciaImporto.getText()));
			
			// The unit is written to the registry only when it differs from the stored value, so
			// the next dialog opens with it as the default.
			if (! jTextBilanciaUdm.getText().equals(Helper.singleton().obteniaCfg.getRegProperty("ticket.artrows.udm"))) {
				RegistryBean regBean= Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.artrows.udm");
				regBean.setRegValue(""+this.jTextBilanciaUdm.getText());
				RegistryFactory.writeRegistry(regBean);
			}
		}
		else {
			//qt
			int itemQt=(int)arithmetic_calculator(jTextQt.getText().replaceAll(",", ".")); //fix arrotondo x difetto
			if (itemQt<=0) {
				//rimuovi
				TicketOne.singleton().removeItemAtIndex(ticketIdx);
				return;
			}
			item.setItem_qt(itemQt);
			
			// parse array di descrizione
			String newDesc=jTextDesc.getText();
			String modDesc=null;
			// With article text "Pizza", the field "Pizza extra cheese" gives the modifier "extra
			// cheese"; text that does not start with the article text becomes the modifier as a
			// whole.
			if (newDesc.startsWith(item.getItemArtDesc())) {
				modDesc=newDesc.substring(item.getItemArtDesc().length()).trim();
			}
			else {
				modDesc=newDesc;
			}
			if (modDesc==null || modDesc.equals("")) modDesc=null;
			
			// salva nell'item 
			item.setModifierDesc(modDesc);
			item.setsold_price(CentInteger.parseInt(jTextSomma.getText()));
		}
		
		TicketOne.singleton().fireListeners(false);
	}
	
	/**
	 * For each tab, C clears the input field, '=' changes nothing in it, and any other character
	 * is appended. Appending fires the document listener on the calculator and weight fields, so
	 * the price may be computed twice with the same result. The quantity tab has no derived price,
	 * so nothing is recomputed there.
	 */
	private void ricalcola_eurocent(char calcox) {
		try {
			if (jTabs.getSelectedIndex()==0) {
				//qt
				if (calcox=='C') {
					jTextQt.setText("");
				}
				else if (calcox=='=') {
					
				}
				else {
					jTextQt.setText(jTextQt.getText()+calcox);
				}
			}
			else if (jTabs.getSelectedIndex()==2) {
				// Bilancia
				if (calcox=='C') {
					jTextBilanciaPeso.setText("");
				}
				else if (calcox=='=') {
					
				}
				else {
					jTextBilanciaPeso.setText(jTextBilanciaPeso.getText()+calcox);
				}
				
				// The evaluated weight multiplies CentInteger.parseInt of the unit price, and the
				// product is rounded to the nearest cent.
				int somma=(int)Math.rint(arithmetic_calculator(jTextBilanciaPeso.getText().replaceAll(",", "."))*
						CentInteger.parseInt(jTextBilanciaP1.getText()));
				jTextBilanciaImporto.setText(CentInteger.toString(somma,false));
			}
			else {
				if (calcox=='C') {
					jTextCalcola.setText("");
				}
				else if (calcox=='=') {
					
				}
				else {
					jTextCalcola.setText(jTextCalcola.getText()+calcox);
				}
				
				// Commas become dots before evaluation: "2,5+1" evaluates to 3.5, and 100.0 times
				// that rounds to 350, which is passed to CentInteger.toString.
				int somma=(int)Math.rint(100.0*arithmetic_calculator(jTextCalcola.getText().replaceAll(",", ".")));
				jTextSomma.setText(CentInteger.toString(somma,false));
			}
		}
		catch (Exception e) {
			GuiUtils.showException(this, e);
		}
	}
	
	/**
	 * Evaluates strictly left to right with no operator precedence: "2+3*4" gives 20, not 14.
	 * Operators are returned as tokens; any token that does not parse as a number becomes the
	 * pending operator. An empty string gives 0.0, and a leading "-5" gives 0-5 = -5. An operator
	 * other than the four leaves the next number unused.
	 */
	static double arithmetic_calculator(String expr) {
		StringTokenizer st=new StringTokenizer(expr, "+*/-", true);

		double subtot=0.0;
		String operator=null;
		while (st.hasMoreTokens()) {
			String tok=st.nextToken().trim();
			
			try {
				double d=Double.parseDouble(tok);
					
				if (operator==null) {
					subtot=d;
				}
				else if (operator.equals("+")) {
					subtot+=d;
				}
				else if (operator.equals("-")) {
					subtot-=d;
				}
				else if (operator.equals("*")) {
					subtot*=d;
				}
				else if (operator.equals("/")) {
					subtot/=d;
				}
			}
			catch (Exception e) {
				operator=tok;
			}
		}
		return(subtot);
	}
}
