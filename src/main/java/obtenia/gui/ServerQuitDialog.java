/*
 * Modal exit confirmation that can save a data snapshot before answering yes. dialog_server_quit
 * resets the answer to false, shows the dialog and blocks until a button hides it. Exit runs the
 * snapshot when the box is ticked and sets the answer to true, while Cancel, the Escape key or the
 * close control leave it false. The dialog is built once and reused, so the checkbox keeps its
 * last state between calls.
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
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;

public final class ServerQuitDialog extends JDialog implements ActionListener {

	private static Logger log = Logger.getLogger(ServerQuitDialog.class.getName());

	JRoundButton jButtonOk=null;
	JRoundButton jButtonCancel=null;
	JLabel jLabelDir=null;
	JCheckBox jCheckBackup=null;

	/**
	 * Sizing and centring happen on the first show only.
	 */
	boolean first_show=true;
	/**
	 * Closing the window with its close control hides it without changing this, so it stays false,
	 * as it is set before each show.
	 */
	boolean gui_return=true;

	public ServerQuitDialog(JFrame frame) throws Exception {
		// Modal, so setVisible(true) in dialog_server_quit does not return until the dialog is
		// hidden.
		super(frame,true);
		build();
    }

	private void build() throws Exception {
		setTitle(I18n.s("Exit"));
		// Hiding instead of disposing lets the same instance be shown again.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		add(buildInput(),BorderLayout.CENTER);
		add(buildTools(),BorderLayout.EAST);
        // Enter presses Exit; the binding below routes Escape through the Cancel button so it
        // takes the same path as a click.
        getRootPane().setDefaultButton(jButtonOk);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        getRootPane().getActionMap().put("escape", new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				jButtonCancel.doClick();
			}});
	}

	public JComponent buildTools() throws Exception {
		JPanel jPanel__tools_dialog=new JPanel();
		jPanel__tools_dialog.setLayout(new BoxLayout(jPanel__tools_dialog,BoxLayout.PAGE_AXIS));
		jPanel__tools_dialog.add(new JLabel(" "));
		jButtonOk=new JRoundButton(I18n.s("Esci"),null,2);
		jButtonOk.setButColor(ColorHelper.BGDEFAULT);
		jButtonOk.addActionListener(this);
		jPanel__tools_dialog.add(jButtonOk);
		jPanel__tools_dialog.add(new JLabel(" "));
		jButtonCancel=new JRoundButton(I18n.s("Annulla"),null,2);
		jButtonCancel.setButColor(ColorHelper.BGTOOL);
		jButtonCancel.addActionListener(this);
		jPanel__tools_dialog.add(jButtonCancel);
		jPanel__tools_dialog.add(new JLabel(" "));
		return jPanel__tools_dialog;
	}

	public JComponent buildInput() throws Exception {
		JPanel jPanel__in_dialog=new JPanel();
		jPanel__in_dialog.setLayout(new GridBagLayout());
		jPanel__in_dialog.setBorder(new TitledBorder(""));
		GridBagConstraints c1=new GridBagConstraints();
		c1.anchor=GridBagConstraints.LINE_START;
		c1.insets=new Insets(2,2,2,2);
		GridBagConstraints ctf=new GridBagConstraints();
		ctf.anchor=GridBagConstraints.LINE_START;
		ctf.gridwidth=GridBagConstraints.REMAINDER;
		ctf.insets=new Insets(2,2,2,2);
			jPanel__in_dialog.add(new JLabel(I18n.s("Snapshot")),c1);
			jCheckBackup=new JCheckBox(I18n.s("esegue un salvataggio dei dati"),true);
			jPanel__in_dialog.add(jCheckBackup,ctf);

			jPanel__in_dialog.add(new JLabel(""),c1);
			// The folder is read once when the dialog is built; later changes to the configuration
			// are not shown.
			jLabelDir=new JLabel("nella cartella "+Helper.singleton().obteniaCfg.data_dir);
			jPanel__in_dialog.add(jLabelDir,ctf);
		return jPanel__in_dialog;
	}

	public void actionPerformed(ActionEvent e) {
		try{
			// Both buttons share this listener and are told apart by the event source.
			if(e.getSource().equals(jButtonCancel)){
				gui_return=false;
				this.setVisible(false);
			}else if(e.getSource().equals(jButtonOk)){
				if(jCheckBackup.isSelected()){
					// If the snapshot throws, the exception is shown and the dialog stays open,
					// with gui_return still false.
					Helper.singleton().makeSnapshot();
				}
				gui_return=true;
				this.setVisible(false);
			}
		}catch (Exception ecc) {GuiUtils.showException(this,ecc);}
	}

	/** return true=esce false=no exit */
	public boolean dialog_server_quit() throws Exception{
		if(first_show){
			pack();
			setLocationRelativeTo(null);
			first_show=false;
		}
		// Reset before each show so that only the Exit path can return true.
		gui_return=false;
		this.setVisible(true); // modale
		return gui_return;
	}

}
