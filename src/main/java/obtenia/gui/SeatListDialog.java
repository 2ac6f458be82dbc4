/*
 * Modal editor for the list of seats, shown as a two-column table backed by SeatListModel, with a
 * name and a delete mark for each seat. Ok first commits any cell still being edited, then saves
 * through the model and hides. Cancel, ESC and the window close only hide the dialog.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

import obtenia.util.GuiUtils;
import obtenia.util.I18n;

public final class SeatListDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger(SeatListDialog.class.getName());
    JTable jTableSeat;
    JButton jButtonOk,jButtonCancel;
    
    public SeatListDialog(JFrame owner) throws Exception {
        super(owner, true);
        build();
        
        pack();
        setLocationRelativeTo(owner);
    }

    private void build() throws Exception {
        setTitle(I18n.s("Seats"));
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
        getContentPane().setLayout(new java.awt.BorderLayout());

        JPanel p;
        JLabel l;

        p = new JPanel();
        p.setBackground(ColorHelper.MISTER_BLUE);
        l = new JLabel(I18n.s("Tavoli"));
        Font font = l.getFont();
        l.setFont(font.deriveFont((float)(2*font.getSize())));
        l.setForeground(Color.WHITE);
        p.add(l);
        p.setBorder(BorderFactory.createLoweredBevelBorder());
        getContentPane().add(p,java.awt.BorderLayout.NORTH);
        
        // the table
        SeatListModel seat_list_model = new SeatListModel();
        // The model loads every seat from the database as soon as it is constructed, which happens
        // once for each dialog instance.
        jTableSeat = new JTable(seat_list_model);
        jTableSeat.setPreferredScrollableViewportSize(new Dimension(300,360));
        // Mapping ESC to "none" on the table stops the table from consuming the key, so ESC
        // reaches the root pane binding below even while a cell has focus.
        jTableSeat.getInputMap(jTableSeat.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE,0),"none");
        // widths
        TableColumnModel tcm = jTableSeat.getColumnModel();
        // Preferred widths come from the model, 250 for the name column and 50 for the delete
        // column.
        for(int i=0;i<seat_list_model.getColumnCount();++i) {
            tcm.getColumn(i).setPreferredWidth(seat_list_model.getColumnWidth(i));
        }
        
        getContentPane().add(new JScrollPane(jTableSeat),BorderLayout.CENTER);

        //-- buttons
        {
            JPanel podp = new JPanel();
            podp.setLayout(new BoxLayout(podp,BoxLayout.PAGE_AXIS));
            
            podp.add(new JLabel(" "));
            jButtonOk = new JButton(I18n.s("Ok"));
            jButtonOk.setDefaultCapable(true);
            podp.add(jButtonOk);

            jButtonCancel = new JButton(I18n.s("Annulla"));
            jButtonCancel.setToolTipText(I18n.s("escape"));
            podp.add(jButtonCancel);
            
            getContentPane().add(podp,BorderLayout.LINE_END);
        }
        jButtonOk.addActionListener(this);
        jButtonCancel.addActionListener(this);

        // Enter anywhere in the dialog triggers Ok.
        getRootPane().setDefaultButton(jButtonOk);
        
        // ESC
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // ESC goes through the Cancel button, so it hides the dialog without saving.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
            public void actionPerformed(ActionEvent ev) {
                jButtonCancel.doClick();
            }
        });
    }

    public void actionPerformed(ActionEvent ev) {
        try {
            if(ev.getSource().equals(jButtonCancel)) {
                setVisible(false);
            }
            else if(ev.getSource().equals(jButtonOk)) {
                // A cell still open would otherwise lose its typed value; if the editor rejects
                // the value, the dialog stays open and nothing is saved.
                if(jTableSeat.isEditing() && !jTableSeat.getCellEditor().stopCellEditing()) {
                    return;
                }
                save();
                setVisible(false);
            }
        } catch (Exception x) {
            GuiUtils.showException(this,x);
        }
    }
    
    /**
     * Writes both kept and newly added seats, and removes the seats marked for deletion.
     */
    private void save() throws Exception {
        ((SeatListModel)jTableSeat.getModel()).saveList();
    }
    

}
