/*
 * Table model over all customers loaded from CustomerFactory, with a name column, a delete check
 * box and one blank row at the end for adding a customer. Edits change the beans in memory, and a
 * separate list marks the beans to delete. Nothing is written until saveList runs.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.CustomerBean;
import obtenia.dao.CustomerFactory;
import obtenia.util.I18n;

/**
 * GUI : clienti
 * 
 */
public final class CustomerListModel extends AbstractTableModel {
	private static Logger log = Logger.getLogger(CustomerListModel.class
			.getName());

	Class[] columnClasses;
	String[] columnNames = new String[2];
	int[] preferredWidth = new int[2];
	ArrayList customerList;
	/**
	 * Customers ticked for deletion; they stay in customerList until saveList runs.
	 */
	ArrayList customerDels;

	/**
	 * costruttore
	 * 
	 */
	public CustomerListModel() throws Exception {
		columnClasses = new Class[2];
		columnNames[0] = I18n.s("Nome cliente");
		columnClasses[0] = String.class;
		preferredWidth[0] = 250;
		columnNames[1] = I18n.s("Canc.");
		columnClasses[1] = Boolean.class;
		preferredWidth[1] = 50;

		customerList = CustomerFactory.selectAll();
		customerDels = new ArrayList();
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	public int getColumnWidth(int columnIndex) {
		return preferredWidth[columnIndex];
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public Class getColumnClass(int index) {
		return columnClasses[index];
	}

	public int getRowCount() {
		// The extra row is the blank entry row, e.g. 3 customers give 4 rows.
		return customerList.size() + 1;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex >= customerList.size()) {
			return null;
		}
		CustomerBean customerData = (CustomerBean) customerList
				.get(rowIndex);

		switch (columnIndex) {
		case 0:
			return customerData.getCustomerDesc();
		case 1:
			return customerDels.contains(customerData) ? Boolean.TRUE : Boolean.FALSE;
		}
		return null;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		CustomerBean customerData;
		// Editing the blank row appends a new bean, so with 3 customers an edit on row 3 creates a
		// fourth customer and a new blank row appears after it.
		if (rowIndex >= customerList.size()) {
			customerData = new CustomerBean();
			customerList.add(customerData);
			fireTableRowsInserted(customerList.size(), customerList.size());
		} else {
			customerData = (CustomerBean) customerList.get(rowIndex);
		}
		switch (columnIndex) {
		case 0:
			customerData.setCustomerDesc((String) value);
			break;
		case 1:
			if ((Boolean) value) {
				// Marks the customer for deletion only when the confirm dialog returns 0, its Yes
				// option; No or Cancel leave it unmarked.
				if (JOptionPane.showConfirmDialog(null, I18n.s("Elimino, sei sicuro?")) == 0) {
					if (!customerDels.contains(customerData)) {
						customerDels.add(customerData);
					}
				}
			} else {
				if (customerDels.contains(customerData)) {
					customerDels.remove(customerData);
				}
			}
			break;
		}
	}

	/**
	 * esegue salvataggio
	 * 
	 * 
	 */
	public void saveList() throws Exception {
		CustomerBean customerData;
		for (int c = 0; c < customerList.size(); c++) {
			customerData = (CustomerBean) customerList.get(c);
			if (customerDels.contains(customerData)) {
				// A bean with no key has not been stored yet, so deleting it needs no factory
				// call.
				if (customerData.getCustomerKey() != null) {
					CustomerFactory.removeCustomer(customerData);
				}
			} else {
				CustomerFactory.writeCustomer(customerData);
			}
		}
	}

}
