/*
 * Modal dialog that sets an article's available quantity. dialog_quantity_article loads the value
 * into a text field, shows the dialog, blocks until Ok or Cancel hides it, and then returns
 * whether Ok was used. On Ok the typed number is written to the article and, when the cascade box
 * is checked, to each related article returned by find_article_by_pasta_pizza; all beans are then
 * saved together through ArticleCache. The fields art_key and gui_return carry the article and the
 * outcome between these calls.
 */
package obtenia.gui;

import java.awt.BorderLayout;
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
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

public final class ArticleQuantityDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(ArticleQuantityDialog.class.getName());
    
    JButton jButtonOk;
    JButton jButtonCancel;
    JTextField jTextQt;
    JCheckBox  jCheckCascata;
    
    /**
     * Limits packing and centring to the first display, so later displays keep the current size
     * and position.
     */
    boolean first_show=true;
    /**
     * Outcome of the last display: false after Cancel or Escape, true after Ok.
     */
    boolean gui_return=true;
    Integer art_key=null;
        
    public ArticleQuantityDialog(Frame owner) throws Exception {
        super(owner, true);
        build();
    }

    private void build() throws Exception {
        this.setTitle(I18n.s("Modifica quantita'"));
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        add(buildInput(), BorderLayout.CENTER);
        add(buildTools(), BorderLayout.EAST);
        // This must follow buildTools, which creates jButtonOk; Enter then triggers Ok.
        getRootPane().setDefaultButton(jButtonOk);
        // on escape exit
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke((char)KeyEvent.VK_ESCAPE,0),
                        "escape");
        // Escape clicks Cancel, so it also sets gui_return to false.
        this.getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                      jButtonCancel.doClick();
            }
        });        
    }

    public JComponent buildTools() throws Exception {
        final JPanel pv = new JPanel();
        pv.setLayout(new BoxLayout(pv, BoxLayout.PAGE_AXIS));
        pv.add(new JLabel(" "));
        this.jButtonOk = new JButton(I18n.s("Ok"));
        jButtonOk.addActionListener(this);
        pv.add(jButtonOk);
        pv.add(new JLabel(" ")); 
        this.jButtonCancel = new JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        pv.add(jButtonCancel);
        pv.add(new JLabel(" ")); 
        return pv;
    }

    public JComponent buildInput() throws Exception {
        final JPanel p1 = new JPanel();
        p1.setLayout(new GridBagLayout());
        p1.setBorder(new TitledBorder("Opzioni"));

        final GridBagConstraints g1 = new GridBagConstraints();
        g1.anchor = GridBagConstraints.LINE_START;
        g1.insets = new Insets(2, 2, 2, 2);

        final GridBagConstraints g2 = new GridBagConstraints();
        g2.anchor = GridBagConstraints.LINE_START;
        g2.gridwidth = GridBagConstraints.REMAINDER;
        g2.insets = new Insets(2, 2, 2, 2);

        p1.add(new JLabel("Quantita'"), g1);
        jTextQt = new JTextField(9);
        jTextQt.setHorizontalAlignment(JTextField.RIGHT);
        p1.add(jTextQt, g2);
        p1.add(new JLabel(""), g1);
        // The hint gives the codes the field accepts: -1 for unlimited, 0 for sold out, and n for
        // a count.
        p1.add(new JLabel("[-1] infinito [0] esaurito [n] qt"), g2);
        jTextQt.addFocusListener(FocusSelectAllAdapter.singleton);
        p1.add(new JLabel(I18n.s("")), g1);
        jCheckCascata=new JCheckBox(I18n.s("Aggiorna in cascata"),false);
        jCheckCascata.addActionListener(this);
        p1.add(jCheckCascata, g2);

        return p1;
    }

    // Actions /////////////////////////////////////////////
    public void actionPerformed(ActionEvent e) {
        try {
        if (e.getSource().equals(this.jButtonCancel)) {
            gui_return=false;
        		this.setVisible(false);
        } else if (e.getSource().equals(this.jButtonOk)) {
            gui_return=true;
            // If saving throws, for example on non-numeric text, the error is shown and the dialog
            // stays open with gui_return already true.
            dialog_saving();
            this.setVisible(false);
        }
        }  catch (Exception g) {
            GuiUtils.showException(this,g);
        }
    }
    
    /**
     * ritorna false se annullato
     */
    public boolean dialog_quantity_article(Integer art_key) throws Exception {
        // The key is stored for the load and save steps, and the field is refilled. setVisible
        // then blocks because the dialog is modal, so the returned flag reflects the button that
        // hid it.
        this.art_key=art_key;
        dialog_loading();        
        if (first_show) {        
          this.pack();
          this.setLocationRelativeTo(null);
          first_show=false;
        } 
        this.setVisible(true);
        return gui_return;
    }

    private void dialog_loading() throws Exception {
        ArticleBean arb=null;
        arb=ArticleCache.singleton().articleData(art_key);
        // The field shows the available quantity, and saving writes the available quantity.
        jTextQt.setText(""+arb.getArt_avail_qt());
        // The cascade box is offered, and pre-checked, only when related articles exist for this
        // key.
        ArrayList fe=ArticleCache.singleton().find_article_by_pasta_pizza(art_key);
        if (fe.size()>0) {
            jCheckCascata.setVisible(true);
            jCheckCascata.setSelected(true);
        } else {
            jCheckCascata.setVisible(false);
            jCheckCascata.setSelected(false);            
        }
    }

    private void dialog_saving() throws Exception {
        log.info("dialog_saving");
        ArticleBean arb=null;
        arb=ArticleCache.singleton().articleData(art_key);
        ArticleBean arb_save=null;
        String text;
        text=jTextQt.getText();
        // Empty or non-numeric text throws here, before any bean is changed.
        int qt=new Integer(text);
        if ((text==null) || (text.equals(""))) {
        }
        
        ArrayList lista_save=new ArrayList();
        arb.setArt_avail_qt(qt);
        lista_save.add(arb);
        // The related list is fetched again at save time, and each of its beans gets the same
        // quantity; everything goes to saveBeans in one list, with the edited article first.
        if (jCheckCascata.isSelected()) {
            ArrayList fe=ArticleCache.singleton().find_article_by_pasta_pizza(art_key);
            if (fe.size()>0) {
                for (Object o : fe) {
                    arb_save=(ArticleBean)o;
                    arb_save.setArt_avail_qt(qt);
                    lista_save.add(arb_save);
                }
            }
        }
        ArticleCache.singleton().saveBeans(lista_save);
    }

}
