package obtenia.util;

/**
 * Importi in centesimi: 1250 si scrive "12,50"; come classe di colonna marca le celle in
 * centesimi.
 */
public final class CentInteger {

	/** "12,50", "12.5", "12", "-3,2" e "1.234,50" diventano 1250, 1250, 1200, -320 e 123450 */
	public static int parseInt(String txt) throws NumberFormatException {
		String t = txt.trim();
		// con la virgola i punti separano le migliaia, come li scrive toString(cents, true)
		t = (t.indexOf(',') >= 0) ? t.replace(".", "").replace(',', '.') : t;
		if (t.equals(""))
			return 0;
		return new java.math.BigDecimal(t).movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).intValueExact();
	}

	public static String toString(Integer cents) {
		return toString(cents, false);
	}

	/** groupThousands=true separa le migliaia: 123450 -> "1.234,50" */
	public static String toString(Integer cents, boolean groupThousands) {
		if (cents == null)
			return "";
		long c = cents.longValue();
		String sign = (c < 0) ? "-" : "";
		c = Math.abs(c);
		String units = groupThousands ? String.format(java.util.Locale.ITALY, "%,d", c / 100) : Long.toString(c / 100);
		return String.format("%s%s,%02d", sign, units, c % 100);
	}
}
