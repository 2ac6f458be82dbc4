/*
 * Shows the rows of the TicketOne singleton as a five-column table: quantity, description, price,
 * and two checkbox columns. The model keeps no rows of its own and reads every cell live from
 * TicketOne. Ticking the "+" or "-" cell changes the row's quantity instead of storing a value,
 * and update makes the table redraw every row.
 */
package obtenia.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import obtenia.biz.TicketOne;
import obtenia.dao.TicketItemBean;
import obtenia.util.CentInteger;
import obtenia.util.I18n;

public final class TicketListModel extends AbstractTableModel {

	private static Logger log = Logger.getLogger(TicketListModel.class.getName());

	Class [] columnClasses;
	String [] columnNames=new String [5];
	int[] preferredWidth=new int [5];

	int colQt,colDesc,colPrice,colPlus,colMinus,colFiller;

	public TicketListModel() throws Exception {
		columnClasses=new Class [5];

		columnNames[0]=I18n.s("Qt");
		columnClasses[0]=Integer.class;
		preferredWidth[0]=30;
		colQt=0;

		columnNames[1]=I18n.s("Descrizione");
		columnClasses[1]=String.class;
		preferredWidth[1]=180;
		colDesc=1;

		columnNames[2]=I18n.s("Prezzo");
		columnClasses[2]=String.class;
		preferredWidth[2]=40;
		colPrice=2;

		columnNames[3]=I18n.s("+");
		columnClasses[3]=Boolean.class;
		preferredWidth[3]=20;
		colPlus=3;
		
		columnNames[4]=I18n.s("-");
		columnClasses[4]=Boolean.class;
		preferredWidth[4]=20;
		colMinus=4;

	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	public int getColumnWidth(int columnIndex) {
		return preferredWidth[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	public Class getColumnClass(int col) {
		return (columnClasses[col]);
	}

	@Override
	public int getRowCount() {
		// If TicketOne throws, the error is logged and the table shows no rows.
		try {
			return (TicketOne.singleton().size());
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
		}
		return(0);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The "+" and "-" cells always read false, so a tick never stays visible and each click
		// works as a one-shot button.
		if (columnIndex==colPlus ||
			columnIndex==colMinus) {
			return(Boolean.FALSE);
		}
			
		try {
			TicketItemBean item=TicketOne.singleton().ticketItem(rowIndex);

			if (columnIndex==colQt) {
				return(item.getItem_qt());
			}
			else if (columnIndex==colPrice) {
				return(CentInteger.toString(item.getsold_price(),false));
			}
			else {
				// The modifier is shown in braces after the article text, for example "Pizza
				// {extra cheese}".
				String modi=item.getModifierDesc();
				String artDes=item.getItemArtDesc();
				if (modi!=null && !modi.equals("")) {
					artDes=artDes+" {"+modi+"}";
				}
				
				return(artDes);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
		}
		return(null);
	}
	
	public boolean isCellEditable(int row, int col) {
		if (col==colPlus ||
			col==colMinus) {
			return(true);
		}
		else {
			return(false);
		}
	}

	/**
	 * The edited value is ignored: any edit to "+" raises the quantity and any edit to "-" lowers
	 * it.
	 */
	public void setValueAt(Object aValue, int row, int col) {
		log.fine("setValueAt="+aValue);
		try {
			if (col==colPlus) {
				TicketOne.singleton().incItem_qt(row);
			}
			else if (col==colMinus) {
				TicketOne.singleton().decItem_qt(row);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
		}
	}
	
	/**
	 * Fires a full data change, so the row count is read again after rows are added or removed.
	 */
	public void update() {
		this.fireTableDataChanged();
	}
}
