/*
 * Edits the lucky-ticket settings kept in the registry: tickets between random draws, minimum
 * ticket amount, and the articles printed as the gift. dialog runs load to copy the three registry
 * entries into the widgets, then blocks modally. Ok runs save, which parses the fields and writes
 * each entry back through RegistryFactory. The list model reads articleList live. load replaces
 * articleList, and save maps selected row indices back to article keys through it.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.util.CentInteger;
import obtenia.util.CommaField;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

/**
 * Configurazione del ticket fortunato
 */
public final class LuckyTicketDialog extends JDialog implements ActionListener
{
  private static Logger log = Logger.getLogger(LuckyTicketDialog.class.getName());

  JButton jButtonOk, jButtonCancel;
  JTextField jTextEvery, jTextMinpay;
  JList jListArticles;
  JCheckBox jCheckOnoff;

  /**
   * Starts empty, so the list shows no rows until load fills it.
   */
  ArrayList<ArticleBean> articleList = new ArrayList<ArticleBean>();

  public LuckyTicketDialog(JFrame aFrame)
  { super(aFrame, true);
    this.build();
    setLocationRelativeTo(aFrame);
  }

  private void build()
  { setTitle(I18n.s("Ticket fortunato"));

    // Hiding rather than disposing lets the same instance be shown again, and each call to dialog
    // reloads the registry values.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    getContentPane().setLayout(new BorderLayout());

    JPanel middle = new JPanel();
    middle.setLayout(new GridBagLayout());
    middle.setBorder(new TitledBorder(I18n.s("")));
    GridBagConstraints gridBagConstraintsL =
      new GridBagConstraints();
    gridBagConstraintsL.anchor =
      GridBagConstraints.LINE_START;
    gridBagConstraintsL.insets = new Insets(2, 2, 2, 2);
    GridBagConstraints gridBagConstraintsT =
      new GridBagConstraints();
    gridBagConstraintsT.anchor =
      GridBagConstraints.LINE_START;
    gridBagConstraintsT.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraintsT.insets = new Insets(2, 2, 2, 2);
    
    middle.add(new JLabel(""), gridBagConstraintsL);
    middle.add(new JLabel(I18n.s("Ogni tanto, casualmente, ObteNia stampa un ticket fortunato")),
      gridBagConstraintsT);
    middle.add(new JLabel(""), gridBagConstraintsL);
    middle.add(new JLabel(I18n.s("Ad esempio, vuoi regalare una birra ogni 50 scontrini")),
      gridBagConstraintsT);
    
    middle.add(new JLabel(I18n.s("")), gridBagConstraintsL);
    jCheckOnoff = new JCheckBox(I18n.s("Attiva"),false);
    jCheckOnoff.addActionListener(this);
    middle.add(jCheckOnoff, gridBagConstraintsT);
    
    middle.add(new JLabel(I18n.s("Numero ticket")), gridBagConstraintsL);
    jTextEvery = new JTextField(10);
    jTextEvery.addFocusListener(FocusSelectAllAdapter.singleton);
    middle.add(jTextEvery, gridBagConstraintsT);
    
    middle.add(new JLabel(""), gridBagConstraintsL);
    middle.add(new JLabel(I18n.s("Dopo quanti ticket ripetere l'estrazione casuale")),
      gridBagConstraintsT);
    
    middle.add(new JLabel(I18n.s("Importo minimo")), gridBagConstraintsL);
    jTextMinpay = new JTextField(10);
    jTextMinpay.addFocusListener(FocusSelectAllAdapter.singleton);
    middle.add(jTextMinpay, gridBagConstraintsT);

    middle.add(new JLabel(""), gridBagConstraintsL);
    middle.add(new JLabel(I18n.s("Importo minimo del ticket, sotto il quale evitare l'omaggio")),
      gridBagConstraintsT);
        
    middle.add(new JLabel(I18n.s("Stampa")), gridBagConstraintsL);
    jListArticles = new JCheckboxList();
    // The model keeps no copy: getSize and getElementAt read the articleList field on every call,
    // so the reassignment in load is seen without a new model.
    jListArticles.setModel(new AbstractListModel()
    {

      public int getSize()
      { return articleList.size();
      }

      public Object getElementAt(int index)
      { if (index == -1) // force update clear fields
        { this.fireContentsChanged(this, 0, this.getSize());
          return null;
        }

        return articleList.get(index).getShort_Desc();
      }
    });

    jListArticles.setVisibleRowCount(10);

    // Several articles can be chosen, and save stores every selected one.
    jListArticles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    middle.add(new JScrollPane(jListArticles), gridBagConstraintsT);
    
    middle.add(new JLabel(""), gridBagConstraintsL);
    middle.add(new JLabel(I18n.s("Seleziona i prodotti e/o il buono omaggio")),
      gridBagConstraintsT);

    getContentPane().add(middle, BorderLayout.CENTER);

    JPanel rightPanel = new JPanel();
    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.LINE_AXIS));

    rightPanel.add(new JLabel(" "));

    jButtonOk = new JButton(I18n.s("Ok"));
    jButtonOk.setDefaultCapable(true);
    jButtonOk.addActionListener(this);
    rightPanel.add(jButtonOk);

    jButtonCancel = new JButton(I18n.s("Annulla"));
    jButtonCancel.addActionListener(this);
    rightPanel.add(jButtonCancel);

    getContentPane().add(rightPanel, BorderLayout.LINE_END);
    
    /**
     * In un form centrale e in ascolto sui pulsanti esc e enter.
     */
    getRootPane().setDefaultButton(jButtonOk);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction()
    { public void actionPerformed(ActionEvent e)
      { jButtonCancel.doClick();
      }
    });

  }

  /**
   * gestione richieste eventi pulsanti bottoni
   */
  public void actionPerformed(ActionEvent event)
  { try
    { if (event.getSource().equals(jButtonCancel))
      { this.setVisible(false);
      }
      else if (event.getSource().equals(jButtonOk))
      { this.save();
        // Skipped when save throws, so invalid input leaves the dialog open with the error shown.
        this.setVisible(false);
      }
      else if (event.getSource().equals(jCheckOnoff))
      { if(jCheckOnoff.isSelected())
        { jTextEvery.setEnabled(true);
          jTextEvery.setText("50");
        } 
        else
        { jTextEvery.setEnabled(false);
          jTextEvery.setText("0");
        }
      }
    }
    catch (Exception e)
    { GuiUtils.showException(this, e);
    }
  }

  /**
   * load fills the widgets and list rows before pack, so the dialog is sized to the loaded
   * content.
   */
  public void dialog() throws Exception
  { this.load();
    this.pack();
    this.setVisible(true);
  }
  
  private void load() throws Exception
  { int every=Helper.singleton().obteniaCfg.intRegProperty("ticket.lucky.every");
    CommaField artlist=new CommaField(
      Helper.singleton().obteniaCfg.getRegProperty("ticket.lucky.artcsv", ""));
    int minpay=Helper.singleton().obteniaCfg.intRegProperty("ticket.lucky.minpay");
  
    jCheckOnoff.setSelected((every>0));
    if(jCheckOnoff.isSelected())
    { jTextEvery.setEnabled(true);
      jTextEvery.setText(""+every);
    } 
    else
    { jTextEvery.setEnabled(false);
      jTextEvery.setText("0");
    }
    
    // Shown with CentInteger.toString and parsed back with CentInteger.parseInt in save, so both
    // directions use the same format.
    jTextMinpay.setText(CentInteger.toString(minpay, false));

    // lista articoli
    articleList = ArticleCache.singleton().selectArticlesNormal(true);
    
    // Selection is rebuilt from scratch. Each row whose article key appears in the stored CSV is
    // selected, and keys with no matching article select nothing.
    jListArticles.clearSelection();
    for (int ix = 0; ix < articleList.size(); ix++)
    {
      if (artlist.contains(articleList.get(ix).getArt_key()))
        jListArticles.addSelectionInterval(ix, ix);
    }
    
    // force update clear fields
    ((AbstractListModel) jListArticles.getModel()).getElementAt(-1);
  }  
  
  private void save() throws Exception
  { int every=Integer.parseInt(jTextEvery.getText());
    log.info("every="+every);
    RegistryBean reg_every =
        Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.lucky.every");
      reg_every.setRegValue(""+every);
      RegistryFactory.writeRegistry(reg_every);
      
    int minpay=CentInteger.parseInt(jTextMinpay.getText());
    log.info("minpay="+minpay);
    RegistryBean reg_minpay =
      Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.lucky.minpay");
    reg_minpay.setRegValue(""+minpay);
    RegistryFactory.writeRegistry(reg_minpay);

    CommaField artcsv=new CommaField();
    
    int sel_articlesIx[] = jListArticles.getSelectedIndices();
    // An empty selection aborts before the article CSV is written, and actionPerformed reports the
    // message.
    if (sel_articlesIx.length <= 0)
      throw new Exception("Seleziona almeno un articolo");
    // Keys are collected in selection order. getCsv turns them into the ticket.lucky.artcsv text
    // that load parses again.
    for (int ix : sel_articlesIx)
      {artcsv.add(articleList.get(ix).getArt_key(), true);}
    
    RegistryBean reg_csv =
      Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.lucky.artcsv");
    reg_csv.setRegValue(artcsv.getCsv());
    log.info("artcsv=" + artcsv.getCsv());
    RegistryFactory.writeRegistry(reg_csv);
  }

}
