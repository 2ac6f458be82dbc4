/*
 * Checks CentInteger's conversion between amount text and whole cents, both ways. Display text
 * uses a comma for decimals and optional dots for thousands, and the last test requires shown
 * amounts to parse back unchanged.
 */
package obtenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Importi in centesimi: quello che l'operatore scrive e quello che la cassa mostra. */
public class CentIntegerTest {

	@Test
	public void parseReadsCommaOrDotDecimalsSignAndBlank() {
		// Comma and dot both mark decimals. One digit after the mark means tenths, so 12.5 gives
		// 1250 and -3,2 gives -320.
		assertEquals(1250, CentInteger.parseInt("12,50"));
		assertEquals(1250, CentInteger.parseInt("12.5"));
		assertEquals(1200, CentInteger.parseInt(" 12 "));
		assertEquals(-320, CentInteger.parseInt("-3,2"));
		// Blank text parses to zero, while trailing words raise NumberFormatException.
		assertEquals(0, CentInteger.parseInt(""));
		try {
			CentInteger.parseInt("12 euro");
			fail("text is not an amount");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void toStringWritesTwoDecimalsSignAndOptionalThousands() {
		assertEquals("12,50", CentInteger.toString(1250));
		assertEquals("0,05", CentInteger.toString(5));
		assertEquals("-0,05", CentInteger.toString(-5));
		// Grouping appears only with the flag set. 99999 stays 999,99 because its integer part has
		// only three digits.
		assertEquals("1234,50", CentInteger.toString(123450));
		assertEquals("1.234,50", CentInteger.toString(123450, true));
		assertEquals("-1.234.567,89", CentInteger.toString(-123456789, true));
		assertEquals("999,99", CentInteger.toString(99999, true));
		// Null gives an empty string, not zero.
		assertEquals("", CentInteger.toString(null));
	}

	@Test
	public void amountsShownWithThousandsReadBack() {
		// la cassa rilegge i campi che ha scritto (TicketPanel2.evalRest, resto su riga di comando)
		for (int cents : new int[] { 100000, -123456789, 99999 })
			assertEquals(cents, CentInteger.parseInt(CentInteger.toString(cents, true)));
	}
}
