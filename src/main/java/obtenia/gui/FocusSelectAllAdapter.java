/*
 * Selects all the text of a text component each time it gains focus; the shared singleton can be
 * added to any number of text components.
 */
package obtenia.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public final class FocusSelectAllAdapter extends FocusAdapter { // FocusListener

  private static Logger log = Logger.getLogger(FocusSelectAllAdapter.class.getName());

  public static FocusSelectAllAdapter singleton = new FocusSelectAllAdapter();

  @Override
  public void focusGained(FocusEvent fe) {
    // The cast requires the listener to be attached only to JTextComponent instances.
    final JTextComponent jtf = (JTextComponent) fe.getComponent();
    // Deferring selectAll lets the current focus event finish being handled first.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        jtf.selectAll();
      }
    });
  }
}
