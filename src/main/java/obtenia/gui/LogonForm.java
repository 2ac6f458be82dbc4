/*
 * Builds a modal logon dialog that collects operator, password, server address and language, and
 * returns them as a map. Callers fill the fields with setLogonParam, then call logon_modal, which
 * blocks until the dialog is hidden, then call getLogonParam. The gui_ok_stus flag links these
 * steps: logon_modal clears it, and only a validated Ok press sets it again. Exit, Escape and
 * closing the window all leave it at 0, so getLogonParam returns null.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.util.GuiUtils;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

/**
 * GUI del logon richiesto
 */
public final class LogonForm extends JDialog implements ActionListener
{
  private static Logger log = Logger.getLogger(LogonForm.class.getName());

  JLabel jLabelVer, jLabelClientOf;
  JTextField jTextLogin, jTextPassword, jTextClientOf;
  JButton jButtonOk, jButtonExit;
  JComboBox jComboLang;

  /**
   * Starts at 1, but logon_modal resets it to 0 before each showing, so only the Ok branch of
   * actionPerformed decides the outcome.
   */
  int gui_ok_stus = 1; // 1 ok, 0 exit
  /**
   * Lets logon_modal pack and center the dialog only on its first showing.
   */
  boolean first_show = true;

  public LogonForm() throws Exception
  { super(null, Dialog.ModalityType.TOOLKIT_MODAL);
    this.build();
    setLocationRelativeTo(null);
  }

  private void build() throws Exception
  { setTitle("Collegamento al server");
    // Closing from the title bar does not pass through actionPerformed, so gui_ok_stus stays 0 and
    // the logon counts as cancelled.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    ClassLoader cl = getClass().getClassLoader();

    setIconImage(new ImageIcon(
      cl.getResource("img/obtenia-ico-100.png")).getImage());
    setResizable(false);
    setUndecorated(false);

    getContentPane().setLayout(new BorderLayout());

    JPanel tmpPanel = new JPanel();
    tmpPanel.setBackground(java.awt.Color.WHITE);
    tmpPanel.add(new JLabel(
      new ImageIcon(cl.getResource("img/obtenia-logo-100.png"))));

    getContentPane().add(tmpPanel, BorderLayout.NORTH);

    JPanel middle = new JPanel();
    middle.setLayout(new GridBagLayout());
    middle.setBorder(new TitledBorder(""));
    // L places a label at the line start. T sets gridwidth to REMAINDER, so each field ends its
    // row and the next label starts a new one.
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

    middle.add(new JLabel(I18n.s("Operatore")), gridBagConstraintsL);
    jTextLogin = new JTextField(16);
    jTextLogin.addFocusListener(FocusSelectAllAdapter.singleton);
    middle.add(jTextLogin, gridBagConstraintsT);

    middle.add(new JLabel(I18n.s("Password")), gridBagConstraintsL);
    jTextPassword = new JPasswordField(16);
    jTextPassword.addFocusListener(FocusSelectAllAdapter.singleton);
    middle.add(jTextPassword, gridBagConstraintsT);

    jLabelClientOf = new JLabel(I18n.s("IP del server"));
    middle.add(jLabelClientOf, gridBagConstraintsL);
    jTextClientOf = new JTextField(16);
    jTextClientOf.addFocusListener(FocusSelectAllAdapter.singleton);
    middle.add(jTextClientOf, gridBagConstraintsT);
    jTextClientOf.setToolTipText("Formato: srv-name:8073");

    middle.add(new JLabel(I18n.s("Lingua")), gridBagConstraintsL);
    String[] languages =
    { "it" };
    jComboLang = new JComboBox<String>(languages);
    // Editable, so a language code that is not in the list is still returned as the selected item.
    jComboLang.setEditable(true);
    middle.add(jComboLang, gridBagConstraintsT);

    middle.add(new JLabel("Ver."), gridBagConstraintsL);
    jLabelVer = new JLabel("ObteNia 2.4.0");
    middle.add(jLabelVer, gridBagConstraintsT);

    getContentPane().add(middle, BorderLayout.CENTER);

    JPanel tmpPanel2 = new JPanel();
    tmpPanel2.setLayout(new BoxLayout(tmpPanel2, BoxLayout.LINE_AXIS));

    tmpPanel2.add(new JLabel(" "));

    jButtonOk = new JRoundButton(I18n.s("Ok"), null, 2);
    ((JRoundButton) jButtonOk).setButColor(ColorHelper.BGDEFAULT);
    jButtonOk.setDefaultCapable(true);
    jButtonOk.addActionListener(this);
    tmpPanel2.add(jButtonOk);

    tmpPanel2.add(new JLabel(" "));

    jButtonExit = new JRoundButton(I18n.s("Exit"), null, 2);
    ((JRoundButton) jButtonExit).setButColor(ColorHelper.BGTOOL);
    jButtonExit.addActionListener(this);
    tmpPanel2.add(jButtonExit);

    tmpPanel2.add(new JLabel(" "));

    getContentPane().add(tmpPanel2, BorderLayout.LINE_END);

    // Enter fires Ok as the default button, and Escape clicks Exit, so both keys go through
    // actionPerformed.
    getRootPane().setDefaultButton(jButtonOk);
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
    getRootPane().getActionMap().put("escape", new AbstractAction()
    { public void actionPerformed(ActionEvent e)
      { jButtonExit.doClick();
      }
    });

  }

  /**
   * gestione richieste eventi pulsanti bottoni
   */
  public void actionPerformed(ActionEvent event)
  { try
    { if (event.getSource().equals(jButtonExit))
      { this.setVisible(false);
      }
      else if (event.getSource().equals(jButtonOk))
      { if (jTextLogin.getText().trim().equals(""))
          throw new Exception("Voce operatore, obbligatoria");

        // The server entry is required only when setLogonParam enabled it, that is, when it was
        // given a non-null client_of.
        if (jTextClientOf.isEnabled())
          if (jTextClientOf.getText().trim().equals(""))
            throw new Exception("Voce server, obbligatoria");

        // Reached only after both checks pass. A thrown message is shown by
        // GuiUtils.showException, and the dialog stays visible for correction.
        gui_ok_stus = 1;
        this.setVisible(false);
      }
    }
    catch (Exception e)
    { GuiUtils.showException(this, e);
    }
  }

  /**
   * Call before logon_modal. A null user becomes "admin", a null password becomes an empty field
   * and a null lang becomes "it". A null client_of empties and disables the server row so that it
   * is not validated.
   */
  public void setLogonParam(String lang, String user,
    String password, String client_of)
  { if (user == null)
      jTextLogin.setText("admin");
    else
      jTextLogin.setText(user);

    if (password == null)
      jTextPassword.setText("");
    else
      jTextPassword.setText(password);

    if (lang == null)
      jComboLang.setSelectedItem("it");
    else
      jComboLang.setSelectedItem(lang);

    if (client_of == null)
    { jTextClientOf.setText("");
      jTextClientOf.setEnabled(false);
      jLabelClientOf.setEnabled(false);
    }
    else
    { jTextClientOf.setText(client_of);
      jTextClientOf.setEnabled(true);
      jLabelClientOf.setEnabled(true);
    }
  }

  /*
   * Mostra il form modale; gui_ok_stus resta 0 se si esce senza Ok
   */
  public void logon_modal()
  { gui_ok_stus = 0;

    if (first_show)
    { this.pack();
      setLocationRelativeTo(null);
      first_show = false;
    }

    this.setVisible(true);
  }

  /**
   * After a cancel this returns null; otherwise it returns a new map. The default port 8073 is
   * appended unless the server text already matches host:port with no whitespace. For example,
   * "srv-name" becomes "srv-name:8073", while "srv-name:9000" is kept.
   */
  public Map<String, String> getLogonParam()
  { if (gui_ok_stus == 0)
      return null;

    String __clientOf = jTextClientOf.getText();
    if (!__clientOf.matches("^\\S+:\\d+$"))
      __clientOf += ":8073";

    Map<String, String> paramMap = new HashMap<String, String>();

    paramMap.put("gui_lang", (String) jComboLang.getSelectedItem());
    paramMap.put("gui_user", jTextLogin.getText());
    paramMap.put("gui_password", jTextPassword.getText());
    paramMap.put("client_of", __clientOf);

    return paramMap;
  }

}
