/*
 * Turns a scanned code into a ticket item lookup and timestamps its check-in and pickup in the
 * ticketitem table. It also generates the per-area sequence labels and the matching 13-digit EAN
 * codes. A label is an optional letter from BARCODE_ALFA_SAFE_PREFIX plus a number.
 * make_ean13_by_tk_sq packs ticket key, letter index and number into a barcode, and scoda_barcode
 * unpacks that barcode back into the same label. The ticket-type sequence and prefix are cached on
 * the instance, while all the other members are static.
 */
package obtenia.dao;

import java.sql.Connection;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obtenia.util.Helper;

import org.EAN.EAN13;

public final class ScodaFactory {
    
    private static Logger log = Logger.getLogger(ScodaFactory.class.getName());
    
    /**
     * prefisso codici a barre
     */
    public static int BAR_PREFIX = 2;
    
    /**
     * tabella di caratteri singoli da usare come prefisso di
     * sequenza numerica seriale e di codici a barre.
     * il prefisso deve sempre essere in maiuscolo.
     */
    public static String [] BARCODE_ALFA_SAFE_PREFIX =
            new String [] {"A","C","F","H","L","M","R","S","Z",};
    
    
    /*
     * sequenza e prefisso tenuti per le aree con sequenza per ticket.
     */
    Integer tic_seq;
    /**
     * scoda_next_sequence fills both fields lazily and never clears them, so every area of type 30
     * served by the same instance shares one prefix and one sequence number.
     */
    String tic_prefix;
    
    // --------------------------------------------------------------------
    // utility barcode
    // --------------------------------------------------------------------
    
    private static Pattern reg_bar = null; 
    /**
     * Both patterns are compiled on the first scoda_barcode call. reg_bar embeds the BAR_PREFIX
     * value current at that moment, so later changes to BAR_PREFIX do not affect it.
     */
    private static Pattern reg_progr = null; 
    
    /**
     * torna la stringa per lcd.
     * se barcode non riconosciuto torna "ERR: not match".
     * */
    public static String scoda_barcode(final String barcode, boolean only_checkin)
    throws Exception {
        
        log.info("scoda_barcode barcode="+barcode);
        
        String epc = null;
        Integer progr = null;
        if (reg_bar == null) {
            reg_bar = Pattern.compile( "^" + BAR_PREFIX + "(\\d{6})(\\d)(\\d{4}).*");
        }
        if (reg_progr == null) {
            reg_progr = Pattern.compile( "^(\\D?\\d{1,4})");
        }
        Matcher m = reg_bar.matcher(barcode);
        if (m.matches()) {
            // Example: "200012330045" plus a check digit gives group 1 "000123", group 2 "3" and
            // group 3 "0045". epc becomes "45"; parsing drops the leading zeros.
            progr = Integer.parseInt(m.group(1));
            epc = "" + Integer.parseInt(m.group(3));
            int sp_x = Integer.parseInt(m.group(2));
            // Digit 0 means no letter. Digits 1 to 9 index the nine-letter table from one, so 3
            // selects "F" and the label above becomes "F45".
            if (sp_x > 0) {
                epc = "" + ScodaFactory.BARCODE_ALFA_SAFE_PREFIX[sp_x-1] + epc;                
            }
        } else {
            // Otherwise the input must be exactly an optional non-digit and one to four digits,
            // because matches() covers the whole string. "f45" becomes "F45", while "12345" or
            // "F12345" is rejected.
            m = reg_progr.matcher(barcode.toUpperCase());
            if (!m.matches()) {
                // ricevuto dato non sensato.
                log.info("ERR: not match "+barcode.toUpperCase());
                return "ERR: not match";
            }
            epc = m.group(1);
        }
        
        String ln = null;
        
        Connection con = DbUtils.getConnection();
        
        String sql = null;
        DbSelect sele = null;
        
        // Rows are ordered by ticket_key descending, so the first row read belongs to the most
        // recent ticket that has an item with this label.
        sql = String.format(""    + 
            " select * " +
            " from ticket t" +
            " inner join ticketitem ti on ti.item_ticket=t.ticket_key " +
            " where ti.item_scoda_seq=%s" + 
            " order by t.ticket_key desc, item_giveorder " ,
            DbUtils.quoteSql(epc));
        
        log.fine(sql);
        
        sele = new DbSelect(con, sql);
        
        int ticket_key = 0;
        int ticket_cepoch = 0;
        int item_checkin_epoch = 0;
        int item_area = 0;
        
        // Only the first row is read. If nothing matches, every value stays 0, so the updates
        // below target ticket 0 and the reply reads "READY: 0 " followed by the label.
        if (sele.rs.next()) {
            
            ticket_key = sele.rs.getInt("ticket_key");
            ticket_cepoch =  sele.rs.getInt("ticket_cepoch");
            item_checkin_epoch = sele.rs.getInt("item_checkin_epoch");
            item_area = sele.rs.getInt("item_area");
            
        }
        sele.close();
        
        // A check-in time is written when only a check-in is requested, or when the item has none
        // yet. The SQL still skips rows that already hold a nonzero check-in, so an existing value
        // is never overwritten.
        if (only_checkin || item_checkin_epoch == 0) {
            
            /*
             * se non ancora assegnato il tempo di checkin:
             * se solo checkin prendiamo il momento attuale,
             * altrimenti quello della creazione dello scontrino.
             * il momento del ritiro e' sempre il momento attuale.
             */
            
            int ret = 0;
            
            // Epoch seconds truncated to int. Without only_checkin, the ticket's creation time
            // stands in for a missing check-in.
            int when = only_checkin ?
                (int) (System.currentTimeMillis()/1000) :
                ticket_cepoch;
            
            sql = String.format(""    +
                "update ticketitem" +
                " set item_checkin_epoch=%d " +
                " where item_scoda_seq=%s " +
                " and item_ticket=%d " +
                " and (item_checkin_epoch is null or item_checkin_epoch=0) ",
                when,
                DbUtils.quoteSql(epc),
                ticket_key
            );
            
            ret = DbUtils.genericUpdate(con, sql);
            
            log.info("sql="+sql);
            log.info("rows="+ret);
            
            // Set locally even when the update changed no rows, so the logged delta uses the time
            // just computed.
            item_checkin_epoch = when;
            
        }
        
        int item_ritiro_epoch = (int) (System.currentTimeMillis()/1000);
        
        // Pickup time is set to now on every item of this ticket with this label, overwriting any
        // earlier pickup.
        if (!only_checkin) {
        
            int ret = 0;
            
            sql = String.format(""    +
                "update ticketitem" + 
                " set item_ritiro_epoch=%d " + 
                " where item_scoda_seq=%s " + 
                " and item_ticket=%d " , 
                item_ritiro_epoch,
                DbUtils.quoteSql(epc), 
                ticket_key
            );
            ret = DbUtils.genericUpdate(con, sql);
            
            log.info("sql="+sql);
            log.info("rows="+ret);
            
        }
        
        DbUtils.closeConnection(null, null, con);
        
        // Seconds between check-in and pickup, used only in the log line below; with only_checkin
        // both are now, so it is near 0.
        int delta = item_ritiro_epoch - item_checkin_epoch;
        
        ln = "READY: " + ticket_key + " " + epc;
        
        log.info("scoda_barcode  " + ln  +
            " tempo: " + delta + 
            " only_checkin="+only_checkin);
        
        return ln;
        
    }
    
    
    // --------------------------------------------------------------------
    // next barcodes
    // --------------------------------------------------------------------
    
    public String scoda_next_sequence(int print_accumulato, final AreaBean area)
    throws Exception {
        
        // When this registry property is set, letters are drawn at random instead of taken from
        // the area's own prefix.
        final boolean use_prefix = 
            Helper.singleton().obteniaCfg.isRegProperty("printer.sequence.useprefix");
 
        String sq = null;
        int aseqtyp = area.getArea_seq_type();
        
	    // Type 30 reuses the instance's cached prefix and sequence on every call, so repeated
	    // calls return the same label. Types 10, 20, 40, 50 and 60 draw a new sequence on each
	    // call. Any other type returns null.
	    if (aseqtyp == 30) {
            
            String prefix = "";
            
            if (use_prefix) {
                if (tic_prefix == null)
                    tic_prefix = get_random_prefix();
                prefix = tic_prefix;
            }
            
            if (tic_seq == null) 
                tic_seq = new AreaFactory().getNextSequence(area, area.getArea_Maxseq());
            
            sq = prefix + tic_seq;
            
        } else if (aseqtyp == 10 ||
                aseqtyp == 20 ||
                aseqtyp == 40 ||
                aseqtyp == 50 || 
                aseqtyp == 60) {
            
            // Without the random letter, the area's configured prefix is used, with null turned
            // into an empty string.
            String prefix = "";
            
            if (use_prefix) {
                prefix = get_random_prefix();
            } else {
                prefix = DbUtils.nvl(area.getArea_prefix_seq(), "");
            }
            
            sq = prefix + 
                new AreaFactory().getNextSequence(
                area, 
                area.getArea_Maxseq().intValue()
                );
            
        } 
        
        return sq;
        
    }
    
    /**
     * A new Random is created on each call. nextInt(length) gives an index from 0 to 8, so each of
     * the nine letters is equally likely.
     */
    private static String get_random_prefix() {
        Random dice = new Random();
        // rand from 0 to prefix.length-1 compreso.
        return ScodaFactory.BARCODE_ALFA_SAFE_PREFIX[
            dice.nextInt(ScodaFactory.BARCODE_ALFA_SAFE_PREFIX.length)];
    }
    
    /**
     * Inverse of the digit-to-letter lookup in scoda_barcode: returns the one-based table
     * position, for example "F" gives 3. null, empty and unknown letters give 0. The comparison is
     * case-sensitive, so a lowercase letter also gives 0.
     */
    private static int scoda_prefix_to_digit(final String pf) {
        if (pf == null || pf.equals("")) return 0;
        for (int i = 0; i < ScodaFactory.BARCODE_ALFA_SAFE_PREFIX.length; i++) {
            if (ScodaFactory.BARCODE_ALFA_SAFE_PREFIX[i].equals(pf)) {
                return i+1;
            }
        }
        return 0;
    }
    
    /**
     * generatore ean13
     */
    static Pattern reg_subsq = null;
    public static String make_ean13_by_tk_sq(final String tk, final String sq){
        try {
            if (reg_subsq == null) {
                reg_subsq = Pattern.compile( "(?i)([a-z]?)(\\d+)");
            }
            
            // A tk that is not an integer throws here; the catch below logs it and the method
            // returns null.
            int x_tk = Integer.parseInt(tk);
            
            int alf = 0;
            int seq = 0;
            
            // A null sq, or one that is not a single letter followed by digits, leaves both letter
            // index and number at 0.
            if (sq != null) {
                Matcher m = reg_subsq.matcher(sq);
                if (m.matches()) {
                    alf = ScodaFactory.scoda_prefix_to_digit(m.group(1));
                    seq = Integer.parseInt(m.group(2));
                }
            }
            
            // BAR_PREFIX, six digits of ticket key, one letter digit and four digits of sequence
            // give 12 digits. For example tk "123" and sq "F45" give "200012330045". The padding
            // never truncates, so a tk above 999999 or a sequence above 9999 makes the string
            // longer.
            String code = String.format("" + ScodaFactory.BAR_PREFIX + "%06d%d%04d",x_tk,alf,seq);
            
            // The EAN13 check digit is appended to give the full 13-digit code that
            // scoda_barcode's reg_bar pattern accepts.
            return code + EAN13.calculateKey(code);
            
        } catch (Exception e) {
            log.warning("make_ean13_by_tk_sq tk="+tk+" sq="+sq+
                " failure="+e);
        }
        return null;
    }
    
    // --------------------------------------------------------------------
    // table
    // --------------------------------------------------------------------
    
    public static void createTableHsqldb(Connection con)
    throws Exception {
    }
    
    // --------------------------------------------------------------------
    // utility
    // --------------------------------------------------------------------
    
    public static void resetAllBarcodes() 
    throws Exception {
    }
    
    // --------------------------------------------------------------------
    // SYNCH
    // --------------------------------------------------------------------
    
    public static void fireListeners(String what)
    throws Exception {
    }
    
}
