package org.zallalix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout that wraps: its preferred size follows the container's width, so components that do
 * not fit go on further rows instead of disappearing past the right edge. A component from
 * getNewLineButton forces the next component onto a new row.
 */
public final class WrapLayout extends FlowLayout {

    public WrapLayout() {
        super();
    }

    public WrapLayout(int align) {
        super(align);
    }

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    /**
     * New-line marker: zero size, paints nothing and never takes the focus. Each call gives a new
     * instance, since a component can sit in one container only.
     */
    public static JComponent getNewLineButton() {
        return new NewLine();
    }

    private static final class NewLine extends JComponent {
        NewLine() {
            super();
            this.setName("wraplayout-newline");
            this.setFocusable(false);
            this.setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(0, 0);
        }

        @Override
        public Dimension getMinimumSize() {
            return this.getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize() {
            return this.getPreferredSize();
        }
    }

    /** una riga: i componenti nell'ordine del contenitore, con larghezza (gap compresi) e altezza */
    private static final class Row {
        final ArrayList<Component> comps = new ArrayList<Component>();
        final ArrayList<Dimension> dims = new ArrayList<Dimension>();
        int width = 0;
        int height = 0;
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return this.layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        return this.layoutSize(target, false);
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            // Before the first layout the target is 0 wide, so the nearest sized ancestor gives the
            // width to wrap at. With no sized ancestor at all everything goes on one row.
            int targetWidth = 0;
            Container c = target;
            while (c != null) {
                targetWidth = c.getWidth();
                if (targetWidth > 0) break;
                c = c.getParent();
            }
            if (targetWidth <= 0) targetWidth = Integer.MAX_VALUE;

            Insets insets = target.getInsets();
            int hgap = this.getHgap();
            int vgap = this.getVgap();
            int horiz = insets.left + insets.right + (hgap * 2);
            int maxWidth = (targetWidth == Integer.MAX_VALUE) ? Integer.MAX_VALUE : targetWidth - horiz;

            ArrayList<Row> rows = this.buildRows(target, maxWidth, preferred);

            int width = 0;
            int height = 0;
            for (Row r : rows) {
                width = Math.max(width, r.width);
                if (height > 0) height += vgap;
                height += r.height;
            }
            Dimension dim = new Dimension(width + horiz, height + insets.top + insets.bottom + (vgap * 2));

            // Inside a scroll pane the viewport never makes the view narrower than its preferred
            // width; staying one gap under the current width lets the panel shrink, and rewrap,
            // when the viewport gets narrower.
            if (SwingUtilities.getAncestorOfClass(JScrollPane.class, target) != null && target.isValid()) {
                dim.width -= (hgap + 1);
            }
            if (dim.width < 0) dim.width = 0;
            return dim;
        }
    }

    /**
     * Splits the visible components into rows no wider than maxWidth. A component wider than
     * maxWidth gets a row of its own. A new-line marker closes the current row, and is kept at its
     * end with zero size; one falling on an empty row is dropped, so no blank rows appear.
     */
    private ArrayList<Row> buildRows(Container target, int maxWidth, boolean preferred) {
        int hgap = this.getHgap();
        ArrayList<Row> rows = new ArrayList<Row>();
        Row row = new Row();
        int n = target.getComponentCount();
        for (int i = 0; i < n; i++) {
            Component m = target.getComponent(i);
            if (!m.isVisible()) continue;

            if (m instanceof NewLine) {
                if (!row.comps.isEmpty()) {
                    row.comps.add(m);
                    row.dims.add(new Dimension(0, 0));
                    rows.add(row);
                    row = new Row();
                }
                continue;
            }

            Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
            int needed = row.comps.isEmpty() ? d.width : row.width + hgap + d.width;
            // long arithmetic: maxWidth can be Integer.MAX_VALUE
            if (!row.comps.isEmpty() && (long) needed > (long) maxWidth) {
                rows.add(row);
                row = new Row();
                needed = d.width;
            }
            row.comps.add(m);
            row.dims.add(d);
            row.width = needed;
            row.height = Math.max(row.height, d.height);
        }
        if (!row.comps.isEmpty()) rows.add(row);
        return rows;
    }

    @Override
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int hgap = this.getHgap();
            int vgap = this.getVgap();
            int maxWidth = target.getWidth() - (insets.left + insets.right + (hgap * 2));
            boolean ltr = target.getComponentOrientation().isLeftToRight();

            int align = this.getAlignment();
            if (align == LEADING) align = ltr ? LEFT : RIGHT;
            if (align == TRAILING) align = ltr ? RIGHT : LEFT;

            int y = insets.top + vgap;
            for (Row r : this.buildRows(target, maxWidth, true)) {
                int x = insets.left + hgap;
                if (align == CENTER) x += (maxWidth - r.width) / 2;
                else if (align == RIGHT) x += maxWidth - r.width;

                // Right to left keeps the row where the alignment puts it but fills it from the
                // right, as FlowLayout does.
                int cnt = r.comps.size();
                for (int k = 0; k < cnt; k++) {
                    int idx = ltr ? k : (cnt - 1 - k);
                    Component m = r.comps.get(idx);
                    Dimension d = r.dims.get(idx);
                    // centrato verticalmente nella riga
                    m.setBounds(x, y + (r.height - d.height) / 2, d.width, d.height);
                    if (!(m instanceof NewLine)) x += d.width + hgap;
                }
                y += r.height + vgap;
            }
        }
    }
}
