/*
 * Encodes tickets and the daily closing as one compact command string and sends it as raw ASCII
 * bytes to the printer interface for the given printer properties. The fiscal receipt is a run of
 * item, discount and tender tokens. The simple receipt is a sequence of quoted text lines between
 * "j" and "J", each line followed by "@".
 */
package obtenia.fisc;

import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.PrinterBean;
import obtenia.dao.TicketBean;
import obtenia.printer.PrinterManager;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

public final class FiscXonxoff implements FiscBaseWriter
{
  private static Logger log = Logger.getLogger(FiscXonxoff.class.getName());

  private static final int FISC_DESC_LEN = 20;
  private static final boolean FISC_IS_DEV = false;

  /**
   * Double quotes become "-" because every description is sent wrapped in double quotes, and a
   * stray quote would end it early.
   */
  private static final String[][] ESC_REPLACEMENT = new String[][] { 
    { "\u20AC", "e" }, 
    { "\u00E0", "a" }, 
    { "\u00E8", "e" }, 

    { "\u00EC", "i" }, 

    { "\u00F2", "o" }, 
    { "\u00F9", "u" }, 

    { "\"", "-" }, 
    { "\n", " " }
  };

  @Override
  public boolean print_scontrino_fiscale(PrinterBean prprops, StringBuffer result, int id_ticket_type, TicketBean ticket, ArrayList<FiscDeviceFactory.FiscItem> listItems, int subtot, int sconto, int pagato)
    throws Exception
  {
    StringBuffer out = new StringBuffer();

    for (FiscDeviceFactory.FiscItem fi : listItems) {
      // The item token is "descr" then qt*unicent, followed by the department number before R. For
      // example, qt 2, unicent 350 and rep 1 give "descr"2*350H1R.
      out.append(String.format("\"%s\"%d*%dH%dR", new Object[] { quote_scon_descr(fi.fisc_desc), Integer.valueOf(fi.fisc_qt), Integer.valueOf(fi.fisc_unicent), Integer.valueOf(fi.fisc_rep) }));
    }

    if ((sconto > 0) && (subtot > 0)) {
      // Unlike the file-based writer, the discount is sent as the absolute amount in cents,
      // followed by H4M.
      out.append(String.format("%dH4M", new Object[] { Integer.valueOf(sconto) }));
    }
    // Type 22 closes with 3T and type 25 with 4T. Every other type closes with 1T.
    if (id_ticket_type == 22)
      out.append("3T");
    else if (id_ticket_type == 25)
      out.append("4T");
    else {
      out.append("1T");
    }
    return print_xonxoff(prprops, result, out.toString());
  }

  @Override
  public boolean print_chiusura_giornaliera(PrinterBean prprops, StringBuffer result)
    throws Exception
  {
    log.info("print_chiusura_giornaliera");

    StringBuffer out = new StringBuffer();
    out.append("1F");

    return print_xonxoff(prprops, result, out.toString());
  }

  @Override
  public boolean print_scontrino_semplice(PrinterBean prprops, StringBuffer result, int id_ticket_type, TicketBean ticket, ArrayList<FiscDeviceFactory.FiscItem> listItems, int subtot, int sconto, int pagato)
    throws Exception
  {
    String currency = Helper.singleton().obteniaCfg.getRegProperty("party.currency");

    StringBuffer out = new StringBuffer();
    out.append("j");

    for (FiscDeviceFactory.FiscItem fi : listItems)
    {
      out.append(String.format("\"%s\"@", new Object[] { quote_scon_descr(fi.fisc_desc) }));
      // The price is split into whole units and two-digit cents, so 1250 prints as "12,50".
      out.append(String.format("\"    %d x %d,%02d\"@", new Object[] { Integer.valueOf(fi.fisc_qt), Integer.valueOf(fi.fisc_unicent / 100), Integer.valueOf(fi.fisc_unicent % 100) }));
    }

    out.append("\" \"@");
    if (subtot > 0) {
      out.append(String.format("\"   Subtot.   %6s %s;\"@", new Object[] { ec_to_str(subtot), currency }));
    }
    if (sconto > 0) {
      out.append(String.format("\"   Sconto    %6s %s;\"@", new Object[] { ec_to_str(sconto), currency }));
    }

    if (pagato > 0) {
      out.append("\";\"@");
      out.append(String.format("\"   Contanti  %6s %s;\"@", new Object[] { ec_to_str(pagato), currency }));

      int resto = subtot - sconto - pagato;
      if (resto < 0) {
        out.append(String.format("\"   Resto     %6s %s;\"@", new Object[] { ec_to_str(-resto), currency }));
      }
    }

    out.append("J");

    return print_xonxoff(prprops, result, out.toString());
  }

  private String ec_to_str(int ec) {
    return CentInteger.toString(ec, false).replace(",", ".");
  }

  /**
   * Applies the same ASCII cleanup and 18-character-plus-dot truncation as the file-based writer
   * but does not trim.
   */
  private String quote_scon_descr(String descr) {
    for (String[] rep : ESC_REPLACEMENT) {
      descr = descr.replace(rep[0], rep[1]);
    }
    descr = descr.replaceAll("[^\\x20-\\x7F]", " ");
    if (descr.length() > 20) {
      descr = descr.substring(0, 18) + ".";
    }
    return descr;
  }

  /**
   * Encoding as US-ASCII relies on the descriptions having already been reduced to ASCII. The
   * result buffer is not touched, and true is returned once printRawBytes completes without
   * throwing.
   */
  private boolean print_xonxoff(PrinterBean prprops, StringBuffer result, String cmd_bytes) throws Exception
  {
    byte[] dbts = cmd_bytes.getBytes("US-ASCII");
    log.fine("xon/xoff=" + new String(dbts));
    PrinterManager.instance_PrinterInterface(prprops).printRawBytes(dbts);
    return true;
  }
}
