/*
 * Table model behind the waiter dialog. It shows one row per loaded waiter plus a blank last row
 * for adding one, with a name column and a delete box. Deletions are only marks until saveList
 * removes the marked waiters that were stored and writes every other one.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.WaiterBean;
import obtenia.dao.WaiterFactory;
import obtenia.util.I18n;

/**
 * Model finestra anagrafica WaiterBean.
 */
public final class WaiterListModel extends AbstractTableModel {
    /**
	 * Logging
	 */
	private static Logger log = Logger.getLogger(WaiterListModel.class.getName());
			
    Class[] columnClasses;
    String[] columnNames = new String[2];
    int[] preferredWidth = new int[2];
    
    /**
     * Waiters in row order; new ones are appended here.
     */
    ArrayList waiterList;
    /**
     * Waiters marked for deletion; column 1 reads as true for members.
     */
    ArrayList waiterDels;
    
    public WaiterListModel() throws Exception {
        
        columnClasses = new Class[2];
        columnNames[0] =I18n.s("Nome cameriere");
        columnClasses[0] = String.class;
        preferredWidth[0] = 250;
        columnNames[1] = I18n.s("Canc.");
        columnClasses[1] = Boolean.class;
        preferredWidth[1] = 50;

        waiterList = (ArrayList)WaiterFactory.selectAll();
        
        waiterDels = new ArrayList();
    }
    
    public String getColumnName(int column) {
        return columnNames[column];
    }
    public int getColumnWidth(int column) {
        return preferredWidth[column];
    }
    public int getColumnCount() {
        return columnNames.length;
    }
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }
    /** one extra empty row to add a new waiter */
    public int getRowCount() {
        // Example: with two waiters, row 2 is the blank entry row and reads as empty.
        return waiterList.size()+1;
    }
    public Object getValueAt(int row, int col) {
        if(row>=waiterList.size()) {
            return null;
        }
        WaiterBean pb = (WaiterBean) waiterList.get(row);
        switch(col) {
            //nome
            case 0:
                return pb.getWaiterDesc();
            //del
            case 1:
                return waiterDels.contains(pb) ? Boolean.TRUE : Boolean.FALSE;
            default:
                return null;
        }
    }
    public boolean isCellEditable(int row, int col) {
        return true;
    }
    public void setValueAt(Object value, int row, int col) {
        WaiterBean pb = null;
        //add new list
        if(row>=waiterList.size()) {
            pb = new WaiterBean();
            waiterList.add(pb);
            fireTableRowsInserted(waiterList.size(), waiterList.size());
        } else {
        //edit present list
            pb = (WaiterBean) waiterList.get(row);
        }
        switch(col) {
            case 0:
                pb.setWaiterDesc((String)value);
                break;
            //DEL
            case 1:
                // Ticking requires confirmation; declining leaves no mark, so the box reads back
                // unticked. Unticking removes the mark directly.
                if(((Boolean)value).booleanValue()) {
                    if(JOptionPane.showConfirmDialog(null, I18n.s("Sicuro di eliminare la voce corrente?"))
                            ==JOptionPane.OK_OPTION) {
                        
                        if(!waiterDels.contains(pb)) {
                            waiterDels.add(pb);
                        }
                    }
                } else {
                    if(waiterDels.contains(pb)) {
                        waiterDels.remove(pb);
                    }
                }
                break;
        }
    }
    
    
    /**
     * Salva lista camerieri.
     */
    public void saveList()throws Exception {
        for(int k=0;k<waiterList.size();k++) {
            WaiterBean pb = (WaiterBean)waiterList.get(k);
            if(waiterDels.contains(pb)) {
				// A waiter with no key was never stored, so there is nothing to remove.
				if(null!=pb.getWaiterKey()) {
					WaiterFactory.removeWaiter(pb);
				}
			} else {
				// Each unmarked waiter is written, whether changed or not.
				WaiterFactory.writeWaiter(pb);
			}

        }
    }
    
}
