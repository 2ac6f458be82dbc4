/*
 * Shows errors to the user and sets the Swing look and feel, logging each failure instead of
 * throwing it.
 */
package obtenia.util;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class GuiUtils {
	private static Logger log = Logger.getLogger(GuiUtils.class.getName());

	/** mostra l'errore all'utente; senza schermo lo scrive solo nel log */
	public static void showException(Component parent, Throwable e) {
		log.log(Level.WARNING, "showException", e);
		// A headless run has no screen for JOptionPane, so there the error only reaches the log
		// written above.
		if (java.awt.GraphicsEnvironment.isHeadless())
			return;
		// An exception without a message falls back to toString, which still names its class.
		String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
		JOptionPane.showMessageDialog(parent, msg, I18n.s("Errore"), JOptionPane.ERROR_MESSAGE);
	}

	public static void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			log.warning("look and feel " + e);
		}
	}
}
