/*
 * Modal picker that offers each letter a–z and A–Z as a button and returns the one the user
 * clicks. dialog() rebuilds the buttons through load(), which disables each letter already found
 * in any article's acc_key column as read by busyAccel(), then shows the dialog. Because the
 * dialog is modal, setVisible(true) blocks until actionPerformed records the clicked letter and
 * hides it. returnIt and returnKey carry the choice from the click back to dialog(), which returns
 * null when the window is closed without a click.
 */
package obtenia.gui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.util.GuiUtils;
import obtenia.util.I18n;

// dialog per scegliere un acceleratore
public final class AzDialog extends JDialog implements ActionListener {

    private static Logger log = Logger.getLogger(AzDialog.class.getName());

    /**
     * Lowercase letters go in this row and uppercase letters in jPanel_AZ; load() empties and
     * refills both on every dialog() call.
     */
    JPanel jPanel_az;
    JPanel jPanel_AZ;

    /**
     * Set only by a button click and reset at the start of each dialog(), so an earlier choice is
     * never returned again.
     */
    boolean returnIt = false;
    String returnKey = null;
    String features [] = new String[0];

    public AzDialog(Dialog parent) {
        super(parent, true);
        this.build();

        // center on parent
        this.setLocationRelativeTo(parent);
    }



    private void build() {
        this.setTitle(I18n.s("Acceleratori disponibili"));
        // Closing the window only hides it, so the blocked setVisible(true) in dialog() returns
        // with returnIt still false and the result is null.
        this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        this.getContentPane().add(content);

        this.jPanel_az = new JPanel();
        this.jPanel_az.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

        content.add(this.jPanel_az);

        this.jPanel_AZ = new JPanel();
        this.jPanel_AZ.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

        content.add(this.jPanel_AZ);

    }

    @Override
        public void actionPerformed(ActionEvent e) {

        try {
            if(e.getSource() instanceof JButton) {
                this.returnIt = true;
                // The button text is the single letter it was created with in load(), so it is
                // used directly as the returned key.
                String k = ((JButton)e.getSource()).getText();
                this.returnKey = k;
                this.setVisible(false);
            }

        } catch(Exception ee) {
            GuiUtils.showException(this, ee);
        }

    }

    public String dialog() throws Exception {
        this.returnIt = false;
        this.load();
        this.pack();
        // Execution waits here, the dialog being modal, until actionPerformed or the close button
        // hides it.
        this.setVisible(true);
        if(this.returnIt) return this.returnKey;
        else return null;


    }

    private void load() throws Exception {
        this.jPanel_az.removeAll();
        this.jPanel_AZ.removeAll();


        // This button is never shown; it only serves to measure a preferred size with these
        // margins, and every letter button gets that same size so the rows line up.
        JButton dummyJbutton = new JButton("W");
        Insets insets = new Insets(2, 2, 2, 2);
        dummyJbutton.setMargin(insets);

        Dimension prefSize = dummyJbutton.getPreferredSize();

        HashMap busyHm = this.busyAccel();

        for(char z = 'a'; z <= 'z'; z++) {
            JButton jButton = new JButton(z+"");
            jButton.setPreferredSize(prefSize);
            jButton.setMargin(insets);
            jButton.addActionListener(this);

            // The char is autoboxed to Character, matching the map keys; letters already used as
            // accelerators are shown disabled and cannot be picked.
            if(busyHm.get(z) != null) jButton.setEnabled(false);


            this.jPanel_az.add(jButton);
        }

        for(char z = 'A'; z <= 'Z'; z++) {
            JButton jButton = new JButton(z+"");
            jButton.setPreferredSize(prefSize);
            jButton.setMargin(insets);
            jButton.addActionListener(this);

            if(busyHm.get(z) != null) jButton.setEnabled(false);

            this.jPanel_AZ.add(jButton);
        }


    }

    // ottieni la lista dei caratteri acceleratori dagli articoli
    private HashMap<Character,Boolean> busyAccel() throws Exception {
        Connection conn = DbUtils.getConnection();
        try {
            HashMap<Character,Boolean> hm = new HashMap<Character,Boolean>();
            DbSelect sel = new DbSelect(conn, "select acc_key from article");
            try {
            while(sel.rs.next()) {
                String s = sel.rs.getString("acc_key");
                // Articles without an accelerator are skipped; a value with several characters
                // marks each of its characters busy.
                if(s == null) continue;

                char[] charArr = s.toCharArray();
                for(char c: charArr) {
                    hm.put(c, true);
                }
            }
            } finally {
                sel.close();
            }

            return hm;
        } catch(Exception e) {
            throw e;
        } finally {
            // The connection is closed whether the read succeeds or throws.
            DbUtils.closeConnection(null, null, conn);
        }

    }

}
