/*
 * Shows a toolbar and a table of incoming messages backed by SmswallListModel, and keeps the SMS
 * and Twitter buttons' text and colour in step with status messages. The constructor builds the UI
 * first, so both button fields are already set (or left null) before the panel registers with the
 * receiver for message types 17 and 18. Status messages then arrive through manageMessage. The
 * "Mostra tutto" checkbox goes through actionPerformed, which flips the model's filter and reloads
 * it.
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

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obtenia.biz.AuthAndAcl;
import obtenia.msg.MessageListener;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;
import org.zallalix.WrapLayout;

public class SmswallPanel extends JPanel implements ActionListener, MessageListener
{
  private static Logger log = Logger.getLogger(SmswallPanel.class.getName());

  JCheckBox jCheckRead;
  JRoundButton jButtonSMS     = null;
  JRoundButton jButtonTwitter = null;
  JTable jTableSmswall;

  public SmswallPanel() throws Exception
  {
    build();
    // 17 = SMS, 18 = Twitter
    Helper.singleton().receiver.addListener((byte) 17, this);
    Helper.singleton().receiver.addListener((byte) 18, this);
  }

  private void build() throws Exception
  {
    setLayout(new BorderLayout());
    // The toolbar sits above the table, which takes the remaining centre area.
    add(buildTools(),"North");
    add(buildSmslist(),"Center");
  }

  private JPanel buildTools() throws Exception
  {
    JPanel panel = new JPanel();
    panel.setLayout(new WrapLayout(WrapLayout.LEFT, 4,5));

    // The service and link buttons are created only for users with GUI permission "AP"; for anyone
    // else jButtonSMS and jButtonTwitter stay null, and manageMessage relies on that.
    if( AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP") ){

      jButtonTwitter = new JRoundButton(I18n.s("Twitter"), null, 2 );
      jButtonTwitter.setButColor(ColorHelper.BGDEFAULT);
      jButtonTwitter.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            MainFrame.the().doTwitterConfig();
          }
        });
        panel.add(jButtonTwitter);

      jButtonSMS = new JRoundButton(I18n.s("SMS"), null, 2);
      jButtonSMS.setButColor(ColorHelper.BGDEFAULT);
      jButtonSMS.addActionListener(
        new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            MainFrame.the().doSmsConfig();
          }
        });
        panel.add(jButtonSMS);

      {
        JRoundButton jButt = new JRoundButton(I18n.s("Foto"), null, 2 );
        jButt.setButColor(ColorHelper.BGTOOL);
        jButt.addActionListener(
          new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              MainFrame.the().browseServerUrl("/foto/");
            }
          });
        panel.add(jButt);
      }

      {
        JRoundButton jButt = new JRoundButton(I18n.s("Tombola"), null, 2 );
        jButt.setButColor(ColorHelper.BGTOOL);
        jButt.addActionListener(
          new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              MainFrame.the().browseServerUrl("/tombola/");
            }
          });
        panel.add(jButt);
      }

      {
        JRoundButton jButt = new JRoundButton(I18n.s("Televoto"), null, 2 );
        jButt.setButColor(ColorHelper.BGTOOL);
        jButt.addActionListener(
          new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              MainFrame.the().browseServerUrl("/sms/");
            }
          });
        panel.add(jButt);
      }
    }

    // The checkbox is added for every user, whatever their permission, and starts unchecked, so
    // the list first shows only messages to be validated.
    jCheckRead = new JCheckBox(I18n.s("Mostra tutto"), false);
    jCheckRead.addActionListener(this);
    panel.add(jCheckRead);

    return panel;
  }

  private JPanel buildSmslist() throws Exception
  {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.fill        = GridBagConstraints.BOTH;
    c.insets      = new Insets(2, 2, 2, 2);
    c.weightx     = 1;
    c.weighty     = 1;
    c.gridwidth   = GridBagConstraints.REMAINDER;

    SmswallListModel smswallListModel = new SmswallListModel();
    jTableSmswall = new JTable(smswallListModel);
    // dimensione colonne
    TableColumnModel tcm = jTableSmswall.getColumnModel();
    // Each column gets the preferred width the model reports for its index, so the model's column
    // count and widths must stay aligned.
    for( int col=0; col < smswallListModel.getColumnCount(); col++ ){
      TableColumn tc = tcm.getColumn(col);
      tc.setPreferredWidth( smswallListModel.getColumnWidth(col));
    }

    // fix per evento "esc", non fa nulla (altrimenti cancella le celle)
    jTableSmswall.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
      KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), "none");

    // With fill BOTH and both weights at 1, the scroll pane grows to fill the whole panel as it
    // resizes.
    panel.add(new JScrollPane(jTableSmswall), c);

    return panel;
  }

  public void actionPerformed(ActionEvent e)
  {
    try {
      // Only the checkbox is registered with this listener, but the source check keeps other
      // sources from changing the filter.
      if( e.getSource().equals(jCheckRead) ){
        SmswallListModel model = (SmswallListModel)jTableSmswall.getModel();
        // Unchecked sets onlyToBeValidated to true; checking "Mostra tutto" sets it to false, so
        // all messages are listed after updateList reloads.
        model.onlyToBeValidated = false == jCheckRead.isSelected();
        model.updateList();
      }
    } catch( Throwable ex ){
      // Any failure while reloading is shown to the user in a dialog instead of propagating out of
      // the Swing event handler.
      GuiUtils.showException(this, ex);
    }
  }
  
  public void manageMessage(byte aType, String tagName, String tagValue)
  {
    // Without the "AP" permission the buttons were never created, so status messages are ignored.
    if( jButtonSMS == null || jButtonTwitter == null )
      return;

    // --------------------------------------------------------
    // SMS
    // --------------------------------------------------------
    if( aType == 17 ){
      // A null value leaves the button unchanged.
      if( tagValue == null ){
      }
      else if( tagValue.equals("stus=20")
                    || tagValue.equals("stus=40") ){
        // Values 20 and 40 both show a grey "Collega..." state.
        jButtonSMS.setText("Collega...");      
        jButtonSMS.setButColor(ColorHelper.BGGRAY);      
      } else if( tagValue.equals("stus=30")  ){
        jButtonSMS.setText("Stop");      
        jButtonSMS.setButColor(ColorHelper.BGRED);
      } else if( tagValue.equals("stus=10")  ){
        jButtonSMS.setText("Start");      
        jButtonSMS.setButColor(ColorHelper.BGDEFAULT);      
      } else {
        // Any status not matched above, e.g. "stus=99", is shown the same as 30: a red "Stop".
        jButtonSMS.setText("Stop");      
        jButtonSMS.setButColor(ColorHelper.BGRED);      
      }
    }

    // --------------------------------------------------------
    // TWITTER
    // --------------------------------------------------------
    if( aType == 18 ){
      // Same mapping as the SMS branch, applied to the Twitter button for message type 18.
      if( tagValue == null ){
      }
      else if( tagValue.equals("stus=20")
                    || tagValue.equals("stus=40") ){
        jButtonTwitter.setText("Collega...");      
        jButtonTwitter.setButColor(ColorHelper.BGGRAY);      
      } else if( tagValue.equals("stus=30")  ){
        jButtonTwitter.setText("Stop");      
        jButtonTwitter.setButColor(ColorHelper.BGRED);
      } else if( tagValue.equals("stus=10")  ){
        jButtonTwitter.setText("Start");      
        jButtonTwitter.setButColor(ColorHelper.BGDEFAULT);      
      } else {
        // Unrecognised Twitter status values also fall back to a red "Stop".
        jButtonTwitter.setText("Stop");      
        jButtonTwitter.setButColor(ColorHelper.BGRED);      
      }
    }
  }

}
