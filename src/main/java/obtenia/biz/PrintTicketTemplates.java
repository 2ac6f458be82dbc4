package obtenia.biz;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import obtenia.dao.AreaBean;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketItemBean;
import obtenia.printer.PrinterInterface;
import obtenia.util.CentInteger;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.json.JSONObject;

/**
 * Builds the print lines of an order ticket on a PrinterInterface. Each layout places its body
 * between add_ticket_header and add_ticket_footer, then ends with add_standard_footer(true).
 */
public class PrintTicketTemplates {
  private static Logger log = Logger.getLogger(PrintTicketTemplates.class.getName());
  
  private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

  
  /**
   * Riempie il PrintTicket passato come parametro con le linee che segnalano
   * l'eliminazione del ticket, racchiuse tra testata e footer comuni.
   */
  public static void make_ticketkiller_lines(PrinterBean printerBean, PrinterInterface pi, TicketBean ticketBean) 
    throws Exception
    {
    // testata comune a tutti i moduli
    add_ticket_header(printerBean, pi, ticketBean, true);

    // Notice printed when a ticket is deleted: the header, four fixed lines in the ps_riga style,
    // then the usual footer.
    pi.add_text_ife("TICKET", printerBean.getPrn_tstyle_map().get("ps_riga"));
    pi.add_text_ife("", printerBean.getPrn_tstyle_map().get("ps_riga"));
    pi.add_text_ife("ELIMINATO", printerBean.getPrn_tstyle_map().get("ps_riga"));
    pi.add_text_ife("", printerBean.getPrn_tstyle_map().get("ps_riga"));

    // footer comune a tutti i moduli
    add_ticket_footer(printerBean, pi, ticketBean);
    pi.add_standard_footer(true);
    }



  // seleziona il template jssp appropriato
  public static void make_ticket_lines(PrinterBean printerBean, PrinterInterface pi, Map data, TicketBean ticketBean, String template) 
    throws Exception
    {
    // A null template falls back to the printer's prn_break. If that is null too, the String
    // switch throws NullPointerException.
    if (template == null) {
      // utilizza il template associato alla stampante
      template = printerBean.getPrn_break();
    } // if template
    // A name that matches no case prints nothing at all, not even a header or footer. data must
    // hold "prx_sez_map", which maps each section key to a map with "prx_area_bean" (AreaBean) and
    // "prx_titem_list" (ArrayList of TicketItemBean). Sections print in that map's key order.
    switch (template) {
      case "ticket_area.jssp":
        add_ticket_lines_reparto(printerBean, pi, data, ticketBean);
        break;
      case "ticket_article.jssp":
        add_ticket_lines_articolo(printerBean, pi, data, ticketBean);
        break;
      case "ticket_continue.jssp":
        add_ticket_lines_continuo(printerBean, pi, data, ticketBean);
        break;
      case "ticket_unit.jssp":
        add_ticket_lines_uno(printerBean, pi, data, ticketBean);
        break;
    } // switch template
  }



  /**
   * Stampa i prodotti di un singolo ticket in formato compatto (tutte le quantità assieme)
   * stampando un biglietto d'ordine per ciascun reparto coinvolto. Nel biglietto stampa 
   * una intestazione del reparto seguita dai soli articoli afferenti a quel reparto
   */
  private static void add_ticket_lines_reparto(PrinterBean printerBean, PrinterInterface pi, Map data, TicketBean ticketBean) 
    throws Exception
    {
    // Counts the item lines printed so far. It decides whether a section starts on a new page.
    int row_cnt = 0;
    Map prx_sez_map = (Map)data.get("prx_sez_map");

    for (String sez_key: (Set<String>) prx_sez_map.keySet()) {
      AreaBean prx_area_bean = (AreaBean)((Map)prx_sez_map.get(sez_key)).get("prx_area_bean");

      // No break before the first section. row_cnt only grows for items, so a section that follows
      // an empty one shares its page.
      if (row_cnt > 0) pi.add_page_break(); // cambio pagina fisica

      add_ticket_header(printerBean, pi, ticketBean, true);

      // Counts the logo/description and number lines, so the blank spacer below is printed only
      // when one of them was.
      int _logo_and_desc = 0;
      if (printerBean.getPrn_tstyle_map().get("ps_reparto") != null) {
        pi.add_area_logo(prx_area_bean.getAreaKey());
        pi.add_text_ife(prx_area_bean.getAreaDesc(), printerBean.getPrn_tstyle_map().get("ps_reparto"));
        _logo_and_desc += 1;
      }
      
      // numero progressivo del primo articolo stampato sulla sezione
      String _sezione_seq = null;
      // Reads only the first item, whose sequence number labels the whole section. An empty list
      // leaves _sezione_seq null, so no number, barcode or courtesy copy follows.
      for (TicketItemBean it: 
           (ArrayList<TicketItemBean>)((Map)prx_sez_map.get(sez_key)).get("prx_titem_list")) {

        _sezione_seq = it.getItem_scoda_seq();
        if (_sezione_seq != null) {
          pi.add_text_ife(String.format("[ numero %s ]", _sezione_seq), printerBean.getPrn_tstyle_map().get("ps_progressivo"));
          _logo_and_desc += 1;
        }
        break; 
      } // for titem del ticket        

      if (_logo_and_desc > 0) pi.add_text("");
      
      for (TicketItemBean it: 
           (ArrayList<TicketItemBean>)((Map)prx_sez_map.get(sez_key)).get("prx_titem_list")) {
        // Quantity 0 makes add_ticket_riga use the item's own quantity.
        add_ticket_riga(printerBean, pi, it, 0);

        row_cnt++;
      } // for titem del ticket        

      // The EAN-13 barcode needs both a sequence number and the area's barcode option. It combines
      // the ticket key with the sequence.
      if (_sezione_seq != null && prx_area_bean.isArea_Bitopt_Barcode()) {
        pi.add_barcode_ean13(ticketBean.getTicketKey(), _sezione_seq);
      } // if barcode stampante
        
      // Each section that has a sequence number gets a courtesy copy. add_ticket_di_cortesia
      // decides whether and how it is printed.
      if (_sezione_seq != null) {
        PrintTicketTemplates.add_ticket_di_cortesia(printerBean, pi, prx_area_bean, 
                                                    _sezione_seq, ticketBean);
      } // if _sezione_seq
    } // for prx_sez_map
             
    // The footer and total print once, after the last section, so only the last page carries them.
    add_ticket_footer(printerBean, pi, ticketBean);
    pi.add_standard_footer(true);
    } // add_ticket_lines_reparto()





  /**
   * Stampa la lista articoli del ticket in una sequenza di fogli separati. Ogni foglio è 
   * dedicato ad un articolo. Ogni foglio è composto da una sola linea.
   */
  private static void add_ticket_lines_articolo(PrinterBean printerBean, PrinterInterface pi, Map data, TicketBean ticketBean) 
    throws Exception
    {
    int row_cnt = 0;
    Map prx_sez_map = (Map)data.get("prx_sez_map");

    for (String sez_key: (Set<String>) prx_sez_map.keySet()) {
      AreaBean prx_area_bean = (AreaBean)((Map)prx_sez_map.get(sez_key)).get("prx_area_bean");

      for (TicketItemBean it: 
           (ArrayList<TicketItemBean>)((Map)prx_sez_map.get(sez_key)).get("prx_titem_list")) {

        // One page per ticket item, whatever its quantity. The first item goes on the current
        // page.
        if (row_cnt > 0) pi.add_page_break(); // cambio pagina fisica

        add_ticket_header(printerBean, pi, ticketBean, true);

        int _logo_and_desc = 0;
        if (printerBean.getPrn_tstyle_map().get("ps_reparto") != null) {
          pi.add_area_logo(prx_area_bean.getAreaKey());
          pi.add_text_ife(prx_area_bean.getAreaDesc(), printerBean.getPrn_tstyle_map().get("ps_reparto"));
          _logo_and_desc += 1;
        }

        // numero progressivo dell'articolo stampato
        String _sezione_seq = it.getItem_scoda_seq();
        if (_sezione_seq != null) {
          pi.add_text_ife(String.format("[ numero %s ]", _sezione_seq), printerBean.getPrn_tstyle_map().get("ps_progressivo"));
          _logo_and_desc += 1;
        }
        if (_logo_and_desc > 0) pi.add_text("");
          
        // Quantity 0: the line shows the item's full quantity.
        add_ticket_riga(printerBean, pi, it, 0);
        row_cnt++;

        // The barcode and courtesy copy use this item's own sequence number, so items of one
        // section can carry different numbers.
        if (_sezione_seq != null && prx_area_bean.isArea_Bitopt_Barcode()) {
          pi.add_barcode_ean13(ticketBean.getTicketKey(), _sezione_seq);
        } // if barcode stampante
        
        if (_sezione_seq != null) {
          PrintTicketTemplates.add_ticket_di_cortesia(printerBean, pi, prx_area_bean, 
                                                      _sezione_seq, ticketBean);
        } // if _sezione_seq
      } // for titem del ticket
    } // for prx_sez_map
             
    add_ticket_footer(printerBean, pi, ticketBean);
    pi.add_standard_footer(true);
    } // add_ticket_lines_articolo()




  /**
   * Stampa tutti i reparti contenuti nel ticket di seguito. In questa modalità
   * non utilizza fogli separati. Le quantità vengono stampate sulla stessa riga.
   * Il numero di sequenza del primo articolo viene stampato all'inizio di ogni
   * sezione.
   */
  private static void add_ticket_lines_continuo(PrinterBean printerBean, PrinterInterface pi, Map data, TicketBean ticketBean) 
    throws Exception
    {
    int row_cnt = 0;
    Map prx_sez_map = (Map)data.get("prx_sez_map");
    
    // The header prints once, before all sections. The sections then follow each other with no
    // page breaks.
    add_ticket_header(printerBean, pi, ticketBean, true);

    for (String sez_key: (Set<String>) prx_sez_map.keySet()) {
      AreaBean prx_area_bean = (AreaBean)((Map)prx_sez_map.get(sez_key)).get("prx_area_bean");

      int _logo_and_desc = 0;
      if (printerBean.getPrn_tstyle_map().get("ps_reparto") != null) {
        pi.add_area_logo(prx_area_bean.getAreaKey());
        pi.add_text_ife(prx_area_bean.getAreaDesc(), printerBean.getPrn_tstyle_map().get("ps_reparto"));
        _logo_and_desc += 1;
      }
      
      // numero progressivo del primo articolo stampato sulla sezione
      String _sezione_seq = null;
      // As in the area layout, only the first item's sequence number labels the section.
      for (TicketItemBean it: 
           (ArrayList<TicketItemBean>)((Map)prx_sez_map.get(sez_key)).get("prx_titem_list")) {

        _sezione_seq = it.getItem_scoda_seq();
        if (_sezione_seq != null) {
          pi.add_text_ife(String.format("[ numero %s ]", _sezione_seq), printerBean.getPrn_tstyle_map().get("ps_progressivo"));
          _logo_and_desc += 1;
        }
        break; 
      } // for titem del ticket        

      if (_logo_and_desc > 0) pi.add_text("");
      
      for (TicketItemBean it: 
           (ArrayList<TicketItemBean>)((Map)prx_sez_map.get(sez_key)).get("prx_titem_list")) {
        add_ticket_riga(printerBean, pi, it, 0);

        row_cnt++;
      } // for titem del ticket        

      if (_sezione_seq != null && prx_area_bean.isArea_Bitopt_Barcode()) {
        pi.add_barcode_ean13(ticketBean.getTicketKey(), _sezione_seq);
      } // if barcode stampante
        
      if (_sezione_seq != null) {
        PrintTicketTemplates.add_ticket_di_cortesia(printerBean, pi, prx_area_bean, 
                                                    _sezione_seq, ticketBean);
      } // if _sezione_seq
    } // for prx_sez_map
             
    add_ticket_footer(printerBean, pi, ticketBean);
    pi.add_standard_footer(true);
    } // add_ticket_lines_continuo()




  /**
   * Stampa un foglio per ogni singola quantità di ciascun articolo contenuto 
   * nel ticket. Su ciascun foglio riporta solo l'articolo con quantità 1.
   */
  private static void add_ticket_lines_uno(PrinterBean printerBean, PrinterInterface pi, Map data, TicketBean ticketBean) 
    throws Exception
    {
    int row_cnt = 0;
    Map prx_sez_map = (Map)data.get("prx_sez_map");

    for (String sez_key: (Set<String>) prx_sez_map.keySet()) {
      AreaBean prx_area_bean = (AreaBean)((Map)prx_sez_map.get(sez_key)).get("prx_area_bean");

      for (TicketItemBean it: 
           (ArrayList<TicketItemBean>)((Map)prx_sez_map.get(sez_key)).get("prx_titem_list")) {

        // One page per unit: an item with quantity 3 gives three pages, and quantity 0 or below
        // gives none.
        for (int iQt = 0; iQt < it.getItem_qt(); iQt++) {
          if (row_cnt > 0) pi.add_page_break(); // cambio pagina fisica

          add_ticket_header(printerBean, pi, ticketBean, true);

          int _logo_and_desc = 0;
          if (printerBean.getPrn_tstyle_map().get("ps_reparto") != null) {
            pi.add_area_logo(prx_area_bean.getAreaKey());
            pi.add_text_ife(prx_area_bean.getAreaDesc(), printerBean.getPrn_tstyle_map().get("ps_reparto"));
            _logo_and_desc += 1;
          }

          // numero progressivo dell'articolo stampato
          String _sezione_seq = it.getItem_scoda_seq();
          if (_sezione_seq != null) {
            pi.add_text_ife(String.format("[ numero %s ]", _sezione_seq), printerBean.getPrn_tstyle_map().get("ps_progressivo"));
            _logo_and_desc += 1;
          }
          if (_logo_and_desc > 0) pi.add_text("");
          
          // Passing 1 makes the line read "01" instead of the item's quantity.
          add_ticket_riga(printerBean, pi, it, 1);
          // Here row_cnt counts pages, so every unit after the very first starts a new page.
          row_cnt++;

          if (_sezione_seq != null && prx_area_bean.isArea_Bitopt_Barcode()) {
            pi.add_barcode_ean13(ticketBean.getTicketKey(), _sezione_seq);
          } // if barcode stampante
        
          if (_sezione_seq != null) {
            PrintTicketTemplates.add_ticket_di_cortesia(printerBean, pi, prx_area_bean, 
                                                        _sezione_seq, ticketBean);
          } // if _sezione_seq
        } // for item qt
      } // for titem del ticket
    } // for prx_sez_map
             
    add_ticket_footer(printerBean, pi, ticketBean);
    pi.add_standard_footer(true);
    } // add_ticket_lines_uno()




  /**
   * Stampa la riga di dettaglio dell'articolo. La quantità richiesta ha un
   * valore prioritario rispetto alla quantità riportata dal titem.
   */
  private static void add_ticket_riga(PrinterBean printerBean, PrinterInterface pi,
                                      TicketItemBean it, int qt_arg_ext) throws Exception
    {
    // A positive quantity overrides the item's own; 0 or below falls back to it. Each of the four
    // blocks below depends only on its own style key, so a printer may show any mix of them.
    int qt_arg = qt_arg_ext;
    // quantità <= 0: viene presa la quantità specificata dal titem
    if (qt_arg <= 0) {
      qt_arg = it.getItem_qt();
    }
    
    if (printerBean.getPrn_tstyle_map().get("ps_riga")!= null) {
      ArticleBean  ab = null;

      // %02d pads to two digits: 3 gives "03", 12 stays "12", and 120 is printed whole.
      pi.add_text_ife(String.format("%02d %s", qt_arg, it.getItemArtDesc()),
                      printerBean.getPrn_tstyle_map().get("ps_riga"));
    } // if ps_riga!= null

    if (printerBean.getPrn_tstyle_map().get("ps_avp") != null) {
      ArticleBean  ab = null;

      String varia_desc = it.getModifierDesc();
      String _rigaFmt;
      
      if (varia_desc != null && varia_desc.equals("") == false) {
        _rigaFmt = it.getItemArtDesc() + " " + varia_desc;
      } else {
        _rigaFmt = it.getItemArtDesc();
      }

      // riempie con spazi per allineare il prezzo in fondo alla riga
      _rigaFmt = String.format("%02d %-26s", qt_arg, _rigaFmt);
      _rigaFmt += String.format(" x %s", CentInteger.toString(it.getsold_price(), true));

      // The deposit part is appended only when it is nonzero, both here and in the price line.
      if (it.getItem_cauz_price() != 0) {
        _rigaFmt += " (cauz. " +
          CentInteger.toString(it.getItem_cauz_price()) +
          ")";
      } // if item_cauz_price

      pi.add_text_ife(_rigaFmt, printerBean.getPrn_tstyle_map().get("ps_avp"));
    } // if ps_avp

    if (printerBean.getPrn_tstyle_map().get("ps_varia") != null) {
      ArticleBean  ab = null;
      // A null result skips the secondary description but not the modifier line.
      ab = ArticleCache.singleton().selectArticleData(it.getItemArt());

      // descrizione secondaria dell'articolo
      if (ab != null && ab.getArt_second_desc() != null && ab.getArt_second_desc().equals("") == false) {
        pi.add_text_ife(ab.getArt_second_desc(), printerBean.getPrn_tstyle_map().get("ps_varia"));
      }

      String varianti_desc = it.getModifierDesc();
      
      // riga di riepilogo delle variazioni richieste all'articolo
      if (varianti_desc != null && varianti_desc.equals("") == false) {
        pi.add_text_ife(varianti_desc, printerBean.getPrn_tstyle_map().get("ps_varia"));
      }
    } // if ps_varia
    
    if (printerBean.getPrn_tstyle_map().get("ps_prezzo") != null) {
      // %d adds no zero padding here, unlike the detail line.
      String _rigaFmt = String.format("%d x %s", qt_arg, CentInteger.toString(it.getsold_price(), true));

      if (it.getItem_cauz_price() != 0) {
        _rigaFmt += " (cauz. " +
          CentInteger.toString(it.getItem_cauz_price()) +
          ")";
      } // if item_cauz_price

      pi.add_text_ife(_rigaFmt, printerBean.getPrn_tstyle_map().get("ps_prezzo"));
    } // if ps_prezzo
  } // add_ticket_riga()

  



  /**
   * Aggiunge la stampa di cortesia (copia cliente) secondo l'impostazione
   * printer.sequence.courtesy: 1 di seguito con linea di taglio, 2 su foglio separato,
   * altrimenti nessuna.
   */
  private static void add_ticket_di_cortesia(PrinterBean printerBean, PrinterInterface pi, AreaBean prx_area_bean, 
                                             String sezione_seq, TicketBean ticketBean) throws Exception
    {
    // Only 1 and 2 print anything. Any other value returns before a line is added.
    switch (Helper.singleton().obteniaCfg.intRegProperty("printer.sequence.courtesy")) {
      case 1: {
        pi.add_text("---8<-------------------------------------");
        break;
      }

      case 2: {
        pi.add_page_break();
        // The header on the separate page is printed without the QR code.
        add_ticket_header(printerBean, pi, ticketBean, false);
        break;

      }

      default: {
        return;
      }
    } // switch seq_cur

    if (printerBean.getPrn_tstyle_map().get("ps_reparto") != null) {
      // stampa l'area di destinazione
      pi.add_area_logo(prx_area_bean.getAreaKey());
      pi.add_text_ife(prx_area_bean.getAreaDesc(), printerBean.getPrn_tstyle_map().get("ps_reparto"));      
    } // if print destination

    // aggiunge il numero del ticket di cucina se lo stesso è valorizzato
    if (sezione_seq != null) {
      pi.add_text_ife(String.format("[ numero %s ]", sezione_seq), printerBean.getPrn_tstyle_map().get("ps_progressivo"));
    }
      
    // The fixed text marks the copy as not valid.
    pi.add_text("");
    pi.add_text("* Stampa di cortesia (non valida)");
    pi.add_text_ife("- COPIA CLIENTE -", printerBean.getPrn_tstyle_map().get("ps_progressivo"));
    } // add_ticket_di_cortesia()



  /**
   * Prepara l'intestazione del ticket
   */
  private static void add_ticket_header(PrinterBean printerBean, PrinterInterface pi, TicketBean ticketBean, boolean stampa_qrcode) 
    throws Exception
    {
    // stampa_qrcode is only passed on to the standard header. The courtesy page passes false.
    pi.add_standard_header(null, stampa_qrcode);

    // nota previa
    String notice = printerBean.getNotice();
    if (notice != null && notice.equals("") == false) {
      pi.add_text_ife("* " + printerBean.getNotice(), printerBean.getPrn_tstyle_map().get("ps_notice"));
    }
      
    StringBuffer strbuf = new StringBuffer("");
    strbuf.append("* " + sdfTimestamp.format(ticketBean.getTicket_cepoch_date()));
    strbuf.append(" - #" + ticketBean.getTicketKey());

    // Statuses 5, 10 and 90 add a label. Any other status prints the line with no label.
    if (ticketBean.getTicket_stus() == TicketBean.TICKET_STUS_PARK) {
      strbuf.append(" Parcheggiato");
    }

    if (ticketBean.getTicket_stus() == TicketBean.TICKET_STUS_TOPAY) {
      strbuf.append(" Da incassare");
    }

    if (ticketBean.getTicket_stus() == TicketBean.TICKET_STUS_DELETED) {
      strbuf.append(" Cancellato");
    }
      
    pi.add_text_ife(strbuf.toString(), printerBean.getPrn_tstyle_map().get("ps_notice"));
      
    // modifica avvenuta dopo creazione
    StringBuffer strbuf3 = new StringBuffer("");
    // The second line, marked "+", shows the last modification time in the ps_mepoch style.
    strbuf3.append("+ " + sdfTimestamp.format(ticketBean.getTicket_mepoch_date()));
    strbuf3.append(" - #" + ticketBean.getTicketKey());
    pi.add_text_ife(strbuf3.toString(), printerBean.getPrn_tstyle_map().get("ps_mepoch"));
    
    StringBuffer strbuf2 = new StringBuffer("");
      
    if (DbUtils.isnvl(ticketBean.getTCustomer()) == false) {
      pi.add_text_ife("* " + I18n.s("Cliente") + ": " + ticketBean.getTCustomer(), printerBean.getPrn_tstyle_map().get("ps_notice"));
    }
    if (DbUtils.isnvl(ticketBean.getTWaiter()) == false) {
      pi.add_text_ife("* " + I18n.s("Cameriere") + ": " + ticketBean.getTWaiter(), printerBean.getPrn_tstyle_map().get("ps_notice"));
    }
    if (DbUtils.isnvl(ticketBean.getTSeat()) == false) {
      pi.add_text_ife(I18n.s("Tavolo") + ": " + ticketBean.getTSeat(), printerBean.getPrn_tstyle_map().get("ps_tavolo"));
    }
    if (DbUtils.isnvl(ticketBean.getTNote()) == false) {
      pi.add_text_ife("" + ticketBean.getTNote(), printerBean.getPrn_tstyle_map().get("ps_tavolo"));
    }

    // Blank line separating the header from the body.
    pi.add_text("");
    } // add_ticket_header()


  /**
   * Prepara il footer del ticket
   */
  private static void add_ticket_footer(PrinterBean printerBean, PrinterInterface pi, TicketBean ticketBean) 
    throws Exception
    {
    // totale del ticket, al netto dello sconto
    if (printerBean.getPrn_tstyle_map().get("ps_totale") != null) {
      pi.add_separator();

      // The discount is subtracted only when positive: an amount of 2500 with a discount of 300
      // prints the total from 2200. A zero or negative discount leaves the amount as it is.
      int _ttl = ticketBean.getTicketAmount();

      if (ticketBean.getTicket_discount() > 0) {
        pi.add_text_ife(I18n.s("Sconto") + " " + 
                        CentInteger.toString(ticketBean.getTicket_discount(), true),
                        printerBean.getPrn_tstyle_map().get("ps_totale"));
        _ttl -= ticketBean.getTicket_discount();
      }
      
      StringBuffer strbuf2 = new StringBuffer("");
      strbuf2.append(I18n.s("AMMONTARE"));
      strbuf2.append(" ");
      strbuf2.append(CentInteger.toString(_ttl, true));
      strbuf2.append(" " + Helper.singleton().obteniaCfg.getRegProperty("party.currency")); // estrapola la valuta di default
      pi.add_text_ife(strbuf2.toString(), printerBean.getPrn_tstyle_map().get("ps_totale"));
    }
    // Only tickets carrying self json print this block. The blank line separates it from the
    // total.
    if (ticketBean.getTicket_self_json() != null) {
      pi.add_text_ife("", printerBean.getPrn_tstyle_map().get("ps_totale"));
      // mobile and self-ordering orders have delivery time
      if (ticketBean.getTicket_consegna_epoch() != null) {
        pi.add_text_ife("Consegna:\n " +
                        sdfTimestamp.format(ticketBean.getTicket_consegna_epoch_date()),
                        printerBean.getPrn_tstyle_map().get("ps_totale"));
      }
      // mobile and self-ordering order attachments
      var jobj = new JSONObject(ticketBean.getTicket_self_json());
      // JSONObject.getNames returns null for an empty object, so the length check keeps the loop
      // from failing. Keys come out in org.json's own order, not in the order of the text.
      if (jobj != null && jobj.length() > 0) {
        for (String jkey: JSONObject.getNames(jobj)) {
          pi.add_text_ife("" + jkey + ":\n " + jobj.getString(jkey),
                          printerBean.getPrn_tstyle_map().get("ps_totale"));
        }
      }
    } // mobile & self ordering
    
    // messaggio a rotazione preso dalla lista printer.footers
    if (printerBean.getPrn_tstyle_map().get("ps_footers") != null) {
      // Each line of printer.footers is one message. If nextCycleItem gives null, nothing is
      // added, not even the blank line.
      var _aFooters = DbUtils.splitString(Helper.singleton().obteniaCfg
                                          .getRegProperty("printer.footers"), "\n");

      var footer = (String)PrinterInterface.nextCycleItem(_aFooters, "msglist");

      if (footer != null) {
        pi.add_text("");
        pi.add_text_ife(footer, printerBean.getPrn_tstyle_map().get("ps_footers"));
      }
    } // if printer footers defined

  } // add_ticket_footer()


} // PrintTicketTemplates
