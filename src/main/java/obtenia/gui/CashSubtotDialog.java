/*
 * A modal dialog shows cash subtotals as HTML in a read-only pane, with selection and action
 * buttons on the right. dialog(source) hides the controls that do not apply to that source, fixes
 * the user filter, loads the quantity summary and blocks while the dialog is shown. The fields
 * curRtype, curIsHost, curIsToday and myTuser hold the current selection. load and print build the
 * same host, user and day filter and choose CashingSubtot for type 0 or CashingSubqt for type 1.
 * The journal and reports buttons open paths under the helper's HTTP base URL in the desktop
 * browser. The closing button exists only when the configuration reports a registration for it.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import obtenia.biz.CashingSubqt;
import obtenia.biz.CashingSubtot;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/** a class for building the minimal screen, to make the selections for the
cash statistics. the statistics are displayed as html; journal and reports
are opened in the browser.
 */
public final class CashSubtotDialog extends JDialog implements ActionListener{
    private static Logger log = Logger.getLogger(CashSubtotDialog.class.getName());

/** statistic- and browser-screen */
  public CashSubtotDialog(JFrame mainFrame) throws Exception {
    // Modal, so the setVisible(true) call in dialog blocks until one of the buttons hides the
    // dialog.
    super(mainFrame,true);
    build();
    pack();
    setLocationRelativeTo(mainFrame);
  }

    JEditorPane htmlPane = null;
    JButton jButtonPrint;
    JButton jButtonCancel;
    JButton jButtonNext;
    JButton jButtonGiornale;
    JButton jButtonChiusura;
    JButton jButtonReports;
    JCheckBox jCheckToday;
    JCheckBox jCheckHost;

  private void build()throws Exception {
    setTitle(I18n.s("Parziale di cassa"));
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);//do_nothing, hide, dispose
    getContentPane().setLayout(new BorderLayout());
    // The placeholder is shown until load replaces it with the computed HTML.
    htmlPane = new JEditorPane("text/html","(Loading...)");
    htmlPane.setEditable(false);
    htmlPane.setPreferredSize(new Dimension(300,360));
    getContentPane().add(new JScrollPane(htmlPane),BorderLayout.CENTER);
    getContentPane().add(buildButtons(),BorderLayout.AFTER_LINE_ENDS);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
      (KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"escape");
    getRootPane().getActionMap().put("escape", new AbstractAction(){
      public void actionPerformed(ActionEvent e){
        jButtonCancel.doClick();
      }
    });
  }

  private JPanel buildButtons()throws Exception{
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
    // The panel is also added by build at the same position. A component has only one parent, so
    // it appears only once.
    getContentPane().add(p,BorderLayout.AFTER_LINE_ENDS);

    p.add(new JLabel(" "));

    jButtonNext = new JButton(I18n.s("Avanti >"));
    jButtonNext.setDefaultCapable(true);
    jButtonNext.addActionListener(this);
    p.add(jButtonNext);
    // Field initialisers run before the constructor body, so both checkboxes start as selected,
    // matching curIsHost and curIsToday being true.
    jCheckHost = new JCheckBox(I18n.s("Questo PC"), curIsHost);
    jCheckHost.addActionListener(this);
    p.add(jCheckHost);
    jCheckToday = new JCheckBox(I18n.s("Solo oggi"), curIsToday);
    jCheckToday.addActionListener(this);
    p.add(jCheckToday);

    p.add(new JLabel(" "));

    jButtonPrint = new JButton(I18n.s("Stampa"));
    jButtonPrint.addActionListener(this);
    p.add(jButtonPrint);

    p.add(new JLabel(" "));

    jButtonReports = new JButton(I18n.s("Resoconti"));
    jButtonReports.addActionListener(this);
    p.add(jButtonReports);
    p.add(new JLabel(" "));
    
    jButtonGiornale = new JButton(I18n.s("Giornale"));
    jButtonGiornale.addActionListener(this);
    p.add(jButtonGiornale);
    p.add(new JLabel(" "));
    
    // If the configuration has no such registration, jButtonChiusura stays null. An event source
    // never equals null, so its branch in actionPerformed cannot run.
    if(Helper.singleton().obteniaCfg.hasRegistrationFor(8)){
        jButtonChiusura = new JButton(I18n.s("Chiusura"));
        jButtonChiusura.addActionListener(this);  
        p.add(jButtonChiusura);
        p.add(new JLabel(" "));
    }
    
    jButtonCancel = new JButton(I18n.s("Annulla"));
    jButtonCancel.addActionListener(this);
    p.add(jButtonCancel);

    return p;
  }

    public void actionPerformed(ActionEvent e){
      try{
          if (e.getSource().equals(jButtonNext)){
              // Switches between the two report types: (0+1)%2 gives 1 and (1+1)%2 gives 0.
              load((curRtype+1)%2);
          } else if (e.getSource().equals(jCheckHost)){
              // The checkboxes update the filter and reload the same report type.
              curIsHost = jCheckHost.isSelected();
              load(curRtype);
          } else if (e.getSource().equals(jCheckToday)){
              curIsToday = jCheckToday.isSelected();
              load(curRtype);
          } else if (e.getSource().equals(jButtonPrint)){
            // Prints the report type and filter currently displayed, then hides the dialog.
            print();
            setVisible(false);
          } else if (e.getSource().equals(jButtonGiornale)){
            // The dialog is hidden before the browser opens. An exception from URI or browse is
            // shown by the catch below.
            setVisible(false);
            URI uri = new URI(Helper.singleton().getBasicHttpdUrl()+"/giornale/");
            Desktop.getDesktop().browse(uri);
          } else if (e.getSource().equals(jButtonReports)){
            setVisible(false);
            URI uri = new URI(Helper.singleton().getBasicHttpdUrl()+"/reports/");
            Desktop.getDesktop().browse(uri);
          } else if (e.getSource().equals(jButtonChiusura)){
            // showConfirmDialog returns YES_OPTION for "Yes", which has the same value as
            // OK_OPTION. Only "Yes" runs the daily closing, and "No" or "Cancel" leaves the dialog
            // open.
            if(JOptionPane.showConfirmDialog(null, I18n.s("Chiusura giornaliera della cassa fiscale?"))
              ==JOptionPane.OK_OPTION){
                    setVisible(false);
                    MainFrame.the().chiusura_giornaliera_cassa_fiscale();
            }
          } else if (e.getSource().equals(jButtonCancel)){
              setVisible(false);
          }
      }catch(Exception ex){
        GuiUtils.showException(this, ex);
      }
    }
/** 
with source=all (all kind of users), nolo, day or my (only
personal user's cassa); the dialog switches between 0: sum with counters and
1: sum with quantities.
 */
  public void dialog(String source)throws Exception{
     // Resets the user filter to all users on each call, and only "my" narrows it to the logged-in
     // user's login id.
     myTuser = "*";
     // Controls hidden below are never made visible again by this class, so a reused instance
     // keeps them hidden for later sources.
     if(source.equals("all")){

     }else if(source.equals("nolo")){
        jButtonGiornale.setVisible(false);
     }else if(source.equals("day")){
        jCheckToday.setVisible(false);
        jButtonReports.setVisible(false);
        jButtonGiornale.setVisible(false);
     }else if(source.equals("my")){
        jCheckHost.setVisible(false);
        jCheckToday.setVisible(false);
        jButtonReports.setVisible(false);
        jButtonGiornale.setVisible(false);
        myTuser = Helper.singleton().currentUserBean.getLoginId();
     }else{
        // An unknown source throws before anything is loaded or shown.
        throw new Exception("Errore di sistema, parametro non valido");
     }

    // display the sum with quantities first
    load(1);

    setVisible(true);
  }

    /**
     * These fields keep the current selection between button presses so that load and print use
     * the same filter.
     */
    String myTuser="";
    int curRtype=0;
    boolean curIsHost=true;
    boolean curIsToday=true;
    
  private void load(int rType) throws Exception{
      curRtype = rType;
      // "*" is passed when the report should not be restricted to this PC's hostname.
      String usedHostname = curIsHost?Helper.singleton().obteniaCfg.getHostName():"*";
      String html;
      if(curRtype==0){
        // Stores the report type first so that "Avanti >" and print act on the report now shown.
        html = CashingSubtot.computeSum(usedHostname, myTuser, curIsToday);
      } else {
        html = CashingSubqt.computeSumqt(usedHostname, myTuser, curIsToday);
      }
      htmlPane.setText(html);
  }
  /**
   * Uses the same filter and report type as load, so the printout matches what is on screen.
   */
  void print() throws Exception{
      String usedHostname = curIsHost?Helper.singleton().obteniaCfg.getHostName():"*";
      if(curRtype==0){
          CashingSubtot.printSum(usedHostname, myTuser, curIsToday);
      } else {
          CashingSubqt.printSumqt(usedHostname, myTuser, curIsToday);
      }
  }

}
