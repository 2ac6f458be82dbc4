package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;

/**
 * List of the areas (reparti), in AreaCache order: area_weight, then area_key. Each row shows the
 * area description. The rows are a snapshot taken at construction and again at each refresh, so
 * indices stay stable while a list is on screen even if the cache reloads meanwhile.
 */
@SuppressWarnings("serial")
public final class AreaListModel extends AbstractListModel<String> {
    private static Logger log = Logger.getLogger(AreaListModel.class.getName());

    /** areas shown, row i is items.get(i); each refresh replaces the list rather than editing it */
    ArrayList<AreaBean> items = new ArrayList<AreaBean>();

    /**
     * Reads the areas at once. A failure to read is only logged and leaves the list empty, since
     * callers build this inside constructors that cannot throw.
     */
    public AreaListModel() {
        try {
            this.items = readAreas();
        } catch (Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
        }
    }

    private static ArrayList<AreaBean> readAreas() throws Exception {
        AreaCache cache = AreaCache.singleton();
        ArrayList<AreaBean> list = new ArrayList<AreaBean>();
        Integer[] keys = cache.areaKeys();
        if (keys != null) {
            for (Integer key : keys) {
                AreaBean ab = cache.areaData(key);
                if (ab != null) list.add(ab);
            }
        }
        return list;
    }

    /**
     * Re-reads the areas from AreaCache, which reloads itself on area table change messages. If
     * the read fails the old list stays and the exception goes to the caller.
     */
    public void refresh() throws Exception {
        ArrayList<AreaBean> list = readAreas();
        int oldSize = this.items.size();
        this.items = list;
        // The new list can differ in length and order, so the whole range is reported.
        if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1);
        if (list.size() > 0) fireIntervalAdded(this, 0, list.size() - 1);
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public String getElementAt(int index) {
        return items.get(index).getAreaDesc();
    }

    /** area key of row index, or null when index is out of range */
    public Integer getAreaKeyFromIndex(int index) {
        if (index < 0 || index >= items.size()) return null;
        return items.get(index).getAreaKey();
    }

    /** row of the area with the given key, or -1 for a null or unknown key */
    public int getIndexFromAreaKey(Integer areaKey) {
        if (areaKey == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (areaKey.equals(items.get(i).getAreaKey())) return i;
        }
        return -1;
    }
}
