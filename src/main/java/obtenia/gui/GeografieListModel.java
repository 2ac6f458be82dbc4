/*
 * Serves the geografie beans from GeografieFactory as a table with one extra blank row at the end
 * for adding entries. The Canc. checkbox column marks rows for deletion in geografie_dels, while
 * the rows stay in geografie_list. Nothing is written until saveList passes both lists to
 * GeografieFactory.write_geografie_list.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.GeografieBean;
import obtenia.dao.GeografieFactory;
import obtenia.util.I18n;

public final class GeografieListModel extends AbstractTableModel {
  private static Logger log = Logger.getLogger(GeografieListModel.class.getName());

  /**
   * The three arrays are indexed by column and must all hold five entries, the number reported by
   * getColumnCount.
   */
  Class columnClasses[];

  String columnNames[] = new String[5];

  int preferredWidth[] = new int[5];

  ArrayList<GeografieBean> geografie_list;

  ArrayList<GeografieBean> geografie_dels;

  {

    // Instance initializer: it runs before the constructor body, so the column data is set before
    // any table queries the model.
    columnClasses = new Class[5];

    columnNames[0] = I18n.s("Pos.");
    columnClasses[0] = java.lang.String.class;
    preferredWidth[0] = 50;

    columnNames[1] = I18n.s("Zona provenienza");
    columnClasses[1] = java.lang.String.class;
    preferredWidth[1] = 200;

    columnNames[2] = I18n.s("Regione");
    columnClasses[2] = java.lang.String.class;
    preferredWidth[2] = 200;

    columnNames[3] = I18n.s("Stato");
    columnClasses[3] = java.lang.String.class;
    preferredWidth[3] = 200;

    columnNames[4] = I18n.s("Canc.");
    columnClasses[4] = java.lang.Boolean.class;
    preferredWidth[4] = 50;
  }

  public GeografieListModel() throws Exception {
    super();
    geografie_list = GeografieFactory.get_geografie_list();
    geografie_dels = new ArrayList<GeografieBean>();
  }

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }

  public int getColumnWidth(int column) {
    return preferredWidth[column];
  }

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }

  @Override
  public Class getColumnClass(int column) {
    return columnClasses[column];
  }

  @Override
  public int getRowCount() {
    // One more than the list size, to hold the blank entry row.
    return geografie_list.size() + 1;
  }

  @Override
  public Object getValueAt(int row, int column) {
    // The blank row shows null in every column.
    if (row >= geografie_list.size()) {
      return null;
    }
    GeografieBean item = geografie_list.get(row);
    switch (column) {
    case 0:
      return item.getGeo_pos();
    case 1:
      return item.getGeo_zona1();
    case 2:
      return item.getGeo_zona2();
    case 3:
      return item.getGeo_zona3();
    case 4:
      // Canc. is checked when the bean is in geografie_dels, as found by contains.
      return geografie_dels.contains(item) ? Boolean.TRUE : Boolean.FALSE;
    default:
      return null;
    }
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return true;
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    GeografieBean item;
    // Typing into the blank row appends a new bean, so the edited row becomes a real entry and a
    // new blank row appears below it.
    if (row >= geografie_list.size()) {
      item = new GeografieBean();
      geografie_list.add(item);
      fireTableRowsInserted(geografie_list.size(), geografie_list.size());
    } else {
      item = geografie_list.get(row);
    }
    switch (column) {
    case 0:
      try {
        // Pos. is a String column, so the edited text is parsed, for example "3" sets position 3.
        item.setGeo_pos(Integer.parseInt((String) value));
      } catch (NumberFormatException ex) {
        // A non-numeric or empty value leaves the position as it was.
      }
      break;
    case 1:
      item.setGeo_zona1((String) value);
      break;
    case 2:
      item.setGeo_zona2((String) value);
      break;
    case 3:
      item.setGeo_zona3((String) value);
      break;
    case 4:
      // Checking the box asks for confirmation and marks the bean only on OK; unchecking removes
      // the mark without asking.
      if ((Boolean) value) {
        int option01 = JOptionPane.showConfirmDialog(null, I18n
            .s("Sei sicuro di eliminare questo elemento?"));
        if (option01 == JOptionPane.OK_OPTION) {
          if (!geografie_dels.contains(item))
            geografie_dels.add(item);
        }
      } else {
        if (geografie_dels.contains(item))
          geografie_dels.remove(item);
      }
      break;
    }
  }

  public void saveList() throws Exception {
    GeografieFactory.write_geografie_list(geografie_list, geografie_dels);
  }
}
