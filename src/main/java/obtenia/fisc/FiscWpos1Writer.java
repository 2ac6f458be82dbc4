/*
 * Turns a ticket or a daily closing into a text script of semicolon-terminated commands and hands
 * it to an external driver through files in a working directory. Each public method builds the
 * whole script in a buffer, then calls write_wpos1_file. That method writes the data and start
 * files, then polls for the driver's output or error file. The text of whichever file appears is
 * appended to the caller's result buffer, and the return value tells which of the two it was.
 */
package obtenia.fisc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.PrinterBean;
import obtenia.dao.TicketBean;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

public final class FiscWpos1Writer implements FiscBaseWriter
{
  private static Logger log = Logger.getLogger(FiscWpos1Writer.class.getName());

  /**
   * Every command ends with ";" plus this platform line separator, so the script's line endings
   * follow the host system.
   */
  private static final String NEWLINE = System.getProperty("line.separator");

  private static final int FISC_DESC_LEN = 20;

  /**
   * Applied in order before the ASCII filter. Semicolons and commas are swapped out because the
   * command formats use ";" to end a command and "," to separate fields, and a description is
   * embedded inside those commands.
   */
  private static final String[][] ESC_REPLACEMENT = new String[][] { 
    { "\u20AC", "e" }, 
    { "\u00E0", "a" }, 
    { "\u00E8", "e" }, 

    { "\u00EC", "i" }, 

    { "\u00F2", "o" }, 
    { "\u00F9", "u" }, 

    { ";", ":" }, 
    { ",", "." }, 

    { "(", "-" }, 
    { ")", "-" }, 
    { "\n", " " }
  };

  @Override
  public boolean print_scontrino_fiscale(PrinterBean prprops, StringBuffer result, int id_ticket_type, TicketBean ticket, ArrayList<FiscDeviceFactory.FiscItem> listItems, int subtot, int sconto, int pagato)
    throws Exception
  {
    StringBuffer out = new StringBuffer();

    out.append("REGK;" + NEWLINE);

    for (FiscDeviceFactory.FiscItem fi : listItems) {
      // Each item becomes one PLUD line carrying its department (N), unit price in cents (P),
      // quantity (Q) and escaped description after ":".
      out.append(String.format("PLUD,C1,N%d,P%d,Q%d,:%s;" + NEWLINE, new Object[] { Integer.valueOf(fi.fisc_rep), Integer.valueOf(fi.fisc_unicent), Integer.valueOf(fi.fisc_qt), escape_fisc_str(fi.fisc_desc) }));
    }

    // The subtotal check also avoids dividing by zero. The ratio is scaled by 10000 and rounded,
    // so sconto 150 on subtot 1000 gives 0.15 * 10000 + 0.5 = 1500.5, which truncates to 1500
    // before going through the cent formatter.
    if ((sconto > 0) && (subtot > 0))
    {
      // discount sent as a percentage of the subtotal
      out.append(String.format("DOST,%%%s;" + NEWLINE, new Object[] { ec_to_str((int)(((double) sconto / subtot) * 10000.0D + 0.5D)) }));
    }

    // Type 22 closes with CARD and type 25 with TEND using the configured tender number. Any other
    // type closes with CASH. CARD and CASH include V only when pagato is positive.
    if (id_ticket_type == 22) {
      if (pagato > 0)
        out.append(String.format("CARD,V%d;" + NEWLINE, new Object[] { Integer.valueOf(pagato) }));
      else
        out.append("CARD;" + NEWLINE);
    }
    else if (id_ticket_type == 25) {
      out.append(String.format("TEND,N%d;" + NEWLINE, new Object[] { prprops.getPrn_wpos1_cnp_tend() }));
    }
    else if (pagato > 0)
      out.append(String.format("CASH,V%d;" + NEWLINE, new Object[] { Integer.valueOf(pagato) }));
    else {
      out.append("CASH;" + NEWLINE);
    }

    return write_wpos1_file(prprops, result, out.toString());
  }

  @Override
  public boolean print_chiusura_giornaliera(PrinterBean prprops, StringBuffer result)
    throws Exception
  {
    log.info("print_chiusura_giornaliera");

    StringBuffer out = new StringBuffer();
    out.append("ZKEY;" + NEWLINE);
    out.append("FUNC,N1;" + NEWLINE);
    out.append("REGK;" + NEWLINE);

    return write_wpos1_file(prprops, result, out.toString());
  }

  @Override
  public boolean print_scontrino_semplice(PrinterBean prprops, StringBuffer result, int id_ticket_type, TicketBean ticket, ArrayList<FiscDeviceFactory.FiscItem> listItems, int subtot, int sconto, int pagato)
    throws Exception
  {
    String currency = Helper.singleton().obteniaCfg.getRegProperty("party.currency");

    StringBuffer out = new StringBuffer();
    out.append("REGK;" + NEWLINE);
    out.append("OPNF;" + NEWLINE);

    for (FiscDeviceFactory.FiscItem fi : listItems) {
      out.append(String.format("PRNT,:%02d %s x %s;" + NEWLINE, new Object[] { Integer.valueOf(fi.fisc_qt), escape_fisc_str(fi.fisc_desc), ec_to_str(fi.fisc_unicent) }));
    }

    out.append("PRNT,:;" + NEWLINE);
    if (subtot > 0) {
      out.append(String.format("PRNT,:   Subtot.   %6s %s;" + NEWLINE, new Object[] { ec_to_str(subtot), currency }));
    }
    if (sconto > 0) {
      out.append(String.format("PRNT,:   Sconto    %6s %s;" + NEWLINE, new Object[] { ec_to_str(sconto), currency }));
    }

    if (pagato > 0) {
      out.append("PRNT,:;" + NEWLINE);
      out.append(String.format("PRNT,:   Contanti  %6s %s;" + NEWLINE, new Object[] { ec_to_str(pagato), currency }));

      // A negative remainder means the customer overpaid, so the change is printed as a positive
      // amount. For example, subtot 1000, sconto 100 and pagato 2000 give resto -1100, printed as
      // 1100.
      int resto = subtot - sconto - pagato;
      if (resto < 0) {
        out.append(String.format("PRNT,:   Resto     %6s %s;" + NEWLINE, new Object[] { ec_to_str(-resto), currency }));
      }
    }

    out.append("CLNF;" + NEWLINE);

    return write_wpos1_file(prprops, result, out.toString());
  }

  private String ec_to_str(int ec) {
    return CentInteger.toString(ec, false).replace(",", ".");
  }
  /**
   * Null becomes an empty string. After the replacements, any character outside 0x20 to 0x7F
   * becomes a space. Text longer than 20 characters is cut to its first 18 plus ".", so a
   * 25-character description comes out as 19 characters before trimming.
   */
  private String escape_fisc_str(String value) {
    if (value == null) return "";
    for (String[] rep : ESC_REPLACEMENT) {
      value = value.replace(rep[0], rep[1]);
    }
    value = value.replaceAll("[^\\x20-\\x7F]", " ");
    if (value.length() > 20)
      value = value.substring(0, 18) + ".";
    return value.trim();
  }

  // writes the data file, then the start file, and polls once per second for the driver's output or error file
  private boolean write_wpos1_file(PrinterBean prprops, StringBuffer result, String datas) throws Exception
  {
    // All four file names share the com_id suffix formatted to three digits, so com_id 7 gives
    // SR_START.007, SR_DATI.007, SR_OUT.007 and SR_ERR.007.
    String work_dir = prprops.getPrn_wpos1_workdir();
    String password = prprops.getPrn_wpos1_password();
    int retry_secs = prprops.getPrn_wpos1_retry_secs();
    int com_id = prprops.getPrn_wpos1_com_id();

    File fstart = new File(work_dir, String.format("SR_START.%03d", new Object[] { Integer.valueOf(com_id) }));
    File fdat = new File(work_dir, String.format("SR_DATI.%03d", new Object[] { Integer.valueOf(com_id) }));
    File fok = new File(work_dir, String.format("SR_OUT.%03d", new Object[] { Integer.valueOf(com_id) }));
    File ferr = new File(work_dir, String.format("SR_ERR.%03d", new Object[] { Integer.valueOf(com_id) }));

    // Old data, output and error files are removed first, so the poll below cannot pick up a reply
    // left from an earlier job.
    fdat.delete();
    fok.delete();
    ferr.delete();

    if (fdat != null) {
      log.info("write " + fdat);
      BufferedWriter fok_w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fdat), "CP1252"));

      fok_w.write(datas);
      fok_w.close();
    }
    // The start file holds only the password line. It is created after the data file has been
    // written and closed.
    if (fstart != null) {
      log.info("write " + fstart);
      BufferedWriter fstart_w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fstart), "CP1252"));

      fstart_w.write(password + NEWLINE);
      fstart_w.close();
    }

    // The loop waits about one second per pass, up to retry_secs passes. If retry_secs is zero or
    // negative, it reports a timeout at once. The output file is checked before the error file, so
    // if both exist the call counts as a success.
    for (int c = 0; c < retry_secs; c++) {
      if (fok.exists()) {
        log.fine("read " + fok);
        result.append(read_wpos1_file(fok));
        return true;
      }if (ferr.exists()) {
        log.fine("read " + ferr);
        result.append(read_wpos1_file(ferr));
        return false;
      }
      log.info("wait output files " + work_dir + " [" + (1 + c) + "/" + retry_secs + "]");

      Thread.sleep(1000L);
    }

    result.append("ERR: riavviare il driver di cassa wpos1 oppure controllare il file " + ferr);
    log.severe("timeout " + result);

    return false;
  }

  /**
   * Reads the file as CP1252 and joins its lines with single spaces. The result is trimmed, so a
   * multi-line driver reply fits on one line.
   */
  private String read_wpos1_file(File f) throws Exception
  {
    StringBuffer ret = new StringBuffer();
    BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), "CP1252"));
    String line = null;
    while ((line = rd.readLine()) != null) {
      ret.append(line);
      ret.append(" ");
    }
    rd.close();
    return ret.toString().trim();
  }
}
