/*
 * Keeps integer keys in insertion order, read from comma-separated text by the constructor and
 * written back by getCsv(), so "11,13" comes back unchanged.
 */
package obtenia.util;

import java.util.ArrayList;

/**
 * Elenco di chiavi intere scritto come testo separato da virgole, es. "11,13".
 */
public final class CommaField {

	private final ArrayList<Integer> list = new ArrayList<Integer>();

	public CommaField() {
	}

	public CommaField(String csv) {
		if (csv == null)
			return;
		// Blank tokens are skipped, so "11,,13" gives two keys; a non-numeric token makes
		// Integer.valueOf throw.
		for (String tok : csv.split(",")) {
			if (!tok.trim().equals(""))
				list.add(Integer.valueOf(tok.trim()));
		}
	}

	/** unique=true non aggiunge una chiave gia' presente */
	public void add(Integer key, boolean unique) {
		if (!unique || !list.contains(key))
			list.add(key);
	}

	public void remove(Integer key) {
		// An Integer argument selects remove(Object), which drops only the first equal key, not
		// the one at that index.
		list.remove(key);
	}

	public boolean contains(Integer key) {
		return list.contains(key);
	}

	public Integer[] getIntegerList() {
		return list.toArray(new Integer[list.size()]);
	}

	public String getCsv() {
		StringBuilder sb = new StringBuilder();
		for (Integer k : list) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(k);
		}
		return sb.toString();
	}
}
