/*
 * Provides a modal dialog that sets a new password for the database user "sa". dialog() resets the
 * fields and shows the window. The Ok button, Enter or the default button then runs save(), which
 * requires both entries to match and issues an ALTER USER statement through DbUtils. The dialog
 * hides only when save() returns. A failure is reported by GuiUtils.showException and leaves the
 * dialog open so the operator can correct the input.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.dao.DbUtils;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;
import obtenia.util.ObteniaException;

public final class ChangeDbPasswordDialog extends JDialog implements ActionListener {
  private static Logger log = Logger.getLogger(ChangePasswordDialog.class.getName());
  
  /**
   * Read-only display of the account being changed; dialog() always fills it with "sa".
   */
  JTextField jTextKey;
  /**
   * Declared as JTextField but built as JPasswordField, so the typed characters are masked.
   */
  JTextField jTextPassword;
  JTextField jTextPassword2;
  JButton    jButtonOk;
  JButton    jButtonCancel;
  
  public ChangeDbPasswordDialog(JFrame parent) {
    super(parent,true);
    build();
    pack();
    setLocationRelativeTo(parent);
  }
  
  private void build() {
    setTitle( I18n.s("Cambia password DB") );
    // Hiding rather than disposing lets the same instance be shown again by calling dialog().
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    
    getContentPane().setLayout( new BorderLayout() );
    
    // Center
    JPanel jPanelCenter = new JPanel();
    jPanelCenter.setLayout( new GridBagLayout() );
    jPanelCenter.setBorder( new TitledBorder(I18n.s("System")) );
    GridBagConstraints tmpConstr = new GridBagConstraints();
    tmpConstr.anchor = GridBagConstraints.LINE_START;
    tmpConstr.insets = new Insets(2,2,2,2);    
    GridBagConstraints lastConst = new GridBagConstraints();
    lastConst.anchor = GridBagConstraints.LINE_START;
    lastConst.gridwidth = GridBagConstraints.REMAINDER;
    lastConst.insets = new Insets(2,2,2,2);
    
    jPanelCenter.add(new JLabel(I18n.s("Owner")),tmpConstr);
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
        // If save() throws, setVisible(false) is skipped and the dialog remains visible with its
        // inputs.
        save();
        setVisible(false);
      }
    }
    catch( Exception ex ){
        GuiUtils.showException(this,ex);
    }
  }
  
  /**
   * Fields are cleared on each call, so text from an earlier use never carries over.
   */
  public void dialog(){
    jTextKey.setText( "sa" );
    jTextPassword.setText("");
    jTextPassword.grabFocus();
    jTextPassword2.setText("");
    
    setVisible(true);
  }
  
  void save() throws Exception {
    // Only equality is checked here; two empty entries pass and reach the database statement.
    if( !jTextPassword.getText().equals(jTextPassword2.getText()) ){
      throw new ObteniaException(200,"Le password non coincidono");
    }
    
    Connection con=null;
    Statement st=null;
    ResultSet rs=null;
    String sql=null;
    try{
      con=DbUtils.getConnection();
      // The new password is put into the SQL text through DbUtils.quoteSql.
      sql = "alter user sa set password "+DbUtils.quoteSql(jTextPassword.getText());
      DbUtils.genericUpdate(con, sql);
      
      // The message reminds the operator that the startup password setting must change to match.
      JOptionPane.showMessageDialog(null,I18n.s("Password changed!\nRemember now to change hsqldb.password on cmdline"));
    }
    catch( Exception ex ){
      // the statement holds the new password, so it is not logged
      log.severe("ex="+ex );
      // The exception is rethrown after logging, so actionPerformed shows it and keeps the dialog
      // open.
      throw ex;
    }
    finally{ DbUtils.closeConnection(rs,st,con); }
    
  }
  
}
