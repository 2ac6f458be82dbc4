/*
 * Table model for seat editing: column 0 holds the seat name, and column 1 holds a check box that
 * marks the seat for deletion. An extra empty row at the end accepts a new seat. Edits and delete
 * marks stay in memory until saveList writes them.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.util.I18n;

public final class SeatListModel extends AbstractTableModel {
    private static Logger log = Logger.getLogger(SeatListModel.class.getName());
    
    Class columnClasses[];
    String[] columnNames = new String[2];
    int[] preferredWidth = new int[2];
    
    /**
     * Seats loaded from the database, plus any new beans appended through the empty last row.
     */
    ArrayList seatList;
    /**
     * Seats marked for deletion; saveList uses it to choose between removing and writing each
     * seat.
     */
    ArrayList seatDels;
    
    /** Creates a new instance of SeatListModel */
    public SeatListModel() throws Exception {
        columnClasses=new Class[2];
        
        int colidx=0;
        columnNames[colidx] = I18n.s("Nome tavolo");
        columnClasses[colidx] = String.class;
        preferredWidth[colidx] = 250; ++colidx;
        
        columnNames[colidx] = I18n.s("Canc.");
        columnClasses[colidx] = Boolean.class;
        preferredWidth[colidx] = 50; ++colidx;
        
        seatList = SeatFactory.selectAll();
        
        seatDels = new ArrayList();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }
    
    public int getColumnWidth(int col) {
        return preferredWidth[col];
    }
    
    public int getColumnCount() {
        return columnNames.length;
    }
    
    public Class getColumnClass(int col) {
        return columnClasses[col];
    }
    
    public int getRowCount() {
        // One row more than there are seats: with 3 seats the table shows 4 rows, and row 3 is the
        // blank entry row.
        return seatList.size()+1;
    }
    
    public Object getValueAt(int row,int col) {
        // The blank last row shows null in both columns.
        if(row>=seatList.size()){return null;}
        
        SeatBean seat_bean = (SeatBean)seatList.get(row);
        
        switch(col) {
            case 0:
                return seat_bean.getSeatDesc();
            case 1:
                return (seatDels.contains(seat_bean)? Boolean.TRUE:Boolean.FALSE);
            default:
                return null;
        }
    }
    
    public boolean isCellEditable(int row,int col) {
        return true;
    }

    public void setValueAt(Object value, int row, int col) {
        SeatBean seat_bean;
        if(row>=seatList.size()) {
            seat_bean = new SeatBean();
            seatList.add(seat_bean);
            // After the append, the new seat sits at index size-1 and a fresh blank row appears at
            // index size, which is the row announced here.
            fireTableRowsInserted(seatList.size(), seatList.size());
        }
        else {
            seat_bean = (SeatBean)seatList.get(row);
        }
        
        switch(col) {
            case 0:
                seat_bean.setSeatDesc((String)value);
                break;
            // Checking the box also on the blank row first creates a new seat bean, with no
            // description set.
            case 1:
                if(((Boolean)value).booleanValue()==true) {
                    // The seat is marked only when the confirmation returns 0, the first option;
                    // unchecking needs no confirmation.
                    if(JOptionPane.showConfirmDialog(null,I18n.s("Sei sicuro di cancellare questo elemento?"))==0) {
                        if(seatDels.contains(seat_bean)==false) {
                            seatDels.add(seat_bean);
                        }
                    }
                }
                else {
                    if(seatDels.contains(seat_bean)==true) {
                        seatDels.remove(seat_bean);
                    }
                }
                break;
        }
    }
    
    public void saveList() throws Exception {
        for(int i=0;i<seatList.size();++i) {
            SeatBean seat_bean = (SeatBean)seatList.get(i);
            if(seatDels.contains(seat_bean)) {
                // A seat without a key was never stored, so marking it deleted just means it is
                // neither removed nor written.
                if(seat_bean.getSeatKey()!=null) {
                    //-- cancella solo se era presente
                    SeatFactory.removeSeat(seat_bean);
                }
            }
            else {
                // Every seat not marked for deletion is written, including unchanged and new ones.
                SeatFactory.writeSeat(seat_bean);
            }
        }
    }
}
