/*
 * Shows the price grid below a toolbar of actions, most of which call MainFrame for the currently
 * selected rows. The add and edit buttons appear only for users allowed "AP" by AuthAndAcl, and
 * the price list button only when registration 1 is present. Text in the search field filters the
 * grid on every edit. The panel listens for messages of type 9, which PriceListSetDialog sends
 * after changing the price list, and relabels the price list button from ArticleCache.
 */
package obtenia.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import obtenia.dao.ArticleCache;
import obtenia.util.Helper;
import obtenia.util.I18n;

public class PriceListPanel extends javax.swing.JPanel implements obtenia.msg.MessageListener
{
   private static Logger log = Logger.getLogger(PriceListPanel.class.getName());

   PriceGridPanel priceGridPanel;

   JTextField jTextSearch;
   org.zallalix.JRoundButton jButton_price123;
   
   /** Creates new PriceListPanel */
   public PriceListPanel( PriceGridPanel priceGridPanel) throws Exception
   {
	setLayout( new java.awt.BorderLayout());
        this.add( buildButtons(), java.awt.BorderLayout.NORTH);
	this.add( priceGridPanel, java.awt.BorderLayout.CENTER);
	this.priceGridPanel = priceGridPanel;
	
	setAutoscrolls(true);
	// Subscribes to message type 9, the type PriceListSetDialog sends after switching the price
	// list, so manageMessage can refresh the button label.
	Helper.singleton().receiver.addListener( (byte) 9, this);
   }
   
   private JPanel buildButtons() throws Exception
   {
	JPanel toolbarPanel = new JPanel();
	toolbarPanel.setLayout( new org.zallalix.WrapLayout( FlowLayout.LEFT, 4, 5));

	if ( obtenia.biz.AuthAndAcl.isGuiPermitted( Helper.singleton().getCurrentUserBean(), "AP"))
	{
	    org.zallalix.JRoundButton button_add_area = new org.zallalix.JRoundButton( I18n.s("Nuovo rep"), null, 2);
	    button_add_area.setButColor( obtenia.gui.ColorHelper.BGTOOL);
	    button_add_area.addActionListener(new ActionListener()
	    {	
		public void actionPerformed(ActionEvent ae)
		{
		    MainFrame.the().newArea();
		}
	    });
	    toolbarPanel.add( button_add_area);
		
	    org.zallalix.JRoundButton button_add_article = new org.zallalix.JRoundButton( I18n.s("Nuovo art"), "INS", 2);
	    button_add_article.setButColor( obtenia.gui.ColorHelper.BGTOOL);
	    button_add_article.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent ae)
		{
		    // The argument 10 is passed through unchanged to MainFrame.newArticle.
		    MainFrame.the().newArticle( 10);
		}
	    });
	    toolbarPanel.add( button_add_article);
		
	    org.zallalix.JRoundButton button_property = new org.zallalix.JRoundButton( I18n.s("Modifica"), "F2", 2);
	    button_property.setButColor( obtenia.gui.ColorHelper.BGTOOL);
	    button_property.addActionListener(new ActionListener()
	    {
		public void actionPerformed(ActionEvent ae)
		{
		    MainFrame.the().propertyAreaOrArticleSelected();
		}
	    });
	    toolbarPanel.add( button_property);
	    
	}
	
	org.zallalix.JRoundButton button2 = new org.zallalix.JRoundButton( I18n.s("ON/off"), "c F2", 2);
	button2.setButColor( obtenia.gui.ColorHelper.BGTOOL);
	button2.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent ae)
	    {
		MainFrame.the().toggleArticleEnabledSelected();
	    }
	});
	toolbarPanel.add( button2);

	org.zallalix.JRoundButton button4 = new org.zallalix.JRoundButton( I18n.s("Qt"), "s F2", 2);
	button4.setButColor( obtenia.gui.ColorHelper.BGTOOL);
	button4.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent ae)
	    {
		MainFrame.the().setQtSelected();
	    }
	});
	toolbarPanel.add( button4);
	
	jButton_price123 = new org.zallalix.JRoundButton( I18n.s("Prezzo"), null, 2);
	jButton_price123.setButColor( obtenia.gui.ColorHelper.BGTOOL);
	jButton_price123.addActionListener(new ActionListener()
	{	
	    public void actionPerformed(ActionEvent ae)
	    {
		MainFrame.the().showPriceListSetDialog();
	    }
	});
	toolbarPanel.add( jButton_price123);
	// Without registration 1 the button is hidden but still built, so manageMessage can keep
	// updating its text.
	if ( !Helper.singleton().obteniaCfg.hasRegistrationFor( 1))
	    jButton_price123.setVisible( false);
	try 
	{
	    // A value of 0 or less keeps the plain label, and 2 shows "Prezzo 2"; a failure reading
	    // the cache keeps the plain label too.
	    if(  ArticleCache.singleton().menu_pricelist_current > 0)
		jButton_price123.setText( "Prezzo "+ArticleCache.singleton().menu_pricelist_current);
	}
	catch ( Exception exc)
	{
	}
	
	
	// Insert, remove and attribute changes all re-run the filter with the field's full current
	// text.
	DocumentListener documentListener = new DocumentListener()
	{
	    public void changedUpdate(DocumentEvent documentEvent)
	    {
		eval_filter();
	    }
	    public void insertUpdate(DocumentEvent documentEvent)
	    {
		eval_filter();
	    }
	    public void removeUpdate(DocumentEvent documentEvent)
	    {
		eval_filter();
	    }
	};
		
	toolbarPanel.add(new JLabel(" "));
	jTextSearch = new JTextField(8);
	jTextSearch.getDocument().addDocumentListener(documentListener);
	toolbarPanel.add( jTextSearch);
	toolbarPanel.add(new JLabel(" >"));
	
   	return toolbarPanel;
   }

    public void eval_filter()
    {
	try
	{ 
	    // Runs on each keystroke; a failure is shown to the user and the grid keeps its previous
	    // filter.
	    priceGridPanel.filterDescriptions( jTextSearch.getText());
	}
	catch (Exception exc)
	{
	    obtenia.util.GuiUtils.showException( this, exc);
	}
    }    

   
   public void manageMessage( byte chlg_type, String old_value, String new_value)
   {
	log.fine( "PriceListPanel.manageMessage");
	// Messages may arrive off the event thread, so the button is changed through invokeLater on
	// the Swing thread.
	javax.swing.SwingUtilities.invokeLater(new Runnable()
	{
	    public void run()
	    {
		try 
		{
		    
		    if(  ArticleCache.singleton().menu_pricelist_current > 0)
			jButton_price123.setText( "Prezzo "+ArticleCache.singleton().menu_pricelist_current);
		}
		catch ( Exception exc)
		{
		}
	    }
	});
    }
   
}
