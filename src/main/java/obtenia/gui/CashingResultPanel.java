/*
 * Shows one ticket inside the cashing dialog and lets the operator act on it. The constructor
 * loads the ticket by key into ticketBean. Its fields build an HTML title border, a row of action
 * buttons with a seat combo, and a read-only table of items and totals. actionPerformed dispatches
 * each button or combo event to a TicketHelper call on that same ticket key. It then asks the
 * owning CashingDialogSwing to refresh or hides it, so this panel never updates itself.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import obtenia.biz.TicketHelper;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class CashingResultPanel extends JPanel implements ActionListener {
  private static Logger log = Logger.getLogger(CashingResultPanel.class.getName());
  
  private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("HH:mm - dd MMMM");
  /**
   * Loaded once in the constructor and never refreshed, so button visibility and table content
   * reflect the ticket as it was when the panel was built.
   */
  TicketBean ticketBean;
  
  /**
   * Owner that is refreshed through query_and_reload after delete, pay and reprint, and hidden
   * after a reload-and-copy.
   */
  CashingDialogSwing cashingDialog;
  JButton            jButtonDelete;
  JButton            jButtonPayNow;
  JButton            jButtonPayLater;
  JButton            jButtonReprint;
  JButton            jButtonReload;
  JComboBox          jComboSeat;
  
  
  public CashingResultPanel(int ticket_key, CashingDialogSwing cashingDialog1) throws Exception {
    super(new BorderLayout());
    cashingDialog = cashingDialog1;
    // Must come before the title and before buildNorth and buildCenter, because all of them read
    // ticketBean.
    ticketBean=TicketFactory.selectTicket_by_key(ticket_key);
    Object tablePanel = null;

    // The key is rendered at triple font size, followed by the creation time in the "HH:mm - dd
    // MMMM" pattern.
    StringBuffer sb = new StringBuffer("<html><span style=\"font-size: 300%;\">" +
    		ticketBean.getTicketKey() + "</span>  "+sdfTimestamp.format(ticketBean.getTicket_cepoch_date()));
    // Only status 10 and status 5 add a bold note; any other status leaves the title without one.
    if( ticketBean.getTicket_stus().equals(10) ){
    	 sb.append(" <b>(Da incassare)</b>");
    } 
    if( ticketBean.getTicket_stus().equals(5) ){
   	 sb.append(" <b>(Parcheggiato)</b>");
    } 
    
    sb.append(" - ");
    String tmp;
    // Seat, waiter, customer, user and host name are appended in this fixed order, each with a
    // leading space, and null ones are skipped.
    if( (tmp=ticketBean.getTSeat())!=null )
    	sb.append(" "+tmp);
    if( (tmp=ticketBean.getTWaiter())!=null )
    	sb.append(" "+tmp);
    if( (tmp=ticketBean.getTCustomer())!=null )
    	sb.append(" "+tmp);
    if( (tmp=ticketBean.getTUser())!=null )
    	sb.append(" "+tmp);
    if( (tmp=ticketBean.getTHostName())!=null )
    	sb.append(" "+tmp);
    
    setBorder(new TitledBorder( new LineBorder(Color.black), sb.toString()  ));
    add(buildNorth(), BorderLayout.NORTH);
    add( buildCenter(), BorderLayout.CENTER );
    
  }
  
  private JPanel buildNorth() throws Exception {
    JPanel jButtonPanel = new JPanel();
    
    jButtonReprint = new JButton(I18n.s("Stampa"));
    jButtonReprint.addActionListener(this);
    jButtonPanel.add(jButtonReprint);
    // Reprint is hidden only for parked tickets.
    jButtonReprint.setVisible( ticketBean.getTicket_stus().intValue() != TicketBean.TICKET_STUS_PARK );
    
    jButtonDelete  = new JButton( I18n.s("Elimina" )  );
    jButtonDelete.addActionListener(this);
    jButtonPanel.add(jButtonDelete);
    
    jButtonPayNow  = new JButton( I18n.s("Segna pagato" )  );
    jButtonPayNow.addActionListener(this);
    jButtonPanel.add(jButtonPayNow);
    // Shown only when the ticket.payment.now property is registered and the ticket is either
    // to-pay or parked.
    jButtonPayNow.setVisible( Helper.singleton().obteniaCfg.isRegProperty("ticket.payment.now") && 
    		( ticketBean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_TOPAY ||
    		  ticketBean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_PARK ) );
    
    jButtonReload  = new JButton( "<html><b>" + I18n.s("Modifica")   + "</b>" );
    jButtonReload.addActionListener(this);
    jButtonPanel.add(jButtonReload);
    
    jButtonPanel.add( new JLabel( I18n.s("Tavolo") ) );
    jComboSeat  = new JComboBox( new CWSComboBoxListModel(3) );
    // Preselects the combo entry whose description matches the ticket's seat.
    int seat_idx = ((CWSComboBoxListModel)jComboSeat.getModel()).select_idx_by_desc(ticketBean.getTSeat());
    jComboSeat.setSelectedIndex( seat_idx );
    // The listener is attached after setSelectedIndex, so the initial preselection does not fire
    // change_ticket_seat.
    jComboSeat.addActionListener(this);
    jButtonPanel.add( jComboSeat );
    
    return jButtonPanel;
  }
  
  private JScrollPane buildCenter() throws Exception {
    
    ArrayList itemList = TicketFactory.selectTicketItem_by_key( ticketBean.getTicketKey() );
    // Capacity is one row per item, plus one for a non-zero discount, plus five for total,
    // anomaly, delivery, self data and note. For example, 3 items with a discount give 3+1+5=9
    // rows, and rows left unfilled show as blank lines.
    int arianna_sizing = itemList.size();
    if( ticketBean.getTicket_discount().intValue() != 0 )    arianna_sizing += 1;
    // room for total, anomaly and the extra rows
    arianna_sizing+=5;
    String [] columnNames = { "Qt", "Descrizione", "P.Lordo1" };
    Object [][] o = new Object[arianna_sizing][columnNames.length];
    
    int idx = 0;
    int sanity_tot = 0;
    Iterator iterator = itemList.iterator();
    while( iterator.hasNext() ){
      TicketItemBean bean = (TicketItemBean)iterator.next();
      o[idx][0] = bean.getItem_qt();
      String desc = bean.getItemArtDesc();
      if( bean.getModifierDesc() != null )
    	  desc += ", "+bean.getModifierDesc();
      o[idx][1] = desc; 
      o[idx][2] = CentInteger.toString(bean.getsold_price());
      idx++;
      // Accumulates price times quantity for the anomaly check, e.g. 250×2 + 100×1 = 600.
      sanity_tot += bean.getsold_price().intValue() * bean.getItem_qt().intValue();
    }
    if( ticketBean.getTicket_discount().intValue() != 0 ){
      o[idx][0] = I18n.s("Sconto");
      o[idx][1] = "";
      o[idx][2] = CentInteger.toString(ticketBean.getTicket_discount());
      idx++;
    }
    o[idx][0] = I18n.s("AMMONTARE");
    o[idx][1] = "";
    // The displayed total is header amount minus discount, e.g. amount 600 and discount 50 show
    // 550.
    o[idx][2] = CentInteger.toString( 
    		new Integer( ticketBean.getTicketAmount().intValue()-ticketBean.getTicket_discount().intValue() ) 
    		);
    idx++;
    
    // Compares the item sum with the header amount before the discount is taken off. A mismatch
    // adds a row showing both values.
    if( sanity_tot != ticketBean.getTicketAmount().intValue() ){
    	o[idx][0] = I18n.s("ANOMALIA");
    	o[idx][1] = "Totale testata "+CentInteger.toString(ticketBean.getTicketAmount())+", somma elementi:";
        o[idx][2] = CentInteger.toString( new Integer(sanity_tot) );
        idx++;
    }
    
    // extra campi - begin
    if( ticketBean.getTicket_consegna_epoch() != null ) {
	    o[idx][0] = "Consegna/self";
	    o[idx][1] = sdfTimestamp.format(ticketBean.getTicket_consegna_epoch_date());
	    o[idx][2] = new Integer(0);
	    idx++;
    }
    if( ticketBean.getTicket_self_json() != null ) {
	    o[idx][0] = "Consegna/self";
	    o[idx][1] = ticketBean.getTicket_self_json();
	    o[idx][2] = new Integer(0);
	    idx++;
    }
    String tmp;
    // Notes that are null or empty produce no row.
    if( (tmp=ticketBean.getTNote())!=null && !tmp.equals("") ){
	    o[idx][0] = "Note";
	    o[idx][1] = tmp;
	    o[idx][2] = new Integer(0);
	    idx++;
    }
    // extra campi - end
    
    JTable table1 = new JTable(o,columnNames);
    DefaultTableCellRenderer ar1 = new DefaultTableCellRenderer();
    ar1.setHorizontalAlignment( SwingConstants.RIGHT );
    DefaultTableCellRenderer ac1 = new DefaultTableCellRenderer();
    ac1.setHorizontalAlignment( SwingConstants.CENTER );
    
    TableColumnModel tcm1 = table1.getColumnModel();
    tcm1.getColumn(0).setPreferredWidth(40);
    // Quantity is centered and the price column is right-aligned.
    tcm1.getColumn(0).setCellRenderer(ac1);
    tcm1.getColumn(1).setPreferredWidth(200);
    tcm1.getColumn(2).setPreferredWidth(60);
    tcm1.getColumn(2).setCellRenderer(ar1);
    
    return new JScrollPane(table1);
    
  }
  
  /**
   * Each branch compares the event source with one field, so only events from this panel's own
   * buttons and combo do anything.
   */
  public void actionPerformed(ActionEvent ev) {
    try{
      if( ev.getSource().equals(jButtonDelete) ){
          if(  JOptionPane.showConfirmDialog(this,I18n.s("Sei sicuro?"))  == JOptionPane.YES_OPTION ) {
              // Runs only after a YES in the confirmation, and then the dialog is reloaded so the
              // deleted ticket disappears from its list.
              TicketHelper.delete_ticket( ticketBean.getTicketKey(), true, null );              
              cashingDialog.query_and_reload();
          }
      } else if( ev.getSource().equals(jButtonPayNow) ){
          TicketHelper.cambia_in_pay_ticket( ticketBean.getTicketKey() );
          cashingDialog.query_and_reload();
      }else if( ev.getSource().equals(jButtonReprint) ){
        TicketHelper.reprint_ticket( null, ticketBean.getTicketKey(), 0 );
                  cashingDialog.query_and_reload();
      }else if( ev.getSource().equals(jButtonReload) ){
        if(  JOptionPane.showConfirmDialog(this,I18n.s("Elimino ticket originale e ne genero una copia (mantenendo data/ora)?"))  == JOptionPane.YES_OPTION ) {
                // On confirmation the ticket is replaced by a copy, and the whole cashing dialog
                // is hidden rather than reloaded.
                TicketHelper.ticket_reload_and_delete( ticketBean.getTicketKey(), 20 );
                cashingDialog.setVisible(false);
        }
      }else if( ev.getSource().equals(jComboSeat) && 
          "comboBoxChanged".equals(ev.getActionCommand()) ){
        TicketHelper.change_ticket_seat( ticketBean.getTicketKey(), ""+jComboSeat.getSelectedItem() );
      }
    }
    catch( Throwable ex ){
      // Any failure, including runtime errors, is shown to the operator, and the panel stays as it
      // was.
      GuiUtils.showException(this, ex);
    }
  }
  
}
