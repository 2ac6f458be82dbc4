/*
 * Shows a modal dialog that renders the HTML page at /api/cashing.jssp under the application's
 * base HTTP URL inside a JEditorPane. dialog loads the page and then shows the window, and
 * activated links load their target in the same pane. Zoom hides the dialog and opens the same URL
 * in the system browser through Desktop, while Annulla or Escape only hide it.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class CashingDialogWc extends JDialog implements ActionListener, HyperlinkListener {
	private static final Logger log = Logger.getLogger(CashingDialogWc.class.getName());
	
	JEditorPane htmlPane = null;
	JButton jButtonZoom;
	JButton jButtonCancel;

	 /**
	  * Modal and centered over the parent frame; the page is not fetched until dialog is called.
	  */
	 public CashingDialogWc(final JFrame frame) throws Exception {
		super(frame, true);
		build();
		pack();
		setLocationRelativeTo(frame);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Tickets"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		htmlPane = new JEditorPane("text/html", "(Loading...)");
		// A JEditorPane fires hyperlink events only when not editable, which hyperlinkUpdate
		// depends on.
		htmlPane.setEditable(false);
		htmlPane.setPreferredSize(new Dimension(640, 480));
		htmlPane.addHyperlinkListener(this);
		getContentPane().add(new JScrollPane(htmlPane), BorderLayout.CENTER);
		getContentPane().add(buildButtons(), BorderLayout.AFTER_LINE_ENDS);

		// esc
		javax.swing.JRootPane rootPane = getRootPane();
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
        	(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape clicks jButtonCancel, so it hides the dialog through actionPerformed.
        rootPane.getActionMap().put("escape", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                       jButtonCancel.doClick();
                }
        });
	}

    private JPanel buildButtons() {
    	JPanel p = new JPanel();
    	p.setLayout(new javax.swing.BoxLayout(p, javax.swing.BoxLayout.PAGE_AXIS));
        getContentPane().add(p, BorderLayout.AFTER_LINE_ENDS);

        // zoom
        p.add(new JLabel(" "));
        jButtonZoom = new JButton(I18n.s("Zoom"));
        jButtonZoom.addActionListener(this);
        p.add(jButtonZoom);

        // cancella
        p.add(new JLabel(" "));
        jButtonCancel = new JButton(I18n.s("Annulla"));
        jButtonCancel.addActionListener(this);
        p.add(jButtonCancel);

        return p;
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			}
			else if (e.getSource().equals(jButtonZoom)) {
				setVisible(false);
				// The dialog is hidden before the browser opens the same URL that load uses.
				Desktop.getDesktop().browse(new URI(Helper.singleton().getBasicHttpdUrl() + "/api/cashing.jssp"));
			}
		} catch(Exception ex) {
			GuiUtils.showException(this, ex);
		}

    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
    	try {
    		// Only clicks navigate; hover enter and exit events are ignored.
    		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
    			log.info("next url=" + e.getDescription());
    			htmlPane.setPage(e.getURL());
    		}
    	} catch(Exception ex) {
    		GuiUtils.showException(this, ex);
    	}
    }
    

	/**
	 * load runs before setVisible because the modal setVisible blocks until the dialog is hidden.
	 */
	public void dialog() throws Exception {
		load();
		setVisible(true);
	}

	private void load() throws Exception {
        htmlPane.setPage(Helper.singleton().getBasicHttpdUrl() + "/api/cashing.jssp");
	}
}
