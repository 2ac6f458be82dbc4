/*
 * Builds the tabbed left panel. The Bottoni and Listino tabs are always added; Sala, Inbox and
 * Applicazioni are added depending on registry properties, registration and the current user's
 * permission. A change listener stores the selected tab index in the registry, and the stored
 * index is restored once all tabs have been added.
 */
package obtenia.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import obtenia.biz.AuthAndAcl;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class LeftPanel extends JPanel {

  private static final Logger log = Logger.getLogger(LeftPanel.class.getName());

  ButtonsPanel buttonsPanel = null;

  PriceGridPanel priceGridPanel = null;

  SmswallPanel smswallPanel = null;

  public LeftPanel() throws Exception {
    build();
  }

  private void build() throws Exception {
    this.setLayout(new GridLayout());
    final JTabbedPane jTabbedPane = new JTabbedPane(SwingConstants.TOP);
    Font font = jTabbedPane.getFont();
    // Enlarges the tab font 1.7 times, for example 10pt becomes 17pt.
    Font newFont = font.deriveFont(1.7f * font.getSize());
    jTabbedPane.setFont(newFont);
    this.buttonsPanel = new ButtonsPanel();
    jTabbedPane.addTab(I18n.s("Bottoni"), buttonsPanel);
    priceGridPanel = new PriceGridPanel();
    PriceListPanel priceListPanel = new PriceListPanel(priceGridPanel);
    jTabbedPane.addTab(I18n.s("Listino"), priceListPanel);

    // Sala is shown only when the ticket.payment.onoff property is set.
    boolean ticketPayment = Helper.singleton().obteniaCfg
        .isRegProperty("ticket.payment.onoff");
    if (ticketPayment) {
      jTabbedPane.addTab(I18n.s("Sala"), new SeatsPanel());
    }
    // Inbox needs both hasRegistrationFor(4) and the sms.menu.onoff property.
    if (Helper.singleton().obteniaCfg.hasRegistrationFor(4)) {
      boolean smsmenu = Helper.singleton().obteniaCfg.isRegProperty("sms.menu.onoff");
      if (smsmenu) {
        smswallPanel = new SmswallPanel();
        jTabbedPane.addTab(I18n.s("Inbox"), smswallPanel);
      }
    }
    if (Helper.singleton().obteniaCfg.isServer()) {
      // Applicazioni is added only on a server, and only for a user permitted "AP".
      if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "AP")) {
        WcPanel wcPanel = new WcPanel();
        jTabbedPane.addTab(I18n.s("Applicazioni"), wcPanel);
      }
    }
    this.add(jTabbedPane);

    // remember the last selected tab
    jTabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent ce00) {
        try {
          JTabbedPane tabbedPane = (JTabbedPane) ce00.getSource();
          Component component = tabbedPane.getSelectedComponent();
          if (component != null) {
            // A WcPanel reloads its applications each time its tab is selected.
            if (component instanceof WcPanel) {
              ((WcPanel) component).reload_applicazioni();
            }
          }
          // The index is stored under the same key read back at the end of build.
          RegistryBean registryBean = Helper.singleton().obteniaCfg
              .getRegBeanXorNew("gui.leftpanel.$hostname.tab.idx");
          registryBean.setRegValue("" + tabbedPane.getSelectedIndex());
          RegistryFactory.writeRegistry(registryBean);
        } catch (Exception ex00) {
          // A failure is only logged; the tab switch itself still takes place.
          log.log(Level.SEVERE, "exception", ex00);
        }
      }
    });

    // The listener is already registered, so restoring an index other than 0 also fires it.
    int tabIdx = Helper.singleton().obteniaCfg
        .intRegProperty("gui.leftpanel.$hostname.tab.idx", -1);
    // If the key is missing, the default of -1 is returned, and an index beyond the current tabs
    // (for example a stored 4 with only 2 tabs) is ignored; in both cases the first tab stays
    // selected.
    if (tabIdx >= 0 && tabIdx < jTabbedPane.getTabCount()) {
      jTabbedPane.setSelectedIndex(tabIdx);
    }
  }
}
