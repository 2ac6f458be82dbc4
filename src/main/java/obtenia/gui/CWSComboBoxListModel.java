/*
 * Combo box model over one of four lists (customers, waiters, seats or geographies), chosen by
 * cws_type in the constructor, which loads the list and subscribes to the message id for that
 * type. The model shows an empty string at index 0 and, at index i, the description of list
 * element i-1, so every index mapping in the class is offset by one. manageMessage reloads the
 * list and notifies the combo box. getSelectedDescAndCreateIfn writes a new bean when the selected
 * text matches no entry, while select_idx_by_desc and set_selected_by_desc look entries up by
 * description, ignoring case.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;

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

// modello combobox per clienti, camerieri, tavoli e geografie
public final class CWSComboBoxListModel extends DefaultComboBoxModel implements MessageListener {

    private static Logger log = Logger.getLogger(CWSComboBoxListModel.class.getName());

    public static final int TYPE_CUSTOMERS = 1;
    public static final int TYPE_WAITERS   = 2;
    public static final int TYPE_SEATS     = 3;
    public static final int TYPE_GEOGRAFIE = 4;

    /**
     * Raw list of beans of the type set by cws_type; each reload replaces it wholesale.
     */
    ArrayList arrayList = null;
    int cws_type;

    public CWSComboBoxListModel(int cws_type) throws Exception {

        this.cws_type = cws_type;

        switch(cws_type) {
          case TYPE_CUSTOMERS:
              this.arrayList = CustomerFactory.selectAll();
              Helper.singleton().receiver.addListener((byte) 6, this);
            break;

          case TYPE_WAITERS:
              this.arrayList = WaiterFactory.selectAll();
              Helper.singleton().receiver.addListener((byte) 4, this);
            break;

          case TYPE_SEATS:
              this.arrayList = SeatFactory.selectAll();
              Helper.singleton().receiver.addListener((byte) 5, this);
            break;

          case TYPE_GEOGRAFIE:
              this.arrayList = GeografieFactory.get_geografie_list();
              Helper.singleton().receiver.addListener((byte) 7, this);
            break;

          default:
            // Any other type is rejected, so the switches below only ever see the four known
            // types.
            throw new IllegalArgumentException("cws_type="+cws_type);
        }
    }

    @Override
    public Object getElementAt(int idx) {
        // Index 0 is the blank entry: with 3 customers, indices 1 to 3 map to list elements 0 to
        // 2.
        if(idx == 0) return "";

        switch(cws_type) {
          case TYPE_CUSTOMERS:
              return ((CustomerBean)(this.arrayList.get(idx-1))).getCustomerDesc();

          case TYPE_WAITERS:
              return ((WaiterBean)(this.arrayList.get(idx-1))).getWaiterDesc();

          case TYPE_SEATS:
              return ((SeatBean)(this.arrayList.get(idx-1))).getSeatDesc();

          case TYPE_GEOGRAFIE:
              return ((GeografieBean)(this.arrayList.get(idx-1))).getGeo_zona1();

        }

        // Reached only for a type outside the four, which the constructor rejects.
        return null;
    }


    @Override
    public int getSize() {
        return this.arrayList.size() + 1;    //  + 1 perché devo aggiungere anche la stringa vuota
    }

    public void set_selected_by_desc(String selection) {
        log.info("set_selected_by_desc "+selection);

        if(selection == null) {
            // A null selection clears the combo box.
            this.setSelectedItem(null);

            return;
        }

        // Starts at 1 to skip the blank entry; if nothing matches, the current selection is left
        // unchanged.
        for(int i=1; i<this.getSize(); i++) {
            if(selection.equalsIgnoreCase( (String)this.getElementAt(i) )) {
                this.setSelectedItem(this.getElementAt(i));

                return;
            }
        }


    }

    // ottieni l'elemento selezionato, se non trovato lo crea
    public String getSelectedDescAndCreateIfn() throws Exception {

        // The selection may be text that is not in the list; the loop below checks for it.
        String ss = (String)this.getSelectedItem();
        if(ss == null) {
            return null;
        }

        // Surrounding blanks are trimmed; a null or blank selection yields null and creates
        // nothing.
        String desc = ss.trim();
        if(desc.equals("")) {
            return null;
        }

        // verifica se desc è in elenco
        log.info("desc="+desc);
        int idx = -1;
        for(int i=1; i<this.getSize(); i++) {

            if(desc.equalsIgnoreCase((String)this.getElementAt(i))) {
                idx = i;
                break;
            }
        }

        // verifica se ho trovato l'elemento digitato
        log.info("idx="+idx);
        if(idx >= 0) {  // trovato
            // A match returns the trimmed selected text, not the stored spelling: mario selected
            // for a stored Mario returns mario.
            return desc; // gia esistente
        }

        // se il codice segue questa linea vuol dire che la stringa non è nella lista e bisogna aggiungerla
        log.fine("creating new object CWS desc="+desc);

        // The new bean is written with only its description set; the local list is not updated
        // here, only a later manageMessage reload picks it up.
        switch(this.cws_type) {
          case TYPE_CUSTOMERS:
          {
              CustomerBean cb = new CustomerBean();
              cb.setCustomerDesc(desc);
              CustomerFactory.writeCustomer(cb);
            break;
          }

          case TYPE_WAITERS:
          {
              WaiterBean wb = new WaiterBean();
              wb.setWaiterDesc(desc);
              WaiterFactory.writeWaiter(wb);
            break;
          }

          case TYPE_SEATS:
          {
              SeatBean wb = new SeatBean();
              wb.setSeatDesc(desc);
              SeatFactory.writeSeat(wb);
            break;
          }

          case TYPE_GEOGRAFIE:
          {
              GeografieBean wb = new GeografieBean();
              wb.setGeo_zona1(desc);
              GeografieFactory.writeGeografie(wb);
            break;
          }
        }


        return desc;
    }

    // restituisci l'indice (1..n) dell'elemento con la descrizione data, 0 se non trovato
    public int select_idx_by_desc(String desc) {
        // Null or empty maps to 0, the blank entry.
        if(desc == null || desc.equals("")) return 0;

        // Scans the raw list, so a match at list index 0 returns 1, in step with getElementAt's
        // offset.
        for(int idx=0; idx<this.arrayList.size(); idx++) {
            switch(cws_type) {
              case TYPE_CUSTOMERS:
                  if(desc.equalsIgnoreCase(((CustomerBean)(this.arrayList.get(idx))).getCustomerDesc() )) {
                      return idx+1;
                  }
                break;

              case TYPE_WAITERS:
                  if(desc.equalsIgnoreCase(((WaiterBean)(this.arrayList.get(idx))).getWaiterDesc() )) {
                      return idx+1;
                  }
                break;

              case TYPE_SEATS:
                  if(desc.equalsIgnoreCase(((SeatBean)(this.arrayList.get(idx))).getSeatDesc() )) {
                      return idx+1;
                  }
                break;

              case TYPE_GEOGRAFIE:
                  if(desc.equalsIgnoreCase(((GeografieBean)(this.arrayList.get(idx))).getGeo_zona1() )) {
                      return idx+1;
                  }
                break;
            }
        }

        return 0;
    }



    @Override
    public void manageMessage(byte id, String msg_text1, String msg_text2) {
        try {
            log.fine("dataChanged "+this.cws_type);

            switch(this.cws_type) {
              case TYPE_CUSTOMERS:
                  this.arrayList = CustomerFactory.selectAll();
                break;

              case TYPE_WAITERS:
                  this.arrayList = WaiterFactory.selectAll();
                break;

              case TYPE_SEATS:
                  this.arrayList = SeatFactory.selectAll();
                break;

              case TYPE_GEOGRAFIE:
                  this.arrayList = GeografieFactory.get_geografie_list();
                break;
            }

            // devo dire al controllo di ricaricare la lista
            this.fireContentsChanged(this, 0, this.getSize());

        } catch(Exception e) {
            // On failure the previous list stays in place and no change event is sent.
            log.log(Level.SEVERE, "failure", e);
        }

    }

}
