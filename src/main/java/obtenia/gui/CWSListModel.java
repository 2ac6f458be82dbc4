/*
 * A Swing list model shows the customers, waiters, seats or geografie entries, chosen by a type
 * code given to the constructor. Row zero is always a "-" placeholder, and every later row maps to
 * the items entry one position lower, so the size is one more than the list. The constructor loads
 * the list from the matching factory and registers the model with the shared message receiver.
 * From then on, each message delivered to manageMessage reloads the whole list and notifies the
 * views. indexOf_desc converts a description back to a row number using the same one-row offset.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

import obtenia.dao.CustomerBean;
import obtenia.dao.CustomerFactory;
import obtenia.dao.GeografieBean;
import obtenia.dao.GeografieFactory;
import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.dao.WaiterBean;
import obtenia.dao.WaiterFactory;
import obtenia.msg.MessageListener;
import obtenia.util.Helper;

/**
 * customerwaiterseat listmodel
 */
@SuppressWarnings("serial")
public final class CWSListModel extends AbstractListModel implements MessageListener {
    private static Logger log = Logger.getLogger(CWSListModel.class.getName());
    /**
     * customer
     */
    public final static int TYPE_CUSTOMERS = 1;
    /**
     * waiter
     */
    public final static int TYPE_WAITERS = 2;
    /**
     * table
     */
    public final static int TYPE_SEATS = 3;
    /**
     * geografie
     */
    public final static int TYPE_GEOGRAFIE = 4;

/** create model */
  public CWSListModel(int cws_type) throws Exception {
      // The type is stored before the switch. An unknown type throws in the default branch before
      // any listener is registered, so a rejected model never receives messages.
      this.cws_type = cws_type;
      switch(cws_type){
          case TYPE_CUSTOMERS:
              items = CustomerFactory.selectAll();
              // Each type registers under its own message byte, and manageMessage reloads the
              // matching list for it.
              Helper.singleton().receiver.addListener((byte) 6, this);
              break;
          case TYPE_WAITERS:
              items = WaiterFactory.selectAll();
              Helper.singleton().receiver.addListener((byte) 4, this);
              break;
          case TYPE_SEATS:
              items = SeatFactory.selectAll();
              Helper.singleton().receiver.addListener((byte) 5, this);
              break;
          case TYPE_GEOGRAFIE:
              items = GeografieFactory.get_geografie_list();
              Helper.singleton().receiver.addListener((byte) 7, this);
              break;
          default:throw new IllegalArgumentException("cws_type="+cws_type);
      }
      
  }
  /**
   * Holds beans of the single class matching cws_type. It is replaced wholesale on every reload
   * and never edited in place.
   */
  ArrayList items = null;
  int cws_type;

    @Override
  public Object getElementAt(int index) {
    // Row n reads items[n-1]. For example, with three waiters getSize returns 4, and row 3 returns
    // the third waiter's description.
    if(index==0) return "-";
    switch(cws_type){
        case TYPE_CUSTOMERS:
            CustomerBean cb = (CustomerBean)items.get(index-1);
            return cb.getCustomerDesc();
        case TYPE_WAITERS:
            WaiterBean wb = (WaiterBean)items.get(index-1);
            return wb.getWaiterDesc();
        case TYPE_SEATS:
            SeatBean sb = (SeatBean)items.get(index-1);
            return sb.getSeatDesc();
        case TYPE_GEOGRAFIE:
            GeografieBean geob = (GeografieBean)items.get(index-1);
            return geob.getGeo_zona1();
        // The constructor rejects any other type, so this branch returns null only if cws_type is
        // changed afterwards.
        default: return null;
    }
  }

  @Override
  public int getSize() {
    // The extra row is the "-" placeholder returned for index zero.
    return items.size()+1;
  }
  
  /**
   * find corresponding index in this model (case-insensitive). If the
   * description is null, empty or not found, the GUI index zero is returned.
   */
  public int indexOf_desc(String desc) {
    // Null and empty descriptions both map to the placeholder row rather than to a real entry.
    if(desc == null) return 0;
    if(desc.equals("")) return 0;
    // This is a linear scan and the first match wins, so with duplicate descriptions the lowest
    // row is returned. The switch's break only leaves the switch, and the loop goes on to the next
    // item.
    for(int i=0;i<items.size(); i++){
        switch(cws_type){
            case TYPE_CUSTOMERS:
                CustomerBean cb = (CustomerBean)items.get(i);
                // equalsIgnoreCase returns false for a null bean description, so such entries
                // never match.
                if(desc.equalsIgnoreCase(cb.getCustomerDesc()))
                    return i+1;
                break;
            case TYPE_WAITERS:
                WaiterBean wb = (WaiterBean)items.get(i);
                if(desc.equalsIgnoreCase(wb.getWaiterDesc()))
                    return i+1;
                break;
            case TYPE_SEATS:
                SeatBean sb = (SeatBean)items.get(i);
                if(desc.equalsIgnoreCase(sb.getSeatDesc()))
                    return i+1;
                break;
             case TYPE_GEOGRAFIE:
                GeografieBean geo = (GeografieBean)items.get(i);
                if(desc.equalsIgnoreCase(geo.getGeo_zona1()))
                    return i+1;
                break;

        }
    }
    return 0;
  }

    /**
     * The message byte, hostname and correlation id are ignored. Any delivered message triggers a
     * full reload of this model's list.
     */
    public void manageMessage(byte msg, String hostname, String corrId) {
        try{
            log.fine("dataChanged "+cws_type);
            switch(cws_type){
                case TYPE_CUSTOMERS:
                    items = CustomerFactory.selectAll();
                    break;
                case TYPE_WAITERS:
                    items = WaiterFactory.selectAll();
                    break;
                case TYPE_SEATS:
                    items = SeatFactory.selectAll();
                    break;
                case TYPE_GEOGRAFIE:
                     items = GeografieFactory.get_geografie_list();
                     break;
           }       
           // This tells the attached views that the whole range may have changed, so they redraw
           // from the new list.
           fireContentsChanged(this, 0,getSize());
        }catch(Exception exx){
            // If a factory call throws, items is not reassigned, and the views keep the previous
            // data.
            log.log(Level.SEVERE, "failure", exx);
        }
    }

}
