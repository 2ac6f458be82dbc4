/*
 * Edits several articles at once in a modal dialog: dialog_multi_article stores the keys, refills
 * the tag combo, packs once, and blocks in setVisible until Ok or Cancel hides it. On Ok,
 * dialog_saving reads each field, and a blank field means leave that property unchanged. It then
 * changes the cached ArticleBean of every key and saves them all in one saveBeans call. The return
 * value tells the caller whether Ok or Cancel was the last button pressed.
 */
package obtenia.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.ArticleFactory;
import obtenia.util.CentInteger;
import obtenia.util.I18n;

/**
 * dialog to change several articles at once
 */
public final class PriceListMultiDialog extends JDialog implements ActionListener
{
    private static Logger log = Logger.getLogger(PriceListMultiDialog.class.getName());

    JButton jButtonOk;
    JButton jButtonCancel;

    JTextField jTextPrezzo1;
    JTextField jTextQt;
    
    JComboBox jCombo_on_off;
    JComboBox jCombo_art_stus;
    JComboBox jCombo_art_ctag;
    
    /**
     * Keeps later calls from packing and re-centering again, so a size or position the user set is
     * kept between uses.
     */
    boolean first_show = true;
    /**
     * Only the two buttons set this; closing the window with its close box hides the dialog
     * without changing it, so the previous value is returned.
     */
    boolean gui_return = true;

    Integer[] art_keys = null;

    public PriceListMultiDialog( Frame f) throws Exception
    {
	super( f,true);
	build();
    }

    private void build() throws Exception
    {
        setTitle( I18n.s("Modifica multipla"));
        setDefaultCloseOperation(javax.swing.JDialog.HIDE_ON_CLOSE);
        
        getContentPane().setLayout( new java.awt.BorderLayout());
        
        //----------------------------- INPUT -----------------------------
        this.add( buildInput(), java.awt.BorderLayout.CENTER );
        //----------------------------- TOOLS -----------------------------
        this.add( buildTools(), java.awt.BorderLayout.EAST );
        	
        // Enter presses Ok, and Escape is mapped below to a click on Cancel, so both keys go
        // through actionPerformed.
        getRootPane().setDefaultButton(jButtonOk);

        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                jButtonCancel.doClick();
            }
        });
	
    }
    
    //---------------------------------------- TOOLS ------------------------------------------------------
    public JComponent buildTools() throws Exception
    {
        javax.swing.JPanel jtPanel = new javax.swing.JPanel();
        
        jtPanel.setLayout(new javax.swing.BoxLayout(jtPanel, javax.swing.BoxLayout.PAGE_AXIS));
        jtPanel.add(new javax.swing.JLabel(" "));
	jButtonOk = new javax.swing.JButton( I18n.s("Ok"));
	jButtonOk.addActionListener(this);
        jtPanel.add( jButtonOk );
        jtPanel.add(new javax.swing.JLabel(" "));
	jButtonCancel = new javax.swing.JButton( I18n.s("Annulla"));
	jButtonCancel.addActionListener(this);
        jtPanel.add( jButtonCancel );
        jtPanel.add(new javax.swing.JLabel(" "));
	
        return jtPanel;
    }

    //---------------------------------------- INPUT ------------------------------------------------------
    public JComponent buildInput() throws Exception
    {
	JPanel jPanel = new JPanel();
	
	jPanel.setLayout(new GridBagLayout());
	jPanel.setBorder(new TitledBorder("Opzioni"));
        
        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.anchor = GridBagConstraints.LINE_START;
        gbcLabel.insets = new Insets(2, 2, 2, 2);
        
        GridBagConstraints gbcField = new GridBagConstraints();
        gbcField.anchor = GridBagConstraints.LINE_START;
        // REMAINDER ends the grid row after each field, so each label and its field form one line.
        gbcField.gridwidth = GridBagConstraints.REMAINDER;
        gbcField.insets = new Insets(2, 2, 2, 2);
        
	// The leading empty choice stands for no change to the enabled flag.
	String[] aChoices = { "", "ON", "off" };
	jPanel.add(new javax.swing.JLabel( I18n.s("ON/off")), gbcLabel);
        jCombo_on_off = new JComboBox<>( aChoices);
        jPanel.add( jCombo_on_off, gbcField);
	
	
	jPanel.add(new javax.swing.JLabel("Prezzo 1"), gbcLabel);
	jTextPrezzo1 = new javax.swing.JTextField(9);
        jTextPrezzo1.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
	jPanel.add( jTextPrezzo1, gbcField);
	
	jPanel.add(new javax.swing.JLabel("Quantita'"), gbcLabel);
	jTextQt = new javax.swing.JTextField(9);
        jTextQt.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
	jPanel.add( jTextQt, gbcField);
	
	
	jPanel.add(new javax.swing.JLabel(""), gbcLabel);
	jPanel.add(new javax.swing.JLabel("[-1] infinito [0] esaurito [n] qt"), gbcField);

            
	final Object[] art_stus_arr = ArticleBean.art_stus_label_map().values().toArray();
	// The status combo gets an empty first entry followed by every label from the map, in the
	// map's own order; saving maps the chosen label back to its key.
	Object[] stus_choices = new Object[ art_stus_arr.length+1];
	stus_choices[0] = "";
	System.arraycopy( art_stus_arr, 0, stus_choices, 1, art_stus_arr.length);
	jPanel.add(new javax.swing.JLabel( I18n.s("Visibilita'")), gbcLabel);
        jCombo_art_stus = new JComboBox<>( stus_choices);
        jPanel.add( jCombo_art_stus, gbcField);
	
	
	jPanel.add(new javax.swing.JLabel("Classe merceologica"), gbcLabel);
	jCombo_art_ctag = new JComboBox<>();
	// Editable, so a tag that is not in the list can be typed; saving reads the editor text, not
	// the selected item.
	jCombo_art_ctag.setEditable( true);
	jPanel.add( jCombo_art_ctag, gbcField);
	
	return jPanel;
    }
	
    // dialog
    public void actionPerformed( ActionEvent evt )
    {
	try
	{
	    if (evt.getSource()==jButtonCancel)
	    {
		gui_return = false;
		setVisible( false);
	    }
	    else
	    if (evt.getSource()==jButtonOk)
	    {
	       gui_return = true;
	       // If saving throws, setVisible(false) is skipped and the exception is shown with the
	       // dialog still open for a correction.
	       dialog_saving();
	       setVisible( false);
	    }
	}
	catch (Exception exc)
	{
	    obtenia.util.GuiUtils.showException( this, exc);
	}
    }

    public boolean dialog_multi_article( Integer[] art_keys) throws Exception 
    {
	this.art_keys = art_keys;
	
        dialog_loading();
	
	if (first_show)
	{
	    pack();
	    setLocationRelativeTo(null);
	    first_show = false;
	}

	// The dialog is modal, so this call returns only after a button hides it, and gui_return is
	// then final.
	setVisible( true);

	return gui_return;
    }
    
    private void dialog_loading() throws Exception
    {
	jCombo_art_ctag.removeAllItems();
	// The combo is rebuilt on every show so it lists the tags as they are now.
	for ( String ctag : ArticleFactory.select_all_art_ctag( true))
	{
	    jCombo_art_ctag.addItem( ctag);
	}
    }
	
    private void dialog_saving() throws Exception
    {
        log.info( "dialog_saving");
	
	// Sentinel -1 for no change; "ON" gives 1, "off" gives 0, and the empty choice keeps -1.
	int enabled = -1;
	if ( "ON".equals( jCombo_on_off.getSelectedItem())) enabled = 1;
	else
	if ( "off".equals( jCombo_on_off.getSelectedItem())) enabled = 0;
	
	String _prezzo1 = jTextPrezzo1.getText();
	// A blank price gives -1, so price 1 cannot be set to -1 from here; any other text goes
	// through CentInteger.parseInt.
	int prezzo1 = (_prezzo1 == null || _prezzo1.equals( "")) ? -1 : 
				    (int) CentInteger.parseInt( _prezzo1);

	String _qt = jTextQt.getText();
	// Blank gives null for no change, while typed -1 or 0 are stored as given, matching the hint
	// label; non-numeric text throws NumberFormatException before any bean is touched.
	Integer qt = (_qt == null || _qt.equals( "")) ? null : new Integer( (String) _qt);
   	
	
        
	int stus = -1;
	final java.util.Map stus_map = obtenia.dao.ArticleBean.art_stus_label_map();
	// The chosen label is matched against the map's labels; with no match stus stays -1 and status
	// is left alone.
	for ( final Object stus_key : stus_map.keySet()) 
	{	
	    if ( ((String) stus_map.get( stus_key)).equals( 
						jCombo_art_stus.getSelectedItem())) 
	    {	
                stus = ((Integer) stus_key).intValue();
                break;
            }
	}
	    
	String art_ctag = null;
	Object elem = jCombo_art_ctag.getEditor().getItem();
	String text = (elem == null ? null : elem.toString());
	// Only an empty editor counts as blank; text made only of spaces is stored as the tag.
	if ( text != null && !text.equals( "")) 
	{
            art_ctag = text;
        }
	
	// impostare
	ArrayList arts = new ArrayList();
	for ( int idx=0; idx < art_keys.length; idx++) 
	{
	    // The cached bean objects are changed in place before they are saved.
	    final ArticleBean art_bean = ArticleCache.singleton().articleData( art_keys[idx]);
	    
            if ( enabled != -1)
		art_bean.setArt_Enabled( enabled == 1 ? true : false);
	    
            if ( prezzo1 != -1)
		art_bean.setArt_sell_price1( prezzo1);
		
            if ( qt != null) 
		art_bean.setArt_real_qt( qt.intValue());
            
	    if ( stus != -1) 
	    {   	
		art_bean.setArt_Stus( stus);
            }
	    	
            if ( art_ctag != null) 
            	art_bean.setArtCtag( art_ctag);
	    
	    arts.add( art_bean);
	}
	
	// Nothing is saved when the key array is empty.
	if ( arts.size() > 0) ArticleCache.singleton().saveBeans( arts);
    }
}
