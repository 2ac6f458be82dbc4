/*
 * Copies database tables to and from one XML file. exportFile builds the whole document in a
 * StringBuilder, with one self-closing element per row carrying the bean's attributes and ticket
 * items nested inside their ticket element. It then writes the text as UTF-8 and returns it.
 * importFile streams the file through ImportHandler, a SAX handler that keeps one connection, a
 * row counter and flags for the table groups it wrote. Most elements are written as they start,
 * but tickets are buffered with their items and written when the ticket element closes. Once
 * parsing ends, the connection is closed and the listeners of the changed groups are notified.
 */
package obtenia.biz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaFactory;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleFactory;
import obtenia.dao.CustomerBean;
import obtenia.dao.CustomerFactory;
import obtenia.dao.DaoBaseBean;
import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.GeografieBean;
import obtenia.dao.GeografieFactory;
import obtenia.dao.LogoBean;
import obtenia.dao.PStyleBean;
import obtenia.dao.PStyleFactory;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.dao.UserBean;
import obtenia.dao.UserFactory;
import obtenia.dao.WaiterBean;
import obtenia.dao.WaiterFactory;
import obtenia.util.Helper;
import obtenia.util.NetUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Export/import del database in un file.obtenia.xml: un elemento per riga, i campi come
 * attributi (DaoBaseBean.attributesString), le righe di ticketitem dentro il loro ticket.
 * Gruppi: listino (area, article: i listini sono art_sell_price1..3), ticket (ticket+item),
 * impostazioni (registry, printer, pstyle, logo, user, seat, waiter, customer, geografie).
 */
public final class FileImpExp {
  private static Logger log = Logger.getLogger(FileImpExp.class.getName());

  /** listino: 0 salta, 1 ricarica [replace], 2 aggiorna [update] */
  public static final int LISTINO_SKIP = 0, LISTINO_REPLACE = 1, LISTINO_UPDATE = 2;
  /** ticket: 0 salta, 3 unisce gli archivi [merge] */
  public static final int TICKET_SKIP = 0, TICKET_MERGE = 3;

  /**
   * Tags written under the listino mode; newBean has a constructor for each of them, so write
   * never gets a null bean for these.
   */
  private static final String[] LISTINO_TAGS = {"area", "article"};
  /**
   * Tags written by the generic update-or-insert path; registry and logo are missing here because
   * startElement handles each with its own branch.
   */
  private static final String[] IMPOSTAZIONI_TAGS = {"printer", "pstyle", "user", "seat", "waiter", "customer", "geografie"};

  private FileImpExp() {
  }

  /**
   * Scrive il file xml (listino, ticket, impostazioni secondo i flag) e ne ritorna il testo.
   */
  public static String exportFile(String fname, boolean listino, boolean tickets, boolean impostazioni) throws Exception {
    log.info("exportFile " + fname + " listino=" + listino + " tickets=" + tickets + " impostazioni=" + impostazioni);
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    // The root element records the host name and the export time in seconds; importFile reads
    // neither, because no handler branch matches the tag obtenia.
    sb.append(String.format("<obtenia version=\"1\" host=\"%s\" epoch=\"%d\">\n",
        NetUtils.escapeXml(Helper.singleton().obteniaCfg.getHostName(), true), System.currentTimeMillis() / 1000L));
    if (listino) {
      // Areas come before articles, so a replace import meets the first listino row and clears the
      // old listino before any new row is inserted.
      for (AreaBean b : AreaFactory.selectAll()) row(sb, "area", b.attributesString());
      // tutte le righe, anche quelle senza area
      DbSelect ds = new DbSelect("select * from article order by art_key");
      // The finally block closes the select even when building or formatting a row throws.
      try {
        while (ds.rs.next()) row(sb, "article", new ArticleBean(ds.rs).attributesString());
      } finally {
        ds.close();
      }
    }
    if (impostazioni) {
      for (RegistryBean b : RegistryFactory.selectAll()) row(sb, "registry", b.attributesString());
      for (PrinterBean b : PrinterFactory.selectByHostname(null)) row(sb, "printer", b.attributesString());
      for (PStyleBean b : PStyleFactory.get_pstyle_list(2)) row(sb, "pstyle", b.attributesString());
      DbSelect ds = new DbSelect("select * from logo order by logo_key");
      try {
        while (ds.rs.next()) {
          LogoBean lb = new LogoBean(ds.rs);
          // Logos are formatted by hand with escaped values; the names logo_key, logo_name and
          // logo_data are the same ones that startElement reads back.
          row(sb, "logo", String.format("logo_key=\"%d\" logo_name=\"%s\" logo_data=\"%s\" ", lb.getLogo_Key(),
              NetUtils.escapeXml(lb.getLogo_Name(), true), NetUtils.escapeXml(lb.getLogo_Data(), true)));
        }
      } finally {
        ds.close();
      }
      for (UserBean b : UserFactory.selectAll()) row(sb, "user", b.attributesString());
      for (SeatBean b : SeatFactory.selectAll()) row(sb, "seat", b.attributesString());
      for (Object b : WaiterFactory.selectAll()) row(sb, "waiter", ((WaiterBean) b).attributesString());
      for (Object b : CustomerFactory.selectAll()) row(sb, "customer", ((CustomerBean) b).attributesString());
      for (GeografieBean b : GeografieFactory.get_geografie_list()) row(sb, "geografie", b.attributesString());
    }
    if (tickets) {
      // Tickets go out in ticket_key order, which writeTicket relies on to remap a group head
      // before its members.
      for (TicketBean t : TicketFactory.selectTicketList("select * from ticket order by ticket_key")) {
        sb.append("<ticket ").append(t.attributesString()).append(">\n");
        for (TicketItemBean it : TicketFactory.selectTicketItem_by_key(t.getTicketKey())) {
          // The single space only indents the item inside its ticket; the parser ignores it.
          sb.append(' ');
          row(sb, "item", it.attributesString());
        }
        sb.append("</ticket>\n");
      }
    }
    // The file is written only after the full document exists in memory, so a failing query leaves
    // any existing file untouched.
    sb.append("</obtenia>\n");
    String data = sb.toString();
    // Opening the stream truncates an existing file of the same name.
    Writer w = new OutputStreamWriter(new FileOutputStream(new File(fname)), "UTF-8");
    try {
      w.write(data);
    } finally {
      w.close();
    }
    return data;
  }

  /**
   * attrs is inserted as it is, so each bean's attributesString must already be escaped and end in
   * a form that fits before "/>".
   */
  private static void row(StringBuilder sb, String tag, String attrs) {
    sb.append('<').append(tag).append(' ').append(attrs).append("/>\n");
  }

  /**
   * Legge il file xml e scrive le righe nel database secondo le modalita' scelte.
   *
   * @return numero di righe scritte (aggiornamenti)
   */
  public static int importFile(String fname, int listino_mode, int ticket_mode, boolean impostazioniUpdate) throws Exception {
    log.info("importFile " + fname + " listino_mode=" + listino_mode + " ticket_mode=" + ticket_mode + " impostazioni=" + impostazioniUpdate);
    // Each import uses a fresh handler, so its counters, flags and key map start empty.
    ImportHandler h = new ImportHandler(listino_mode, ticket_mode, impostazioniUpdate);
    try {
      // With the default factory the parser is not namespace aware, and the third startElement
      // argument carries the plain element name used as tag.
      SAXParserFactory.newInstance().newSAXParser().parse(new File(fname), h);
    } catch (SAXException ex) {
      // The handler wraps every failure in a SAXException, so unwrapping it gives the caller the
      // original database or parse exception.
      if (ex.getException() != null) throw ex.getException();
      throw ex;
    } finally {
      // This runs whether parsing succeeded or failed, so rows written before an error stay
      // written and are still announced by fireListeners.
      DbUtils.closeConnection(null, null, h.con);
      h.fireListeners();
    }
    log.info("importFile rows=" + h.count);
    return h.count;
  }

  /**
   * A linear search; each array has at most seven entries.
   */
  private static boolean in(String tag, String[] tags) {
    for (String t : tags)
      if (t.equals(tag)) return true;
    return false;
  }

  /** il bean di una riga, dai suoi attributi */
  private static DaoBaseBean newBean(String tag, Attributes a) throws Exception {
    if (tag.equals("area")) return new AreaBean(a);
    if (tag.equals("article")) return new ArticleBean(a);
    if (tag.equals("printer")) return new PrinterBean(a);
    if (tag.equals("pstyle")) return new PStyleBean(a);
    if (tag.equals("user")) return new UserBean(a);
    if (tag.equals("seat")) return new SeatBean(a);
    if (tag.equals("waiter")) return new WaiterBean(a);
    if (tag.equals("customer")) return new CustomerBean(a);
    if (tag.equals("geografie")) return new GeografieBean(a);
    // Tags without a bean type give null; callers only pass tags from LISTINO_TAGS or
    // IMPOSTAZIONI_TAGS.
    return null;
  }

  private static final class ImportHandler extends DefaultHandler {
    final int listino_mode;
    final int ticket_mode;
    final boolean impostazioniUpdate;
    /**
     * Opened on the first element, normally the root, and shared by every write; importFile closes
     * it.
     */
    Connection con = null;
    int count = 0;
    /** il listino esistente e' gia' stato cancellato (replace) */
    boolean listinoCleared = false;
    /** tabelle scritte: messaggio di modifica a fine import */
    boolean wListino = false, wImpostazioni = false, wTicket = false;
    /** ticket in lettura con le sue righe */
    TicketBean ticket = null;
    /**
     * The ticket's key and group-head key as read from the file, saved before writeTicket changes
     * the bean.
     */
    Integer ticketOldKey = null, ticketOldHokey = null;
    ArrayList<TicketItemBean> items = null;
    /** chiave ticket nel file -> chiave nuova, per ticket_hokey */
    Map<Integer, Integer> ticketKeys = new HashMap<Integer, Integer>();

    ImportHandler(int listino_mode, int ticket_mode, boolean impostazioniUpdate) {
      this.listino_mode = listino_mode;
      this.ticket_mode = ticket_mode;
      this.impostazioniUpdate = impostazioniUpdate;
    }

    @Override
    public void startElement(String uri, String localName, String tag, Attributes a) throws SAXException {
      try {
        // The root element only opens the connection here; it matches no branch below.
        if (con == null) con = DbUtils.getConnection();
        // The listino check comes first, so an area or article row never reaches the impostazioni
        // branch, even when both options are on.
        if (in(tag, LISTINO_TAGS) && listino_mode != LISTINO_SKIP) {
          // The clear happens once, just before the first area or article row. A file without such
          // rows leaves the existing listino as it is, even in replace mode.
          if (listino_mode == LISTINO_REPLACE && !listinoCleared) clearListino();
          // Replace inserts only, because the table was just emptied. Update tries an update by
          // key first and falls back to an insert.
          write(tag, a, listino_mode == LISTINO_UPDATE);
          wListino = true;
        } else if (in(tag, IMPOSTAZIONI_TAGS) && impostazioniUpdate) {
          write(tag, a, true);
          wImpostazioni = true;
        } else if (tag.equals("registry") && impostazioniUpdate) {
          writeRegistry(a);
        } else if (tag.equals("logo") && impostazioniUpdate) {
          LogoBean lb = new LogoBean();
          lb.setLogo_Key(Integer.valueOf(a.getValue("logo_key")));
          lb.setLogo_Name(a.getValue("logo_name"));
          lb.setLogo_Data(a.getValue("logo_data"));
          // The insert is tried only when no row with this key was updated, so each logo adds at
          // most one to count.
          if (lb.update(con) || lb.insert(con)) count++;
        } else if (tag.equals("ticket") && ticket_mode == TICKET_MERGE) {
          ticket = new TicketBean(a);
          ticketOldKey = ticket.getTicketKey();
          ticketOldHokey = ticket.getTicketHokey();
          items = new ArrayList<TicketItemBean>();
        } else if (tag.equals("item") && ticket != null) {
          items.add(new TicketItemBean(a));
        }
      } catch (Exception ex) {
        log.severe("tag=" + tag + " ex=" + ex);
        // Throwing stops the parse at this element; importFile unwraps the cause.
        throw new SAXException(ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String tag) throws SAXException {
      // Only a closing ticket element that was opened in merge mode triggers a write.
      if (!tag.equals("ticket") || ticket == null) return;
      try {
        writeTicket();
      } catch (Exception ex) {
        log.severe("ticket=" + ticketOldKey + " ex=" + ex);
        throw new SAXException(ex);
      } finally {
        // Cleared even after a failure, so a later item cannot attach to a stale ticket.
        ticket = null;
        items = null;
      }
    }

    /** replace: via articoli e aree (con le loro sequenze) prima della prima riga del file */
    private void clearListino() throws Exception {
      // All articles are read first and the select is closed before any delete runs on the same
      // connection.
      ArrayList<ArticleBean> arts = new ArrayList<ArticleBean>();
      DbSelect ds = new DbSelect(con, "select * from article");
      try {
        while (ds.rs.next()) arts.add(new ArticleBean(ds.rs));
      } finally {
        ds.close();
      }
      // Articles are deleted before areas.
      for (ArticleBean b : arts) b.delete(con);
      for (AreaBean b : AreaFactory.selectAll()) b.delete(con);
      // Set after the deletes succeed; if one fails, the exception stops the import before any
      // listino row is written.
      listinoCleared = true;
      log.info("replace: deleted " + arts.size() + " articles");
    }

    /**
     * update: aggiorna la riga con la stessa chiave, se non c'e' la inserisce; altrimenti inserisce.
     * update() toglie il flag dirty alla chiave, quindi per l'insert si rifa' il bean.
     */
    private void write(String tag, Attributes a, boolean update) throws Exception {
      // When update is false, the first operand short-circuits and newBean is built only once, for
      // the insert.
      if (update && newBean(tag, a).update(con)) {
        count++;
      } else if (newBean(tag, a).insert(con)) {
        count++;
      }
    }

    /** il registry si confronta per nome della proprieta', non per chiave */
    private void writeRegistry(Attributes a) throws Exception {
      String prop = a.getValue("reg_prop");
      // la versione del db resta quella di questo database
      if (prop == null || prop.equals("db.update.ver")) return;
      // Returns either the existing property bean or a new one, as isNew() shows below.
      RegistryBean rb = Helper.singleton().obteniaCfg.getRegBeanXorNew(prop);
      String val = a.getValue("reg_value");
      // Writes only new or changed values. For example, a file value "1" against a stored "1"
      // writes nothing and leaves count unchanged.
      if (rb.isNew() || !java.util.Objects.equals(val, rb.getRegValue())) {
        rb.setRegValue(val);
        RegistryFactory.writeRegistry(rb);
        count++;
      }
    }

    /** merge: ogni ticket del file si aggiunge con una chiave nuova */
    private void writeTicket() throws Exception {
      ticket.pseudoTicketClone();
      // il capogruppo, se gia' importato, prende la sua chiave nuova
      if (ticketOldHokey != null && !ticketOldHokey.equals(ticketOldKey))
        ticket.setTicketHokey(ticketKeys.get(ticketOldHokey));
      TicketFactory.createTicket(ticket, items, false);
      // After createTicket, getTicketKey() returns the new key, which is recorded so that later
      // members of the group can find it.
      ticketKeys.put(ticketOldKey, ticket.getTicketKey());
      // The ticket counts as one row, plus one per item; a ticket with 3 items adds 4.
      count += 1 + items.size();
      wTicket = true;
    }

    /** avvisa cache e postazioni delle tabelle cambiate */
    void fireListeners() throws Exception {
      if (wListino) {
        new AreaFactory().fireListeners();
        ArticleFactory.fireListeners();
      }
      if (wImpostazioni) {
        // The same message is sent once for each of these five codes.
        for (byte b : new byte[] {3, 4, 5, 6, 7})
          Helper.singleton().sender.sendMessage(b, "table changed (import)");
      }
      if (wTicket) TicketFactory.fireListeners('C');
    }
  }
}
