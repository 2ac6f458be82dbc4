/*
 * A modal calculator dialog has an expression field, a disabled result field, a four-by-four
 * keypad and a cancel button. Every change to the expression text, whether typed or produced by
 * the keypad, re-evaluates the whole text with arithmetic_calculator and writes "= result" into
 * the result field. Keypad buttons are mapped to their characters in butHash, so one
 * actionPerformed can append the character or clear the field for 'C'. dialog_calc seeds the
 * expression with a cents amount as a decimal number and blocks until the dialog is hidden.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import obtenia.util.GuiUtils;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

public final class CalculatorDialog extends JDialog implements ActionListener{
    private static Logger log = Logger.getLogger(CalculatorDialog.class.getName());

/** offer a dialog for cost computing */
  public CalculatorDialog(JFrame mainFrame){
    // Modal, so setVisible(true) in dialog_calc does not return until the dialog is hidden.
    super(mainFrame,true);
    build();
    setLocationRelativeTo(mainFrame);
  }

  private void build(){
    setTitle(I18n.s("Calcolatrice"));
    // Closing only hides the dialog, so the same instance can be shown again by a later
    // dialog_calc call.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);//do_nothing, hide, dispose
    getContentPane().setLayout(new BorderLayout());

    getContentPane().add(buildOpt(),BorderLayout.CENTER);
    getContentPane().add(buildButtons(),BorderLayout.AFTER_LINE_ENDS);
    // Cancel is the default button, so pressing Enter hides the dialog.
    getRootPane().setDefaultButton(jButtonCancel);
    // Escape is bound in the root pane and clicks cancel, so it closes the dialog from any focused
    // component.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
      (KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),"escape");
    getRootPane().getActionMap().put("escape", new AbstractAction(){
      public void actionPerformed(ActionEvent e){
        jButtonCancel.doClick();
      }
    });
  }

  private JPanel buildOpt(){
    JPanel p = new JPanel();

    p.setLayout(new GridBagLayout());
    p.setBorder(new TitledBorder(I18n.s("Calcola")));

    GridBagConstraints gc = new GridBagConstraints();
    gc.anchor = GridBagConstraints.LINE_START;
    gc.gridwidth = GridBagConstraints.REMAINDER;
    gc.insets = new Insets(2,2,2,2);

    jTextCalc = new JTextField(30);
    // Each listener method passes '=', which re-evaluates without changing the text. A Swing
    // document must not be changed from inside its own change notification.
    jTextCalc.getDocument().addDocumentListener(new DocumentListener(){
        public void changedUpdate(DocumentEvent e){jTextCalc_add('=');}
        public void insertUpdate(DocumentEvent e){jTextCalc_add('=');}
        public void removeUpdate(DocumentEvent e){jTextCalc_add('=');}
    });
    p.add(jTextCalc,gc);
    jTextSold = new JTextField(30);
    // Disabled so that the field only displays results and is never edited.
    jTextSold.setEnabled(false);
    p.add(jTextSold,gc);
    // An empty label acts as a spacer between the result field and the keypad.
    JLabel pad3 = new JLabel("");
    p.add(pad3,gc);

    p.add(build09(),gc);
    return p;
  }
  JTextField jTextSold;
  JTextField jTextCalc;
  /**
   * Builds four rows of four keys stacked vertically. Digits, the comma and operators use the
   * default colour, and only 'C' is red.
   */
  private JPanel build09(){
      
      JPanel bp = new JPanel();
      bp.setLayout(new BoxLayout(bp, BoxLayout.PAGE_AXIS));
      JPanel rp = null;
      rp = new JPanel();
        rp.add(mkButton("7",true,'7'));
        rp.add(mkButton("8",true,'8'));
        rp.add(mkButton("9",true,'9'));
        rp.add(mkButton("/",true,'/'));
      bp.add(rp);
      rp = new JPanel();
        rp.add(mkButton("4",true,'4'));
        rp.add(mkButton("5",true,'5'));
        rp.add(mkButton("6",true,'6'));
        rp.add(mkButton("*",true,'*'));
      bp.add(rp);
      rp = new JPanel();
        rp.add(mkButton("1",true,'1'));
        rp.add(mkButton("2",true,'2'));
        rp.add(mkButton("3",true,'3'));
        rp.add(mkButton("-",true,'-'));
      bp.add(rp);
      rp = new JPanel();
        rp.add(mkButton("0",true,'0'));
        rp.add(mkButton(",",true,','));
        rp.add(mkButton("C",false,'C'));
        rp.add(mkButton("+",true,'+'));
      bp.add(rp);
      return bp;
  }
  private JPanel buildButtons(){
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));

    p.add(new JLabel(" "));

    jButtonCancel = new JRoundButton(I18n.s("Annulla"),null,1);
    jButtonCancel.setButColor(ColorHelper.BGTOOL);
    jButtonCancel.setToolTipText(I18n.s("escape"));
    jButtonCancel.addActionListener(this);
    p.add(jButtonCancel);

    return p;
  }

  JRoundButton jButtonCancel;

  /**
   * Maps each keypad button to the character it stands for. Cancel is not in the map, which is why
   * actionPerformed checks it first.
   */
  private HashMap<JButton, Character> butHash = new HashMap<JButton, Character>();
  private JRoundButton mkButton(String desc, boolean b_num, char keyoption) {
    JRoundButton jButton = new JRoundButton(desc, null, 4);
    if(b_num) jButton.setButColor(ColorHelper.BGDEFAULT);
    else jButton.setButColor(ColorHelper.BGRED);
    jButton.addActionListener(this);
    butHash.put(jButton, keyoption);
    return jButton;
  }

/** gui shows the current cost (integer value in cents). always returns 0. */
  public double dialog_calc(int cents) throws Exception{
    double ris = 0.0;

    // Converts cents to a decimal string; for example, 1250 becomes "12.5". setText also fires the
    // document listener, so the result field is updated.
    jTextCalc.setText(""+((double)cents)/((double)100));
    jTextCalc_add('=');

    jTextCalc.grabFocus();
    pack();
    // Blocks here until cancel, Escape, Enter or the window close hides the dialog.
    setVisible(true);

    return ris;
  }

  public void actionPerformed(ActionEvent e){
    try{
        if (e.getSource().equals(jButtonCancel)){
            setVisible(false);
        }else if(e.getSource() instanceof JButton){
            JButton b = (JButton)e.getSource();
            // Only keypad buttons reach this line, because cancel is handled above, so the map
            // lookup finds a character to unbox.
            char keyoption = butHash.get(b);
            switch(keyoption){
                case 'C':
                    // An empty expression produces no tokens, so the result field shows "= 0.0".
                    jTextCalc.setText("");
                    jTextCalc_add('=');
                    break;
                default:
                    jTextCalc_add(keyoption);
            }
        }
    }catch(Exception ex){
      GuiUtils.showException(this, ex);
    }
  }

  private void jTextCalc_add(char add){
      // Appending through setText also fires the document listener, so the expression is evaluated
      // once there and again below.
      if(add != '=')
          jTextCalc.setText(jTextCalc.getText()+add);
      String expr = jTextCalc.getText();
      // Commas become dots so that Double.parseDouble accepts decimal commas; for example, "3,5*2"
      // is read as "3.5*2" and gives 7.0.
      double comp = arithmetic_calculator(expr.replaceAll(",", "."));
      log.info("compute "+expr+ " = " +comp);
      jTextSold.setText("= " +comp);
  }

/** scanning the term from left to right, applying each operation
 (+ - * /) to the running result without operator precedence.
 a token that is not a number is taken as the next operation. */
 static double arithmetic_calculator(String str){
  double result = 0;
  String C_PLUS = "+";
  String C_MINUS = "-";
  String C_MULTIP = "*";
  String C_DIV = "/", lastOper=null, curVal;
  double curvals;
    // tokenize the term, separated with one of "+-/*"
    StringTokenizer vz=new StringTokenizer(str,"+*/-",true);
  while(vz.hasMoreTokens()){
    // Trimming lets spaces sit around numbers and operators.
    curVal=vz.nextToken().trim();
    try{
        curvals = Double.parseDouble(curVal);
        // Only the first number before any operator sets result directly. If an operator comes
        // first, the first number is applied to the starting value 0.
        if(lastOper==null)  {
            result = curvals;
            continue;
        }
        if(lastOper.equals(C_PLUS)) result += curvals;
        else if(lastOper.equals(C_MINUS)) result -= curvals;
        else if(lastOper.equals(C_MULTIP)) result *= curvals;
        else if(lastOper.equals(C_DIV)) result /= curvals;
    }catch(Exception e){
        // Any token that does not parse becomes the pending operation. Consecutive operators keep
        // only the last, so "3*-2" gives 1. A non-operator word matches no branch, and the numbers
        // after it are skipped until a real operator appears.
        lastOper = curVal;
    }
  }
  return result;
 }
}
