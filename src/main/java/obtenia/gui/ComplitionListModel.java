/*
 * Swing list model that shows the articles from the shared ArticleCache matching a search text.
 * articoli_by_filter rebuilds the list of matching article keys and notifies listeners when it
 * changes. getElementAt turns a row into display text, and getArt_keyFromIndex maps a selected row
 * back to its key.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;

/**
 * Inserimento con operazioni tipo ZOOM
 * 
 */
final public class ComplitionListModel extends AbstractListModel {
	private static Logger log = Logger.getLogger(ComplitionListModel.class
			.getName());

	/**
	 * Null means an empty list; it stays null when no article matches or when the filter is null.
	 */
	ArrayList<Integer> filteredKeys = null;
	private String prevFilter = null;

	/**
	 * costruttore
	 * 
	 */
	public ComplitionListModel() {
	}

	public int getSize() {
		return filteredKeys == null ? 0 : filteredKeys.size();
	}

	public Object getElementAt(int index) {
		try {
			ArticleBean art_data = ArticleCache.singleton()
					.articleData(
							filteredKeys
									.get(index));
			// Text is the short description, then the getAccKey value in braces if it is
			// non-empty, then the quantity in brackets if it is positive, e.g. "Caffe {C} [3]".
			StringBuffer sb = new StringBuffer(art_data.getShort_Desc());
			String acc = art_data.getAccKey();
			if (acc != null && !acc.equals("")) {
				sb.append(" {" + acc + "}");
			}

			int qt = art_data.getArt_real_qt();
			if (qt > 0) {
				sb.append(" [" + qt + "]");
			}
			return sb.toString();

		} catch (Exception ex) {
			log.log(Level.SEVERE, "exception", ex);
			return null;
		}
	}

	/**
	 * filtra sugli articoli che possono essere venduti
	 * 
	 * 
	 */
	public void articoli_by_filter(String filter) throws Exception {
		// Repeating the last filter, including null twice, returns without scanning the cache or
		// firing events.
		if (filter == prevFilter
				|| (filter != null && filter.equals(prevFilter))) {
			return;
		}
		prevFilter = filter;
		ArrayList<Integer> prevList = filteredKeys;
		filteredKeys = null;
		if (filter == null) {
			if (filteredKeys != prevList) {
				fireContentsChanged(this, 0, getSize());
			}
			return;
		}
		
		ArticleCache cache=ArticleCache.singleton();
		Integer keys[] = cache.articleKeys();

		boolean ok;
		ArticleBean art_data;
		// Upper-casing both sides makes the description match case-insensitive, so "caf" matches
		// "Caffe"; the key match compares digits, which upper-casing leaves unchanged.
		filter = filter.toUpperCase();

		for (int i = 0; i < keys.length; i++) {
			art_data = cache.articleData(keys[i]);
			ok = false;
			if (art_data.getShort_Desc().toUpperCase().indexOf(filter) >= 0) {
				ok = true;
			} else if (("" + art_data.getArt_key()).indexOf(filter) >= 0) {
				ok = true;
			}
			if (ok) {
				// Among matches, only available articles whose type code is not 30, 35 or 37 are
				// listed.
				if (art_data.isAvaiable()
						&& 30 != art_data.getArtType().intValue()
						&& 35 != art_data.getArtType().intValue()
						&& 37 != art_data.getArtType().intValue()) {

					if (filteredKeys == null) {
						filteredKeys = new ArrayList<Integer>();
					}
					filteredKeys.add(art_data
							.getArt_key());
				}
			}
		}

		// A rebuild always yields a new list or null, so listeners are notified unless the list
		// was empty before and after.
		if (filteredKeys != prevList) {
			fireContentsChanged(this, 0, getSize());
		}
	}

	public Integer getArt_keyFromIndex(int index) {
		return filteredKeys.get(index);
	}

}
