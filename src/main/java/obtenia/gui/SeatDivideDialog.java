/*
 * Splits the open tickets of one seat into separately paid shares. dialog_seat_da_dividere loads
 * the items of the seat's tickets into three in-memory lists: dapagare_list holds units still due,
 * subpagati_list holds units picked for the payment in progress, and pagati_list holds units
 * already paid. Each list backs one JList through Divide_AbstractListModel, and every move between
 * lists is followed by ricalcola_importi, which recomputes the totals and refreshes the views.
 * Paying opens PreparaRestoDialog with the picked total, prints the picked rows through
 * FiscDeviceFactory, then adds their units to the paid quantities in the database and calls
 * TicketFactory.payTicket for tickets left with nothing due.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbUtils;
import obtenia.dao.SeatBean;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.fisc.FiscDeviceFactory;
import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

public final class SeatDivideDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(SeatDivideDialog.class.getName());
    JRoundButton jButtonCancel;
    JList jList_dapagare,jList_subpagati,jList_pagati;
    JLabel jLabel_pagati;
    JRoundButton jButton_dapagare,jButton_subpagati;
    /**
     * Only the first showing packs the dialog and stretches it to the maximum window bounds; later
     * showings keep whatever size the window then has.
     */
    boolean first_show = true;
    
    /**
     * Rows in different lists can share one TicketItemBean: an item with 3 units of which 1 is
     * paid yields a 2-unit row here and a 1-unit row in pagati_list, both pointing at the same
     * bean.
     */
    ArrayList<DivideItem> dapagare_list = new ArrayList<DivideItem>();
    ArrayList<DivideItem> subpagati_list = new ArrayList<DivideItem>();
    ArrayList<DivideItem> pagati_list = new ArrayList<DivideItem>();
    
    /**
     * Total of subpagati_list as of the last ricalcola_importi run, handed to PreparaRestoDialog
     * as the amount to collect; it is only current if ricalcola_importi ran after the last move.
     */
    int last_subpagati_euri = 0;
    
    /**
     * Compiled lazily by sposta_una_qt and then reused by sposta_un_mdg, which relies on it
     * already being set.
     */
    Pattern reg_mdg = null;
    
    /**
     * Created on the first payment and reused; its eurocent_conto, eurocent_sconto and
     * eurocent_contanti fields are read after each dialog_prepararesto call.
     */
    PreparaRestoDialog preparaRestoDialog  = null;
    
    public SeatDivideDialog(JFrame owner) throws Exception {
        super(owner, true);
        build();
    }

    private void build() throws Exception {
        setTitle(I18n.s("Conti divisi"));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        
        getContentPane().setLayout(new java.awt.BorderLayout());
        
        add(buildList(),BorderLayout.CENTER);
        add(buildTools(),BorderLayout.EAST);
        
        // ESC
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                jButtonCancel.doClick();
            }
        });
    }
    
    public JComponent buildTools() throws Exception {
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.PAGE_AXIS));
        
        root.add(new JLabel(" "));
        
        jButtonCancel = new JRoundButton(I18n.s("Chiudi"),null,1);
        jButtonCancel.setButColor(ColorHelper.BGTOOL);
        jButtonCancel.addActionListener(this);
        root.add(jButtonCancel);
        
        return root;
    }

    public JComponent buildList() throws Exception {
        JPanel root = new JPanel();
        root.setLayout(new java.awt.GridLayout());
        
        jList_dapagare = new JList();
        Font font = jList_dapagare.getFont();
        // All three lists use twice the default font size.
        jList_dapagare.setFont(font.deriveFont((float)(2*font.getSize())));
        jList_dapagare.setModel(new Divide_AbstractListModel(dapagare_list));
        jList_dapagare.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent ev) {
                // A click moves one unit of the clicked row into the picked list. If nothing is
                // selected, the index is -1, get throws, and the empty catch leaves both lists
                // untouched.
                int index = jList_dapagare.getSelectedIndex();
                try {
                    sposta_una_qt(index,dapagare_list,subpagati_list);
                    ricalcola_importi();
                } catch (Exception xx) {
                }
            }
        });
        JScrollPane scroll = new JScrollPane(jList_dapagare);
        root.add(scroll);
        
        jList_subpagati = new JList();
        jList_subpagati.setFont(font.deriveFont((float)(2*font.getSize())));
        jList_subpagati.setModel(new Divide_AbstractListModel(subpagati_list));
        jList_subpagati.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent ev) {
                int index = jList_subpagati.getSelectedIndex();
                try {
                    // The reverse move puts one unit of the clicked picked row back among the due
                    // rows, merging with a matching row if there is one.
                    sposta_una_qt(index,subpagati_list,dapagare_list);
                    ricalcola_importi();
                } catch (Exception xx) {
                }
            }
        });
        scroll = new JScrollPane(jList_subpagati);
        root.add(scroll);
        
        jList_pagati = new JList();
        jList_pagati.setFont(font.deriveFont((float)(2*font.getSize())));
        // The paid list has no mouse listener, so rows already paid cannot be moved from here.
        jList_pagati.setModel(new Divide_AbstractListModel(pagati_list));
        scroll = new JScrollPane(jList_pagati);
        root.add(scroll);
        
        JPanel root_north = new JPanel();
        root_north.setLayout(new java.awt.GridLayout());
        // The placeholder text is replaced with the total on the first ricalcola_importi call.
        jButton_dapagare = new JRoundButton("--",null,2);
        jButton_dapagare.setButColor(ColorHelper.BGDEFAULT);
        jButton_dapagare.addActionListener(this);
        root_north.add(jButton_dapagare);
        
        jButton_subpagati = new JRoundButton("--",null,2);
        jButton_subpagati.setButColor(ColorHelper.BGDEFAULT);
        jButton_subpagati.addActionListener(this);
        root_north.add(jButton_subpagati);
        
        jLabel_pagati = new JLabel();
        root_north.add(jLabel_pagati);
        
        JPanel root_comp = new JPanel();
        root_comp.setLayout(new java.awt.BorderLayout());
        root_comp.add(root_north,BorderLayout.NORTH);
        root_comp.add(root,BorderLayout.CENTER);
        return root_comp;
    }

    public void actionPerformed(ActionEvent ev) {
        try {
            if(ev.getSource().equals(jButtonCancel)) {
                dialog_divide_off();
            }
            else if(ev.getSource().equals(jButton_subpagati)) {
                show_dialog_prepararesto();
            }
            else if(ev.getSource().equals(jButton_dapagare)) {
                // Pressing the due total moves every remaining due row into the picked list, so
                // the payment covers what was already picked plus all units still due.
                sposta_tutte_qt(dapagare_list,subpagati_list);
                ricalcola_importi();
                show_dialog_prepararesto();
            }
        } catch (Exception x) {
            // Exceptions from any button are shown in a dialog instead of escaping the event
            // thread.
            GuiUtils.showException(this,x);
        }
    }
    
    public void dialog_seat_da_dividere(SeatBean seat_bean) throws Exception {
        // Loading must come before ricalcola_importi so that the totals and list views reflect the
        // freshly loaded rows before the window appears.
        loading_divide(seat_bean);
        
        ricalcola_importi();
        
        if(first_show) {
            pack();
            setLocationRelativeTo(null);
            // setBounds runs after setLocationRelativeTo and overrides the centred position with
            // the full usable screen area.
            setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
            first_show = false;
        }
        
        // The dialog is modal, so this call blocks until Chiudi, ESC or the window close hides it.
        setVisible(true);
    }

    public void loading_divide(SeatBean seat_bean) throws Exception {
        setTitle("Conti divisi "+seat_bean.getSeatDesc());
        
        // Only tickets with ticket_stus 10 for this seat description are loaded; ordering by
        // ticket_key fixes which letter each ticket gets in the lists.
        String sql = "select * from ticket where ticket_stus=10 and t_seat="+DbUtils.quoteSql(seat_bean.getSeatDesc())+" order by ticket_key";
        ArrayList ticket_list = TicketFactory.selectTicketList(sql);
        
        dapagare_list.clear();
        subpagati_list.clear();
        pagati_list.clear();
        
        // tik_progr is the ticket's position in the query result, counted from 0 and shown as a
        // letter by the list model: the first ticket is 'a' and the third is 'c'.
        int tik_progr=0;
        Iterator itr_tik = ticket_list.iterator();
        while(itr_tik.hasNext()) {
            TicketBean ticket_bean = (TicketBean)itr_tik.next();
            
            ArrayList tib_list = TicketFactory.selectTicketItem_by_key(ticket_bean.getTicketKey());
            Iterator itr_tib_list = tib_list.iterator();
            while(itr_tib_list.hasNext()) {
                TicketItemBean tib = (TicketItemBean)itr_tib_list.next();
                
                int tot_qt = tib.getItem_qt();
                int paid_qt = tib.getItem_paid_qt();
                
                String desc = tib.getItemArtDesc();
                // The modifier text becomes part of the description, so the mdg check in
                // sposta_una_qt also sees words that appear only in the modifier.
                if(tib.getModifierDesc()!=null) {
                    desc += ", "+tib.getModifierDesc();
                }

                // The unit price spreads the line discount over its units with integer division,
                // dropping any remainder: 3 units at 250 with a discount of 100 give (750 - 100) /
                // 3 = 216, so 3 units total 648 instead of 650.
                int unit_price = (tib.getItem_qt()*tib.getsold_price().intValue()-tib.getItemDiscount().intValue())/tib.getItem_qt();
                
                // An item can contribute a due row, a paid row, or both; an item with all units
                // paid gives no due row, and one with nothing paid gives no paid row.
                int due_qt = tot_qt-paid_qt;
                if(due_qt>0) {
                    DivideItem due_item = new DivideItem(tik_progr,tib,due_qt,desc,unit_price);
                    dapagare_list.add(due_item);
                }
                
                if(paid_qt>0) {
                    DivideItem paid_item = new DivideItem(tik_progr,tib,paid_qt,desc,unit_price);
                    pagati_list.add(paid_item);
                }
            }
            
            // The counter advances even for tickets without items, so each letter always matches
            // the ticket's position in the query.
            ++tik_progr;
        }
    }
    
    private void dialog_divide_off() throws Exception {
        //-- force clear
        dapagare_list.clear();
        // The next dialog_seat_da_dividere call rebuilds all three lists through loading_divide.
        subpagati_list.clear();
        pagati_list.clear();
        
        setVisible(false);
    }
    
    private void ricalcola_importi() throws Exception {
        int tot_dapagare = 0;
        Iterator itr = dapagare_list.iterator();
        while(itr.hasNext()) {
            DivideItem di = (DivideItem)itr.next();
            // Each total is the sum of units times unit price: 2 x 350 plus 1 x 200 gives 900.
            tot_dapagare += di.di_qt*di.di_price;
        }
        
        jButton_dapagare.setText("Da pagare: "+Helper.singleton().obteniaCfg.getRegProperty("party.currency")+" "+CentInteger.toString(tot_dapagare,true)+" |>");
        // A zero total disables the button, so a payment cannot be started from it when nothing is
        // due.
        jButton_dapagare.setEnabled(tot_dapagare>0);
        // The getElementAt(-1) call that follows is the model's refresh hook: it fires a
        // contents-changed event so the JList redraws after the list was changed in place.
        jList_dapagare.clearSelection();
        ((AbstractListModel)jList_dapagare.getModel()).getElementAt(-1);
        
        
        int tot_subpagati = 0;
        itr = subpagati_list.iterator();
        while(itr.hasNext()) {
            DivideItem di = (DivideItem)itr.next();
            tot_subpagati += di.di_qt*di.di_price;
        }
        
        jButton_subpagati.setText("PAGA: "+Helper.singleton().obteniaCfg.getRegProperty("party.currency")+" "+CentInteger.toString(tot_subpagati,true)+" |>");
        jButton_subpagati.setEnabled(tot_subpagati>0);
        jList_subpagati.clearSelection();
        ((AbstractListModel)jList_subpagati.getModel()).getElementAt(-1);
        
        // Saved for show_dialog_prepararesto, which passes it on as the amount to collect.
        last_subpagati_euri = tot_subpagati;
        
        int tot_pagati = 0;
        itr = pagati_list.iterator();
        while(itr.hasNext()) {
            DivideItem di = (DivideItem)itr.next();
            tot_pagati += di.di_qt*di.di_price;
        }
        
        // The label uses HTML so the paid total is drawn as a heading.
        jLabel_pagati.setText("<html><h2>Pagato: "+Helper.singleton().obteniaCfg.getRegProperty("party.currency")+" "+CentInteger.toString(tot_pagati,true)+"</h2>");
        jList_pagati.clearSelection();
        ((AbstractListModel)jList_pagati.getModel()).getElementAt(-1);
    }
    
    private void sposta_una_qt(int index,ArrayList<DivideItem> divide_from,ArrayList<DivideItem> divide_to) throws Exception {
        // index must be a valid position in divide_from; -1 or an out-of-range value throws here
        // before anything moves.
        DivideItem di_from = (DivideItem)divide_from.get(index);
        
        if(reg_mdg==null){
            String mdg_reg = ".*\\bmdg(\\d+)\\b.*";
            int flags = Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
            reg_mdg = Pattern.compile(mdg_reg,flags);
        }
        
        // The pattern needs "mdg" followed by digits as a whole word: "Menu, mdg3" yields group
        // "3", while "mdg3x" and "xmdg3" do not match. A matching row moves together with all rows
        // sharing that number.
        Matcher m = reg_mdg.matcher(di_from.di_desc);
        if(m.matches()) {
            sposta_un_mdg(m.group(1),divide_from,divide_to);
        }
        else {
            // A single unit moves the row object itself: it is removed from divide_from, then
            // merged into or appended to divide_to.
            if(di_from.di_qt<=1) {
                //-- sposto tutte le qt
                divide_from.remove(index);
                // With a quantity of 1 the whole row is gone from the source list, so its merge
                // target decides whether the object survives or only its count does.
                somma_simili_qt(divide_to,di_from);
            }
            else {
                //-- sposto solo 1 qt
                di_from.di_qt -= 1;
                // With several units, for example 3, the source row keeps 2 and a new 1-unit row
                // carrying the same ticket, bean, description and price is merged into divide_to.
                DivideItem di_mod = new DivideItem(di_from.di_tik_progr,di_from.di_tib,1,di_from.di_desc,di_from.di_price);
                somma_simili_qt(divide_to,di_mod);
            }
        }
    }
    
    private void sposta_un_mdg(String mdg_num,ArrayList<DivideItem> divide_from,ArrayList<DivideItem> divide_to) throws Exception {
        // Rows that move completely are collected here and removed only after the loop, because
        // removing from divide_from while iterating it would throw
        // ConcurrentModificationException.
        ArrayList<DivideItem> da_cancellare = new ArrayList<DivideItem>();
        Iterator itr = divide_from.iterator();
        while(itr.hasNext()) {
            DivideItem div_item = (DivideItem)itr.next();
            
            // Only rows whose description holds the same mdg group number move one unit.
            Matcher m = reg_mdg.matcher(div_item.di_desc);
            // Group numbers are compared as digit strings, so "mdg03" and "mdg3" count as
            // different groups.
            if(m.matches() && m.group(1).equals(mdg_num)) {
                
                if(div_item.di_qt<=1) {
                    //-- sposto tutte le qt
                    da_cancellare.add(div_item);
                    somma_simili_qt(divide_to,div_item);
                }
                else {
                    //-- sposto solo 1 qt
                    div_item.di_qt -= 1;
                    // Every row of the group gives up one unit, so a menu of starter and main
                    // moves one of each in a single click.
                    DivideItem di_mod = new DivideItem(div_item.di_tik_progr,div_item.di_tib,1,div_item.di_desc,div_item.di_price);
                    somma_simili_qt(divide_to,di_mod);
                }
            }
        }
        
        itr = da_cancellare.iterator();
        while(itr.hasNext()) {
            DivideItem div_item = (DivideItem)itr.next();
            divide_from.remove(div_item);
        }
    }
    
    /**
     * The row objects themselves are merged or appended, and the source is emptied with one clear
     * after the loop.
     */
    private void sposta_tutte_qt(ArrayList<DivideItem> divide_from,ArrayList<DivideItem> divide_to) throws Exception {
        Iterator itr = divide_from.iterator();
        while(itr.hasNext()) {
            DivideItem di_from = (DivideItem)itr.next();
            
            somma_simili_qt(divide_to,di_from);
        }
        
        divide_from.clear();
    }

    /**
     * Two rows count as the same line when they share ticket position, article and give-order
     * value. A match adds the quantity to the existing row: moving 1 unit onto a row of 2 leaves a
     * single row of 3.
     */
    private void somma_simili_qt(ArrayList<DivideItem> divide_to,DivideItem sum_item) {
        Iterator itr = divide_to.iterator();
        while(itr.hasNext()) {
            DivideItem di_to = (DivideItem)itr.next();
            if(di_to.di_tik_progr==sum_item.di_tik_progr&&
               di_to.di_tib.getItemArt()==sum_item.di_tib.getItemArt()&&
               di_to.di_tib.getItem_giveorder()==sum_item.di_tib.getItem_giveorder()) {
                di_to.di_qt += sum_item.di_qt;
                // Only the first match is updated; sum_item is then dropped, and its units live on
                // in the existing row.
                return;
            }
        }
        
        // With no match, the row is appended at the end of the target list.
        divide_to.add(sum_item);
    }
    
    /**
     * Wraps one of the dialog's lists without copying it, so in-place changes appear once a
     * contents-changed event is fired.
     */
    public final class Divide_AbstractListModel extends AbstractListModel {
        ArrayList<DivideItem> divide_item_list;
        
        public Divide_AbstractListModel(ArrayList<DivideItem> divide_item_list) {
            this.divide_item_list = divide_item_list;
        }
        
        public int getSize() {
            return divide_item_list.size();
        }

        public Object getElementAt(int index) {
            // Index -1 is a refresh hook used by ricalcola_importi: it fires a contents-changed
            // event over the whole list and returns no element.
            if(index==-1) {
                fireContentsChanged(this,0,getSize());
                return null;
            }
            DivideItem divide_item = (DivideItem)divide_item_list.get(index);
            if(divide_item==null){return null;}
            
            // Renders rows as "[b] 02 <description> x <unit price>", where the letter comes from
            // the ticket position and the quantity is zero-padded to two digits.
            return String.format("[%c] %02d %s x %s",(int)'a'+divide_item.di_tik_progr,divide_item.di_qt,divide_item.di_desc,CentInteger.toString(divide_item.di_price,true));
        }
    }
    
    /**
     * One row in a list: a number of units of one ticket item, together with the text and unit
     * price used for display, totals and printing.
     */
    public class DivideItem {
        /**
         * Position of the row's ticket in the loading query, starting at 0; it is used for the
         * display letter, for merging rows and for deciding when a ticket is fully paid.
         */
        int di_tik_progr;
        /**
         * Shared database bean of the ticket item; paga_righe_romane updates its paid quantity in
         * place.
         */
        TicketItemBean di_tib;
        /**
         * Units held by this row; moves keep it at 1 or more, because a row is removed instead of
         * being dropped to 0.
         */
        int di_qt;
        String di_desc;
        /**
         * Unit price after the per-unit share of the line discount, in the integer units that
         * CentInteger formats.
         */
        int di_price;
        
        public DivideItem(int di_tik_progr,TicketItemBean di_tib,int di_qt,String di_desc,int di_price) {
            this.di_tik_progr = di_tik_progr;
            this.di_qt = di_qt;
            this.di_desc = di_desc;
            this.di_price = di_price;
            this.di_tib = di_tib;
        }
    }
    
    /**
     * Builds device items only from subpagati_list and sends them, with the amounts from
     * PreparaRestoDialog, to the FiscDeviceFactory call and first argument chosen by dlg_stus.
     */
    private void stampa_alla_romana(int dlg_stus,
                                    int eurocent_conto,
                                    int eurocent_sconto,
                                    int eurocent_contanti)throws Exception {
        
                ArrayList<FiscDeviceFactory.FiscItem> fiscitem_list = new ArrayList<FiscDeviceFactory.FiscItem>();
                // head stays null for every device call made here.
                FiscDeviceFactory.FiscHead head = null;
                
        Iterator itr = subpagati_list.iterator();
        while(itr.hasNext()) {
            DivideItem di = (DivideItem)itr.next();
            
            ArticleBean art_bean = ArticleCache.singleton().articleData(di.di_tib.getItemArt());
            // Rows whose article is missing from ArticleCache are logged and left off the
            // printout, but paga_righe_romane still records them as paid.
            if(art_bean==null) 
                { 
                    log.warning("not found bean "+di.di_tib);
                    continue; 
                }
            // Articles with a fiscal department of 0 or less are also left off the printout.
            if(art_bean.getArt_rep_fisc().intValue()<=0) 
            {
                log.info("skip non rep fisc "+di.di_tib);
                continue; 
            }
            
            FiscDeviceFactory.FiscItem fiscItem = new FiscDeviceFactory.FiscItem();
            fiscItem.fisc_rep = art_bean.getArt_rep_fisc();
            fiscItem.fisc_codart = art_bean.getArt_key();
            //-- correzione stampa romana
            fiscItem.fisc_qt = di.di_qt;
            // Quantity, unit price and text come from the row, so the printout shows the
            // discounted unit price rather than the article's list price.
            fiscItem.fisc_unicent = di.di_price;
            fiscItem.fisc_desc = di.di_desc;
            fiscitem_list.add(fiscItem);
        }

        // Status 0 prints nothing and falls through without error.
        if(dlg_stus==0) {
        }
        else
        if(dlg_stus == 701) {
            //-- fiscale
            FiscDeviceFactory.singleton_fisc().stampa_fiscale_doc(20,
                                                                  head,
                                                                  fiscitem_list,
                                                                  eurocent_conto,
                                                                  eurocent_sconto,
                                                                  eurocent_contanti);
        }
        else
        if(dlg_stus == 706) {
            // Status 706 uses the same fiscal call as 701 with a different first argument.
            FiscDeviceFactory.singleton_fisc().stampa_fiscale_doc(22,
                                                                  head,
                                                                  fiscitem_list,
                                                                  eurocent_conto,
                                                                  eurocent_sconto,
                                                                  eurocent_contanti);
        }
        else
        if(dlg_stus == 704) {
            // Status 704 is another fiscal call that differs only in its first argument.
            FiscDeviceFactory.singleton_fisc().stampa_fiscale_doc(25,
                                                                  head,
                                                                  fiscitem_list,
                                                                  eurocent_conto,
                                                                  eurocent_sconto,
                                                                  eurocent_contanti);
        }
                
        else
        if(dlg_stus == 705) {
            //-- nonfiscale standard
            FiscDeviceFactory.singleton_fisc().stampa_non_fiscale(20,
                                                                  head,
                                                                  fiscitem_list,
                                                                  eurocent_conto,
                                                                  eurocent_sconto,
                                                                  eurocent_contanti);
        }
        else
        if(dlg_stus == 707) {
            //-- nonfiscale ndfs
            FiscDeviceFactory.singleton_fisc().stampa_non_fiscale(22,
                                                                  head,
                                                                  fiscitem_list,
                                                                  eurocent_conto,
                                                                  eurocent_sconto,
                                                                  eurocent_contanti);
        }
        else
        if(dlg_stus == 703) {
            //-- nonfiscale null (non pagante)
            FiscDeviceFactory.singleton_fisc().stampa_non_fiscale(10,
                                                                  head,
                                                                  fiscitem_list,
                                                                  eurocent_conto,
                                                                  eurocent_sconto,
                                                                  eurocent_contanti);
        }
        else {
            // Any other status throws before any payment is recorded; show_dialog_prepararesto
            // catches it and displays it, leaving the picked rows in place.
            throw new Exception("Illegal dlg_stus="+dlg_stus);
        }
    }
    
    /**
     * Commits the picked rows: it persists their paid quantities, merges them into pagati_list,
     * empties subpagati_list, then calls payTicket once for each ticket with no due rows left.
     */
    private void paga_righe_romane(int eurocent_sconto) throws Exception {
        HashMap<Integer,TicketItemBean> check_tik = new HashMap<Integer,TicketItemBean>();
        Iterator itr = subpagati_list.iterator();
        while(itr.hasNext()) {
            DivideItem di = (DivideItem)itr.next();
            
            //-- incremento qt pagata su ticketitem
            int new_paid_qt = di.di_qt+di.di_tib.getItem_paid_qt().intValue();
            // The row's units are added to the bean's stored paid quantity: 1 already paid plus 2
            // picked gives 3, which aggregates then write to the database.
            di.di_tib.setItem_paid_qt(new_paid_qt);
            TicketFactory.aggiorna_titem_paid_qt(di.di_tib);
            
            //-- somma in pagati
            somma_simili_qt(pagati_list,di);
            
            // The ticket is recorded only when dapagare_list holds no row with its position; the
            // map is keyed by position, so a ticket with several paid rows is recorded once.
            if(!dapagare_has_tik_progr(di.di_tik_progr)){
                check_tik.put(Integer.valueOf(di.di_tik_progr),di.di_tib);
            }
        }
        //-- nettp subpagati
        subpagati_list.clear();
        
        if(true) {
            TicketItemBean tib;
            Set check_tik_set = check_tik.keySet();
            itr = check_tik_set.iterator();
            while(itr.hasNext()) {
                Integer key = (Integer)itr.next();
                // The int key is boxed back to an Integer, so the lookup finds the entry stored
                // with Integer.valueOf.
                tib = (TicketItemBean)check_tik.get(key.intValue());
                
                // Any item bean of the ticket serves here, since only its ticket reference is
                // passed to payTicket.
                TicketFactory.payTicket(tib.getItemTicket(),20);
            }
        }
    }
    
    /**
     * Linear scan of the due rows; it is true as soon as any row carries the given ticket
     * position.
     */
    private boolean dapagare_has_tik_progr(int tik_progr){
        Iterator itr = dapagare_list.iterator();
        while(itr.hasNext()) {
            DivideItem di = (DivideItem)itr.next();
            if(di.di_tik_progr==tik_progr){return true;}
        }
        
        return false;
    }

    void show_dialog_prepararesto() {
        try {
            //-- crea
            if(preparaRestoDialog==null){
                // The payment dialog is created on first use with this dialog as its owner, then
                // reused.
                preparaRestoDialog = new PreparaRestoDialog(this);
            }
            
            //-- show
            int dlg_stus = preparaRestoDialog.dialog_prepararesto(last_subpagati_euri);
            // A status of 0 or below ends here, so nothing is printed or paid and the picked rows
            // stay where they are.
            if(dlg_stus<=0) {return;}
            
            //-- stampa
            stampa_alla_romana(dlg_stus,
                               preparaRestoDialog.eurocent_conto,
                               preparaRestoDialog.eurocent_sconto,
                               preparaRestoDialog.eurocent_contanti);
            
            //-- paga le righe
            if(dlg_stus!=0&&dlg_stus!=703) {
                // Status 703 prints the receipt but records no payment, so its rows stay in
                // subpagati_list.
                paga_righe_romane(preparaRestoDialog.eurocent_sconto);
            }
            
            // Redraws all three lists and totals after rows moved from subpagati_list into
            // pagati_list.
            ricalcola_importi();
        } catch (Exception x) {
            GuiUtils.showException(this,x);
        }
    }

}
