package obtenia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copre con asterischi le parole della lista nera (registry sms.cupido.words.black, una per
 * riga), senza badare alle maiuscole.
 */
public final class Censorer {

	public static String censore(String txt) throws Exception {
		if (txt == null)
			return null;
		String black = Helper.singleton().obteniaCfg.getRegProperty("sms.cupido.words.black", "");
		for (String word : black.split("\\s*\n\\s*")) {
			word = word.trim();
			if (word.equals(""))
				continue;
			Matcher m = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(txt);
			StringBuffer sb = new StringBuffer();
			while (m.find())
				m.appendReplacement(sb, "*".repeat(m.group().length()));
			m.appendTail(sb);
			txt = sb.toString();
		}
		return txt;
	}
}
