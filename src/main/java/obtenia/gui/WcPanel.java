/*
 * Panel that shows an HTML page, fetched from a base URL supplied by Helper, in a read-only editor
 * pane. The page loads only when reload_applicazioni is called; until then a placeholder is shown.
 * Activated links open in the desktop browser, and errors are shown in a dialog.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import obtenia.util.GuiUtils;
import obtenia.util.Helper;

/**
 * Display html page served by the basic httpd.
 */
public final class WcPanel extends JPanel implements ActionListener, HyperlinkListener {

    private static final Logger log = Logger.getLogger(WcPanel.class.getName());

    JEditorPane htmlPane = null;
    
    public WcPanel() throws Exception {
        build();
    }
    private void build() throws Exception {
        setLayout(new BorderLayout());
        // html content
        htmlPane = new JEditorPane("text/html", "(Loading...)");
        htmlPane.setEditable(false);
        htmlPane.addHyperlinkListener(this);
        add(new JScrollPane(htmlPane), BorderLayout.CENTER);
    }
    
    //-- actions
    public void actionPerformed(ActionEvent evt) {
    }
    /** opens activated links in the system browser */
    public void hyperlinkUpdate(HyperlinkEvent evt) {
        try {
            if ( evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED ) {
                // Desktop.getDesktop throws where desktop integration is unsupported; the catch
                // below turns that into an error dialog.
                Desktop.getDesktop().browse( evt.getURL().toURI() );
            }
        } catch (Exception ex1) {
            GuiUtils.showException(this, ex1);
        }
    }
    /** init content */
    public void reload_applicazioni() throws Exception {
        log.info("WcPanel.reload()");
        // clear the cached stream so setPage reloads the same url
        htmlPane.getDocument().putProperty("stream", null);
        // The page path is appended to the base URL from Helper, read anew on every reload.
        String url = Helper.singleton().getBasicHttpdUrl() + "/wcpanel.jssp";
        htmlPane.setPage(url);
    }
}
