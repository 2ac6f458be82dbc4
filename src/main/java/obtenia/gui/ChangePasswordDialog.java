/*
 * Provides a modal dialog that changes the password of one application user. dialog(UserBean)
 * stores the user in userBean, shows its login id and clears both password fields before showing
 * the window. Ok, Enter or the default button runs save_password(). It rejects an empty or
 * mismatched password, sets the plain password on the stored bean and writes the bean through
 * UserFactory. Errors are shown by GuiUtils.showException and leave the dialog open for
 * correction.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.dao.UserBean;
import obtenia.dao.UserFactory;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;
import obtenia.util.ObteniaException;

public final class ChangePasswordDialog extends JDialog implements ActionListener {
  private static Logger log = Logger.getLogger(ChangePasswordDialog.class.getName());
  
  /**
   * Read-only field showing the login id of the user being changed.
   */
  JTextField jTextKey;
  JTextField jTextPassword;
  JTextField jTextPassword2;

  JButton    jButtonOk;
  JButton    jButtonCancel;

  /**
   * Set only by dialog(), so dialog() must be called before Ok can save; save_password() writes
   * whichever user was passed last.
   */
  UserBean   userBean;
  
  public ChangePasswordDialog(JFrame parent) {
    super(parent,true);
    build();
    pack();
    setLocationRelativeTo(parent);
  }
  
  private void build() {
    setTitle( I18n.s("Cambio password") );
    // Hiding lets one instance be reused for different users through repeated dialog() calls.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    
    getContentPane().setLayout( new BorderLayout() );
    
    // Center
    JPanel jPanelCenter = new JPanel();
    jPanelCenter.setLayout( new GridBagLayout() );
    jPanelCenter.setBorder( new TitledBorder( I18n.s("")  ) );
    GridBagConstraints tmpConstr = new GridBagConstraints();
    tmpConstr.anchor = GridBagConstraints.LINE_START;
    tmpConstr.insets = new Insets(2,2,2,2);    
    GridBagConstraints lastConst = new GridBagConstraints();
    lastConst.anchor = GridBagConstraints.LINE_START;
    lastConst.gridwidth = GridBagConstraints.REMAINDER;
    lastConst.insets = new Insets(2,2,2,2);
    
    jPanelCenter.add(new JLabel(I18n.s("Operatore")),tmpConstr);
    jTextKey = new JTextField(10);
    jTextKey.setEditable(false);
    jTextKey.addFocusListener(FocusSelectAllAdapter.singleton);
    jPanelCenter.add( jTextKey,lastConst );
    
    jPanelCenter.add(new JLabel(I18n.s("Password")),tmpConstr);
    jTextPassword = new JPasswordField(10);
    jTextPassword.addFocusListener(FocusSelectAllAdapter.singleton);
    jPanelCenter.add( jTextPassword,lastConst );
    
    jPanelCenter.add(new JLabel(I18n.s("Ripeti password")),tmpConstr);
    jTextPassword2 = new JPasswordField(10);
    jTextPassword2.addFocusListener(FocusSelectAllAdapter.singleton);
    jPanelCenter.add( jTextPassword2,lastConst );
    
    getContentPane().add(jPanelCenter,BorderLayout.CENTER);
    
    // East
    JPanel jPanelEast = new JPanel();
    jPanelEast.setLayout( new BoxLayout(jPanelEast, BoxLayout.PAGE_AXIS) ); 
    jPanelEast.add(new JLabel(" "));
    
    jButtonOk = new JButton(I18n.s("Ok"));
    jButtonOk.setDefaultCapable(true);
    jButtonOk.addActionListener(this);
    jPanelEast.add(jButtonOk); 
    
    jButtonCancel = new JButton(I18n.s("Annulla"));
    jButtonCancel.addActionListener(this);
    jPanelEast.add(jButtonCancel); 
    
    getContentPane().add(jPanelEast,BorderLayout.LINE_END);
    
    
    // set keys
    getRootPane().setDefaultButton(jButtonOk);
    // escape
    jButtonCancel.getRootPane().getInputMap( 
    		   JComponent.WHEN_IN_FOCUSED_WINDOW ).put( 
    		     KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),"escape");
    	// Use Abstract Actions...
    jButtonCancel.getRootPane().getActionMap().put(
    		     "escape",new AbstractAction(){ 
    		          public void actionPerformed(ActionEvent ev){
    		        	  jButtonCancel.doClick();
    		          }
    		      }
    		   );
  }
  
  public void actionPerformed(ActionEvent ev) {
    try{
      if( ev.getSource().equals(jButtonCancel) ){
        setVisible(false);
      }else if( ev.getSource().equals(jButtonOk) ){
        save_password();
        // Reached only when save_password() returns normally; a validation or write failure keeps
        // the dialog visible.
        setVisible(false);
      }
    }
    catch( Exception ex ){
        GuiUtils.showException(this,ex);
    }
  }
  
  public void dialog(UserBean userBean1){
    userBean = userBean1;
    jTextKey.setText( userBean.getLoginId() );
    jTextPassword.setText("");
    jTextPassword.grabFocus();
    jTextPassword2.setText("");
    
    setVisible(true);
  }
  
  
  void save_password() throws Exception {
    // An empty first entry is rejected before the match check, so blank passwords are never
    // written.
    if( jTextPassword.getText().equals("") ){
      throw new ObteniaException(200,"Password, obbligatoria");
    }
    if( !jTextPassword.getText().equals(jTextPassword2.getText()) ){
      throw new ObteniaException(200,"Conferma due volte la stessa password");
    }
    // The bean receives the typed password as plain text, and the write stores the whole bean,
    // including any other fields it holds.
    userBean.setLogin_Cpassword_plain(jTextPassword.getText());
    UserFactory.writeUser(userBean);
  }
  
}
