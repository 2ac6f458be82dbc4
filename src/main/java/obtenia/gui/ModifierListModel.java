/*
 * List model of the modifier articles available for the area of a chosen article, shown as short
 * description and price. modificatori_by_art_key rebuilds the key array from ArticleCache and
 * notifies listeners. getElementAt looks each row up in the cache when it is rendered, and
 * getArt_keyFromIndex maps a selected row back to its key.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.util.CentInteger;

public final class ModifierListModel extends AbstractListModel {
     private static Logger log = Logger.getLogger(ModifierListModel.class
	    .getName());

     /**
      * Never null; empty until the first load.
      */
     Integer[] filteredKeys;

     public ModifierListModel() {
	  filteredKeys = new Integer[0];
     }

     public int getSize() {
	  return filteredKeys.length;
     }

     public Object getElementAt(int index) {
	  try {
	       ArticleBean art = ArticleCache.singleton().articleData(
		    filteredKeys[index]);

	       // Rows read "description x price", with the price formatted by
	       // CentInteger.toString(..., true).
	       StringBuffer sb = new StringBuffer(art.getShort_Desc());
	       sb.append(" x "
		    + CentInteger.toString(art.getArt_sell_priceX(), true));

	       return sb.toString();
	  } catch (Exception ex) {
	       // A failed lookup is logged and that row renders as null, without stopping the list.
	       log.log(Level.SEVERE, "exception", ex);
	       return null;
	  }
     }

     public void modificatori_by_art_key(Integer ak) throws Exception {
	  log.fine("ModifierListModel.modificatori_by_art_key " + ak);

	  ArticleBean art = null;
	  if (ak != null) {
	       art = ArticleCache.singleton().articleData(ak);
	  }

	  // A null key or an unknown article clears the list, and fires an event only if the list was
	  // not already empty.
	  if (art == null) {
	       // rem all elements
	       if (filteredKeys.length > 0) {
		    filteredKeys = new Integer[0];
		    fireContentsChanged(this, 0, getSize());
	       }
	       return;
	  }

	  Integer area_key = art.getArtArea();

	  ArrayList art_list = new ArrayList();
	  ArticleBean modi = null;
	  for (Iterator i = java.util.Arrays.asList(ArticleCache.singleton().modifierKeys(area_key)).iterator(); i
	       .hasNext();) {
	       modi = ArticleCache.singleton().articleData((Integer) i.next());

	       // Keeps only available modifiers, in the order modifierKeys returns them.
	       if (modi.isAvaiable()) {
		    art_list.add(modi.getArt_key());
	       }
	  }

	  filteredKeys = new Integer[art_list.size()];
	  filteredKeys = (Integer[]) art_list.toArray(filteredKeys);

	  // Signals a change over the whole new range instead of separate add and remove events.
	  fireContentsChanged(this, 0, getSize());
     }

     public Integer getArt_keyFromIndex(int idx) {
	  return filteredKeys[idx];
     }

}
