/*
 * Lets the user pick which of three prices is the current price list, in a modal dialog.
 * dialog_listino reads the current choice from the registry, disables its button, packs on first
 * show and blocks until a button hides the dialog. Choosing a price writes the new index under
 * "menu.pricelist.current" and sends message type 9, which PriceListPanel uses to relabel its
 * price button. Cancel or Escape closes the dialog without changing anything.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import obtenia.dao.RegistryBean;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

public final class PriceListSetDialog extends JDialog implements ActionListener
{
    private static Logger log = Logger.getLogger(PriceListSetDialog.class.getName());

    JRoundButton jButtonCancel;

    JRoundButton jButtonPrezzo1;
    JRoundButton jButtonPrezzo2;
    JRoundButton jButtonPrezzo3;
    
    /**
     * Keeps later calls from packing and re-centering again, so the size and position of the first
     * show are kept.
     */
    boolean first_show = true;
 

    public PriceListSetDialog( JFrame f) throws Exception
    {
	super( f,true);
	build();
    }

    private void build() throws Exception
    {
        setTitle( I18n.s("Imposta listino"));
        setDefaultCloseOperation( HIDE_ON_CLOSE);
	
        
        getContentPane().setLayout( new BorderLayout());
	
	
	JTabbedPane tabbedPane = new JTabbedPane( JTabbedPane.TOP);
        //----------------------------- LISTINO -----------------------------
        tabbedPane.addTab( I18n.s("Listino"), buildList() );
	
	
        this.add( tabbedPane, BorderLayout.CENTER );
        //----------------------------- TOOLS -----------------------------
        this.add( buildTools(), BorderLayout.EAST );
        	
	
	// Escape clicks Cancel, so it behaves exactly like pressing that button.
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
        JPanel jtPanel = new JPanel();
        
        jtPanel.setLayout(new BoxLayout(jtPanel, BoxLayout.PAGE_AXIS));
        jtPanel.add(new JLabel(" "));
	jButtonCancel = new JRoundButton( I18n.s("Annulla"), null, 1);
	jButtonCancel.setButColor( ColorHelper.BGTOOL);
	jButtonCancel.addActionListener(this);
        jtPanel.add( jButtonCancel );
	
        return jtPanel;
    }

    //---------------------------------------- LIST ------------------------------------------------------
    public JComponent buildList() throws Exception
    {
	JPanel jPanel = new JPanel();
	
	jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.PAGE_AXIS));
	
        jPanel.add(new JLabel(" "));
        jButtonPrezzo1 = new JRoundButton( I18n.s("Prezzo 1"), null, 1);
	jButtonPrezzo1.setButColor( ColorHelper.BGDEFAULT);
	jButtonPrezzo1.addActionListener(this);
	jPanel.add( jButtonPrezzo1);
	
		
        jPanel.add(new JLabel(" "));
        jButtonPrezzo2 = new JRoundButton( I18n.s("Prezzo 2"), null, 1);
	jButtonPrezzo2.setButColor( ColorHelper.BGDEFAULT);
	jButtonPrezzo2.addActionListener(this);
	jPanel.add( jButtonPrezzo2);
		
        jPanel.add(new JLabel(" "));
        jButtonPrezzo3 = new JRoundButton( I18n.s("Prezzo 3"), null, 1);
	jButtonPrezzo3.setButColor( ColorHelper.BGDEFAULT);
	jButtonPrezzo3.addActionListener(this);
	jPanel.add( jButtonPrezzo3);
		
	return jPanel;
    }

    public void actionPerformed( ActionEvent evt)
    {
	try
	{
	    if (evt.getSource().equals(jButtonCancel))
	    {
		setVisible( false);
	    }
	    else
	    if (evt.getSource().equals(jButtonPrezzo1))
	    {
		// If writing the registry fails, the exception is shown and the dialog stays open because
		// setVisible(false) is skipped.
		cambia_listino_di_default( 1);
		setVisible( false);
	    }
	    else
	    if (evt.getSource().equals(jButtonPrezzo2)) 
          {
		cambia_listino_di_default( 2);
		setVisible( false);
	    }
	    else
	    if (evt.getSource().equals(jButtonPrezzo3)) 
          {
		cambia_listino_di_default( 3);
		setVisible( false);
	    }
	}
	catch (Exception exc)
	{
	    obtenia.util.GuiUtils.showException( this, exc);
	}
    }

    public void dialog_listino() throws Exception 
    {
	jButtonPrezzo1.setEnabled( true);
	// the button of the current price list is disabled
	switch ( Helper.singleton().obteniaCfg.intRegProperty( "menu.pricelist.current", 0))
	{
	    case 2: jButtonPrezzo1.setEnabled( true);
		    jButtonPrezzo2.setEnabled( false);
		    jButtonPrezzo3.setEnabled( true);
		    break;
	    case 3: jButtonPrezzo1.setEnabled( true);
		    jButtonPrezzo2.setEnabled( true);
		    jButtonPrezzo3.setEnabled( false);
		    break;
	    default:jButtonPrezzo1.setEnabled( false);
		    jButtonPrezzo2.setEnabled( true);
		    jButtonPrezzo3.setEnabled( true);
		    break;
	}
	
	if (first_show)
	{
	    pack();
	    setLocationRelativeTo(null);
	    first_show = false;
	}
	
	// The dialog is modal, so this call blocks until a choice or Cancel hides it.
	setVisible( true);
    }
	
    private void cambia_listino_di_default( int new_listino_index) throws Exception
    {
	// Reuses the existing registry entry or creates a new one, so the first choice also creates
	// the key.
	RegistryBean registryBean = 
	    Helper.singleton().obteniaCfg.getRegBeanXorNew( "menu.pricelist.current");

	// The index is stored as text, for example "2", which dialog_listino reads back as an int.
	registryBean.setRegValue( ""+new_listino_index);
	obtenia.dao.RegistryFactory.writeRegistry( registryBean);
	// The message goes out only after the registry write has succeeded, so listeners see the new
	// value when they react.
	Helper.singleton().sender.sendMessage( (byte) 9, "article setup");
    }
	
}
