/*
 * A four-column table model over SMS wall messages: the id, a published flag, a censored flag and
 * the text. Rows come from SmsFactory.selectSms. Both flags are derived from the single sms state,
 * so editing either one rewrites that state and saves the bean at once. The model registers for
 * message type 10 on Helper's receiver and reloads the whole list on the Swing event thread
 * whenever such a message arrives.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.msg.MessageListener;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class SmswallListModel extends AbstractTableModel implements MessageListener {
	private static Logger log = Logger.getLogger(SmswallListModel.class.getName());
    
    Class[] columnClasses;
    String[] columnNames;
    int[] preferredWidth;
    ArrayList smsList;
    /**
     * When true, updateList fetches only messages awaiting validation; when false it also fetches
     * censored and shown ones. Within this class the flag is only read.
     */
    boolean onlyToBeValidated = true;

    public SmswallListModel() throws Exception {
    	int i = 0;
    	// The three arrays are indexed by column and must stay in step with the cases in
    	// getValueAt and setValueAt.
    	columnNames = new String[4]; preferredWidth = new int[4]; columnClasses = new Class[4];
    	columnNames[i] = I18n.s("Id"); columnClasses[i] = Integer.class; preferredWidth[i++] = 30;
    	columnNames[i] = I18n.s("Pubblicato"); columnClasses[i] = Boolean.class; preferredWidth[i++] = 30;
    	columnNames[i] = I18n.s("Censurato"); columnClasses[i] = Boolean.class; preferredWidth[i++] = 30;
    	columnNames[i] = I18n.s("Messaggio"); columnClasses[i] = String.class; preferredWidth[i++] = 250;
        this.updateList();
        // Registered after the first load, so smsList already holds rows before any reload can be
        // triggered.
        Helper.singleton().receiver.addListener((byte) 10, this);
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

    public Class getColumnClass(int columnIndex) {
        return columnClasses[columnIndex];
    }

    public int getRowCount() {
        return smsList.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
    	SmsBean s = (SmsBean)smsList.get(rowIndex);
    	Object r = null;
    	switch (columnIndex) {
        case 0:
        	r = s.getSmsKey();
        	break;
        case 1:
        	// At most one flag is true per row, because both read the same state; a row still
        	// awaiting validation shows both as false.
        	r = (SmsBean.STATE_TOSHOW.equals(s.getSmsState())) ? Boolean.TRUE : Boolean.FALSE;
        	break;
        case 2:
        	r = (SmsBean.STATE_CENSORED.equals(s.getSmsState())) ? Boolean.TRUE : Boolean.FALSE;
        	break;
        case 3:
        	r = s.getSmsOutbox();
        	break;
	    }
    	return r;
    }

    
    public boolean isCellEditable(int row, int column) {
    	return column > 0;
    }
    
    public void setValueAt(Object value, int row, int column) {
    	SmsBean s = (SmsBean)smsList.get(row);
    	switch (column) {
        // Ticking published sets STATE_TOSHOW, which also clears censored, and unticking either
        // flag returns the row to STATE_TOBEVALIDATED. For example, ticking published on a
        // censored row makes it shown, and its censored box then reads false.
        case 1:
        	if (((Boolean)value).booleanValue())
        		s.setSmsState(SmsBean.STATE_TOSHOW);
        	else
        		s.setSmsState(SmsBean.STATE_TOBEVALIDATED);
        	break;
        case 2:
        	if (((Boolean)value).booleanValue())
        		s.setSmsState(SmsBean.STATE_CENSORED);
        	else
        		s.setSmsState(SmsBean.STATE_TOBEVALIDATED);
        	break;
        case 3:
        	s.setSmsOutbox((String)value);
        	break;
    	}
		try {
			// The bean has already changed in memory, so a failed write is only logged and the
			// table keeps showing the new state.
			SmsFactory.writeSms(s);
		} catch (Exception ex) {
			log.log(Level.SEVERE, "failure", ex);
		}
    }

    
    void updateList() throws Exception {
    	String q = "select * from smswall where sms_state in (";
    	// With the flag true, the query is the prefix plus STATE_TOBEVALIDATED plus ") order by
    	// sms_key". A row edited into another state stays visible until the next reload.
    	if (onlyToBeValidated)
    		q += "" + SmsBean.STATE_TOBEVALIDATED;
    	else
    		q += "" + SmsBean.STATE_CENSORED + "," + SmsBean.STATE_TOSHOW + "," + SmsBean.STATE_TOBEVALIDATED;
    	smsList = SmsFactory.selectSms(q + ") order by sms_key");
    	fireTableDataChanged();
    }

	/**
	 * Ignores the type, receiver and content and always schedules a full reload. invokeLater keeps
	 * the list swap and fireTableDataChanged on the event thread, whatever thread delivers the
	 * message.
	 */
	public void manageMessage(byte msgType, String msgReceiver, String msgContent) {
		log.fine("SmswallListModel.manageMessage");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					updateList();
				} catch (Exception ex) {
					log.log(Level.SEVERE, "failure", ex);
				}
			}
		});
	}
}
