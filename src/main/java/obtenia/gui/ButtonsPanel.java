/*
 * Touch panel of the sales screen: a row of area selector buttons at the top, a scrollable grid of
 * article buttons (and, when enabled, table buttons) in the centre, and a row of modifier buttons
 * at the bottom, all built from the article, area and seat caches for the current user. Each build
 * method fills a map from button to bean, and actionPerformed looks the clicked button up in those
 * maps to add an item or a modifier to the ticket, set a table or change the area filter.
 * butart_filter2 then only toggles the visibility of buttons already built, so filtering never
 * rebuilds. Any subscribed message triggers a full rebuild through refreshAllButtons.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import obtenia.biz.TicketOne;
import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbUtils;
import obtenia.dao.GenCache;
import obtenia.dao.SeatBean;
import obtenia.msg.MessageListener;
import obtenia.util.CommaField;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;
import org.zallalix.WrapLayout;

// pannello che contiene i bottoni
public class ButtonsPanel extends JPanel implements ActionListener, MessageListener
{
    private static Logger log = Logger.getLogger(ButtonsPanel.class.getName());

    /**
     * When set, a line break is placed in the article grid each time the area changes between
     * consecutive articles.
     */
    private boolean splitButtons = true;

    /**
     * True when either configured property is set; it decides whether the table selector button,
     * the hidden table buttons and the seat message listener exist.
     */
    private boolean w_seat_btn = false;
    /**
     * When set, articles whose isArt_Qtavaiable() is false still get a button.
     */
    private boolean w_shownoqt_btn = false;

    private JPanel jPanel_selector     = null; // bottoni selettore aree
    private JPanel jPanel_modifiers    = null; // bottoni modificatori
    private JPanel jPanel_articles     = null; // lista di articoli

    JButton jButtonAll;
    JButton jButtonShowSeats;
    JButton jButtonMenuOk = null; // bottone che appare solo quando sto filtrando articoli di un menu giornaliero

    /**
     * All four maps are recreated on each build, so after refreshAllButtons they hold only the new
     * buttons.
     */
    HashMap<JButton,AreaBean> hmButArea = null; // associare il pulsante all'area
    HashMap<JButton,ArticleBean> hmButArt = null; // associare il pulsante all'articolo
    HashMap<JButton,SeatBean> hmButSeat = null; // associare il pulsante al tavolo
    HashMap<JButton,ArticleBean> hmButModifier = null; // associare il pulsante al modificatore

    JScrollPane scrollBut = null;
    /**
     * Area chosen with a selector button; null means every article is shown. It survives
     * refreshAllButtons, so the rebuilt grid keeps the same filter.
     */
    AreaBean filter_area = null;

    public ButtonsPanel() throws Exception {

        this.w_seat_btn = Helper.singleton().obteniaCfg.isRegProperty("ticket.payment.onoff")
                                || Helper.singleton().obteniaCfg.isRegProperty("ticket.seat.must") ;

        this.splitButtons = Helper.singleton().obteniaCfg.isRegProperty("gui.button.split");
        this.w_shownoqt_btn = Helper.singleton().obteniaCfg.isRegProperty("gui.button.shownoqt");

        this.build();

        // Any of these message ids rebuilds all buttons; id 5 is subscribed only when table
        // buttons are in use.
        Helper.singleton().receiver.addListener((byte) 8, this);
        Helper.singleton().receiver.addListener((byte) 9, this);
        Helper.singleton().receiver.addListener((byte) 3, this);
        if(this.w_seat_btn) Helper.singleton().receiver.addListener((byte) 5, this);

    }

    private void build() throws Exception {
        // compose the view
        this.setLayout(new BorderLayout());

        // selector bar
        Map<Integer,Color> area_colorgui_map = AreaCache.singleton().area_colorgui_map();
        this.add(this.buildSelector(area_colorgui_map), BorderLayout.NORTH);
        this.add(this.buildArticles(area_colorgui_map), BorderLayout.CENTER);
        this.add(this.buildModifiers(),                 BorderLayout.SOUTH);
    }



    // refresh di tutti i bottoni rebuilding... da fare solo se serve realmente
    public void refreshAllButtons() throws Exception {
        log.info("ButtonsPanel.refreshAllButtons");
        // Removes the three children; build adds the same panel objects back, now refilled,
        // because the panel fields are reused rather than recreated.
        this.removeAll();

        this.build();

        // New buttons start visible and table buttons too, so the current area or daily-menu
        // filter has to be applied again.
        this.butart_filter2(true);

        this.revalidate();

    }



    public JComponent buildSelector(Map<Integer,Color> area_colorgui_map) throws Exception {
        if(this.jPanel_selector == null) {
            // WrapLayout permette di inquadrare i bottoni nella stessa riga in funzione della larghezza dello schermo
            this.jPanel_selector = new JPanel(new WrapLayout());
            this.jPanel_selector.setName("jpanel-area-selector");
            this.jPanel_selector.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent evt) {
                        // Invalidating on resize makes the layout recompute how many rows the
                        // selector buttons need at the new width.
                        evt.getComponent().invalidate();
                    }
                });
        } else {
            this.jPanel_selector.removeAll();
        }

        this.jButtonAll = new JRoundButton(I18n.s("ALL"), null, 2);
        ((JRoundButton)this.jButtonAll).setButColor(ColorHelper.BGTOOL);
        this.jButtonAll.addActionListener(this);

        this.jPanel_selector.add( this.jButtonAll );


        // cerco le area
        HashMap<Integer,Integer> hmArticleArea = new HashMap<Integer,Integer>();
        ArticleCache artcache = ArticleCache.singleton();
        // Collects the areas that have at least one available non-modifier article; the value 1 is
        // only a presence marker.
        for(ArticleBean a: artcache.selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId()) ) {
            if(! a.isAvaiable())  continue;
            if(a.getArtType() == 30) continue; // filtra modifiers type 30,35,37
            if(a.getArtType() == 35) continue;
            if(a.getArtType() == 37) continue;

            hmArticleArea.put(a.getArtArea(), 1);
        }

        AreaCache areacache = AreaCache.singleton();
        ArrayList<AreaBean>  al = areacache.selectAreasByUser(Helper.singleton().currentUserBean.getLoginId());

        this.hmButArea = new HashMap();
        for(AreaBean ab: al)  {
            // se la lista non contiene alcun articolo in vendita, il bottone non lo vedi
            if(hmArticleArea.get(ab.getAreaKey()) == null) continue;

            JButton jbut =  new JRoundButton(ab.getAreaDesc(), null, 2);
                        ((JRoundButton)jbut).setButColor( area_colorgui_map.get( ab.getAreaKey() ) );

            jbut.addActionListener(this);

            this.jPanel_selector.add(jbut);
            this.hmButArea.put(jbut,ab);
        }


        if(this.w_seat_btn) {   // tavoli
            this.jButtonShowSeats = new JRoundButton(I18n.s("Tavoli"), null, 2);
            ((JRoundButton)this.jButtonShowSeats).setButColor(ColorHelper.BGLIGHTGRAY);
            this.jButtonShowSeats.addActionListener(this);
            this.jPanel_selector.add( this.jButtonShowSeats );
        }

        return this.jPanel_selector;

    }



    // bottoni opzioni/modificatori
    public JComponent buildModifiers() throws Exception {

        if(this.jPanel_modifiers == null) {
            // WrapLayout permette di inquadrare i bottoni nella stessa riga in funzione delle larghezza dello schermo
            this.jPanel_modifiers = new JPanel(new WrapLayout());
            this.jPanel_modifiers.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            this.jPanel_modifiers.setName("jpanel-area-modifiers");
        } else {
            this.jPanel_modifiers.removeAll();
        }


        ArticleCache artcache = ArticleCache.singleton();
        ArrayList<ArticleBean> alab = artcache.selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId());

        this.hmButModifier = new HashMap();

        for (ArticleBean abe : alab) {
            if (!abe.isAvaiable()) continue;
            // Only types 30, 35 and 37 become modifier buttons, exactly the types the selector and
            // article grid leave out.
            if (!(abe.getArtType() == 30 || abe.getArtType() == 35 || abe.getArtType() == 37))
                continue; // solo opzioni

            JButton b = new JRoundButton(abe.getShort_Desc(), abe.getAccKey(), 2);
            if (!DbUtils.isnvl(abe.getLong_Desc())) b.setToolTipText(abe.getLong_Desc());
            ((JRoundButton) b).setButColor(ColorHelper.BGGRAY);

            b.addActionListener(this);
            // Modifiers start hidden; actionPerformed shows those belonging to the area of the
            // article just added.
            b.setVisible(false);

            this.jPanel_modifiers.add(b);

            this.hmButModifier.put(b, abe);

        }

        return this.jPanel_modifiers;
    }


    // pannello bottoni che elencano gli articoli
    public JComponent buildArticles(Map<Integer,Color> area_colorgui_map) throws Exception {

        if(this.jPanel_articles == null) {
            // WrapLayout permette di inquadrare i bottoni nella stessa riga in funzione delle larghezza dello schermo
            this.jPanel_articles = new JPanel(new WrapLayout());

            // dentro predispongo uno scrollpane
            this.scrollBut = new JScrollPane(this.jPanel_articles);

            // adatta la view alla dimensione del viewport quando lo scrollpane cambia dimensione
            this.scrollBut.addComponentListener( new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent evt) {
                        JViewport vp =  ((JScrollPane)evt.getComponent()).getViewport();

                        Dimension vp_dim = vp.getSize();
                        // Forcing the view to the viewport size makes the buttons wrap at the
                        // visible width and scroll only vertically.
                        vp.getView().setSize(vp_dim); // dico che la view deve avere la dimensione del viewport
                    }
                });

        } else {
            this.jPanel_articles.removeAll();
        }


        ArticleCache artcache = ArticleCache.singleton();
        ArrayList<ArticleBean> alab = artcache.selectArticlesByUser(Helper.singleton().currentUserBean.getLoginId());


        this.hmButArt = new HashMap();
        this.hmButSeat = new HashMap();


        Integer CURR_AREA = null;

        for (ArticleBean abe : alab) {

            // Disabled articles, status 70 and modifier types get no button at all, while articles
            // that are merely not available still get a grey button with no listener.
            if(! abe.isArt_Enabled()) continue;
            if(abe.getArt_Stus() == 70) continue;
            if(abe.getArtType() == 30) continue;
            if(abe.getArtType() == 35) continue;
            if(abe.getArtType() == 37) continue;

            if( ! this.w_shownoqt_btn && ! abe.isArt_Qtavaiable() ) continue;

            if(this.splitButtons) {

                if(CURR_AREA == null) {
                    CURR_AREA = abe.getArtArea();
                }

                // With consecutive areas 1, 1, 2, 2 the break is added only before the first
                // area-2 article, because CURR_AREA is updated after each article.
                if(!CURR_AREA.equals( abe.getArtArea() )) {
                    this.jPanel_articles.add(WrapLayout.getNewLineButton());
                }

                CURR_AREA = abe.getArtArea();
            }

            String marca = "";
            // Flag bits append markers: an article with both bits and short description Pasta
            // shows as Pasta *$.
            if( (abe.getArt_Bitopt() & ArticleBean.ART_BITOPT_HOT_STAR) > 0) marca += "*";
            if( (abe.getArt_Bitopt() & ArticleBean.ART_BITOPT_HOT_SALE) > 0) marca += "$";

            String button_txt = (marca.equals("")) ? abe.getShort_Desc() : abe.getShort_Desc()+" "+marca;

            JRoundButton b = new JRoundButton(button_txt, abe.getAccKey(), 1);
            if( ! DbUtils.isnvl( abe.getLong_Desc() ) ) b.setToolTipText(abe.getLong_Desc());

            if( ! abe.isAvaiable() ) {
                b.setButColor(ColorHelper.BGGRAY);
                b.setForeground(ColorHelper.BGGRAY.brighter());
            }
             else {
                 // A value of -2 means the article has no colour of its own, so the area colour is
                 // used; any other value is taken as an RGB integer.
                 if( ! abe.getArt_bgcolor().equals(-2) ) b.setButColor(new Color(abe.getArt_bgcolor()));
                            else b.setButColor( area_colorgui_map.get( abe.getArtArea() ) );
             }

            // A real quantity of 0 or more is shown as sub text, e.g. 5 becomes -5; negative
            // values show nothing.
            if(abe.getArt_real_qt() >= 0) { // testo esterno
                b.setSubText("-"+abe.getArt_real_qt());
            }


            // Without a listener, clicks on the grey buttons of unavailable articles do nothing.
            if(abe.isAvaiable()) {
                b.addActionListener(this);
            }
            this.jPanel_articles.add(b);

            this.hmButArt.put(b, abe);

        }


        // bottoni nascosti
        this.jButtonMenuOk = new JRoundButton("Altro...", null, 1);
        ((JRoundButton)this.jButtonMenuOk).setButColor(ColorHelper.BGLIGHTGRAY);
        // Shown by butart_filter2 only while a daily menu restricts the grid; clicking it cancels
        // that menu and shows the articles again.
        this.jButtonMenuOk.setVisible(false);
        this.jButtonMenuOk.addActionListener(this);

        this.jPanel_articles.add( this.jButtonMenuOk );

        // Table buttons share the article grid; butart_filter2(false) shows them in place of the
        // articles and butart_filter2(true) hides them again.
        if(this.w_seat_btn) {
            // bottoni tavoli, inizialmente nascosti
            for(Integer key: GenCache.singleton().seatKeys()) {
                SeatBean bean = GenCache.singleton().seatData(key);

                JButton b = new JRoundButton(bean.getSeatDesc(), null, 1);
                ((JRoundButton)b).setButColor(ColorHelper.BGLIGHTGRAY);
                b.setVisible(false);
                b.addActionListener(this);
                this.jPanel_articles.add(b);

                this.hmButSeat.put(b, bean);
            }
        }


        return this.scrollBut;
    }

    @Override
        public void actionPerformed(ActionEvent e) {
        try {
            ArticleBean ab;
            boolean gotoTop = false;

            // The fixed buttons are tested first, then the maps; jButtonShowSeats is null when
            // tables are disabled, so that test simply fails.
            if( e.getSource().equals(this.jButtonAll) ) {
                this.filter_area = null; // reset area
                TicketOne.singleton().mdg_off_ifn(); // se avevo selezionato un menu giornaliero, lo annulli
                this.butart_filter2(true);

                gotoTop = true;

            } else if( e.getSource().equals(this.jButtonShowSeats) ) {
                this.butart_filter2(false);
                gotoTop = true;

            } else if( e.getSource().equals(this.jButtonMenuOk) ) {  // ripristina tutto
                TicketOne.singleton().mdg_off_ifn(); // se avevo selezionato un menu giornaliero, lo annulli
                this.butart_filter2(true);

            } else if((ab=this.hmButArt.get(e.getSource())) != null) {
                // Adds the article using the quantity the ticket panel currently offers as
                // default.
                TicketOne.singleton().addItem2(MainFrame.singleton().ticketPanel2.getDefaultQt_ife(), ab.getArt_key(), true, true);

                // seleziona i bottoni modifier di quell'area e li visualizzi
                for(JButton but: this.hmButModifier.keySet()) {
                    ArticleBean ax = this.hmButModifier.get(but);
                    // Only modifiers whose area equals the clicked article's area are shown; a
                    // modifier with no area is always hidden.
                    if ( ax.getArtArea() != null && ax.getArtArea().equals(ab.getArtArea()) ) {
                        but.setVisible(true);
                    } else {
                        but.setVisible(false);
                    }
                }


                // ho cliccato su sottomenu giornaliero?
                if(ab.getArtType() == 70) { // 70 vuole dire sottomenu
                    // After a type 70 article the area filter is cleared and the grid refiltered,
                    // so butart_filter2 shows only the articles listed in the ticket's
                    // mdg_ArticleBean when one is set.
                    this.filter_area = null; // reset area
                    this.butart_filter2(true);   // filtro annullare
                }

            } else if(this.hmButArea.get(e.getSource()) != null) { // Area?
                this.filter_area = this.hmButArea.get(e.getSource());
                TicketOne.singleton().mdg_off_ifn(); // se avevo selezionato un menu giornaliero, lo annulli
                this.butart_filter2(true);
                gotoTop = true;

            } else if((ab=this.hmButModifier.get(e.getSource())) != null) { // modifier?
                // The modifier is added with its short description and price; the last argument is
                // true only for type 35.
                TicketOne.singleton().addModifier(-1, ab.getShort_Desc(), ab.getArt_sell_priceX(), ab.getArtType() == 35);

            } else if(this.hmButSeat.get(e.getSource()) != null) { // seat

                TicketOne.singleton().setTicketSeat(( this.hmButSeat.get(e.getSource()) ).getSeatKey());
                // After a table is chosen the grid switches back from tables to articles.
                this.butart_filter2(true); // sottraggo filtro articoli

                gotoTop = true;

            } else {
                log.warning("button failure: "+e);
            }



            // Only clicks that change which buttons are visible scroll the grid back to the top.
            if(gotoTop) this.scrollBut.getVerticalScrollBar().setValue(0);

            // After each handled click focus goes back to the command line field.
            MainFrame.singleton().ticketPanel2.gotoCommandLine(); // mi metto sul campo cmd

        } catch(Exception ee) {
            GuiUtils.showException(this, ee);
        }

    }

    // mostra l'elenco articoli (con filtro area) oppure i tavoli
    // filter_area != null   ... filtro area
    // filter_area == null  ... tutti gli articoli
    public void butart_filter2(boolean show_articles) throws Exception {
        // Modifiers are hidden on every refilter; they reappear only when an article is clicked.
        for(JButton but: this.hmButModifier.keySet()) {
            but.setVisible(false);
        }

        // Table buttons are hidden only when articles are requested and tables exist; the tables
        // branch below shows them instead.
        if(show_articles && this.w_seat_btn) {  // articoli
            for(JButton but: this.hmButSeat.keySet()) {
                but.setVisible(false);
            }
        }

        this.jButtonMenuOk.setVisible(false);

        if(! show_articles) {  // tavoli
            for(JButton jbut: this.hmButArt.keySet()) {
                jbut.setVisible(false);
            }

            for(JButton jbut: this.hmButSeat.keySet()) {
                jbut.setVisible(true);
            }


        } else if(TicketOne.singleton().mdg_ArticleBean != null ) { // articoli di un sottomenu

            // The menu's keys are read as a comma separated list; only article buttons whose key
            // is in it stay visible, whatever filter_area holds.
            CommaField cf = new CommaField(TicketOne.singleton().mdg_ArticleBean.getdaymenu_keys());

            for(JButton jbut: this.hmButArt.keySet()) {
                ArticleBean ab = this.hmButArt.get(jbut);

                if(cf.contains(ab.getArt_key())) {
                    jbut.setVisible(true);
                } else {
                    jbut.setVisible(false);
                }


            }

            this.jButtonMenuOk.setVisible(true);

        } else if(this.filter_area == null) {  // tutti gli articoli (senza selezionare l'area)
            for(JButton jbut: this.hmButArt.keySet()) {
                jbut.setVisible(true);
            }

        } else {    // filtro per area

            for(JButton jbut: this.hmButArt.keySet()) {
                ArticleBean ab = this.hmButArt.get(jbut);

                // An article is shown for its own area and also for each area listed in its shadow
                // CSV.
                if( ab.getArtArea().equals( this.filter_area.getAreaKey() ) ) {
                    jbut.setVisible(true);

                } else if( ab.getArt_Shadow_Csv() != null && ab.getArt_Shadow_Csv().matches(".*\\b"+this.filter_area.getAreaKey()+"\\b.*") ) {
                    jbut.setVisible(true);

                } else {
                    jbut.setVisible(false);
                }


            }
        }


    }


    @Override
    public void manageMessage(byte id, String msg_text1, String msg_text2) {
        log.fine("ButtonsPanel.manageMessage");

        // The rebuild is posted to the Swing event thread instead of touching components from the
        // caller's thread.
        SwingUtilities.invokeLater( new Runnable() {
                @Override
                public void run() {

                    try {
                        // The message id and texts are ignored; any subscribed message rebuilds
                        // every button.
                        ButtonsPanel.this.refreshAllButtons();
                    } catch(Exception e) {
                        log.log(Level.SEVERE, "failure", e);
                    }
                }
            });
    }


}
