/*
 * Renders a table cell as right-aligned text produced by CentInteger.toString with its second
 * argument true, casting each value to Integer.
 */
package obtenia.gui;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import obtenia.util.CentInteger;

public final class CentIntegerTableCellRenderer extends DefaultTableCellRenderer {


    public CentIntegerTableCellRenderer() {
        super();
        setHorizontalAlignment( SwingConstants.RIGHT );
    }

    public void setValue(Object value) {
        setText( CentInteger.toString( (Integer)value, true ) );
    }
    
    
}
