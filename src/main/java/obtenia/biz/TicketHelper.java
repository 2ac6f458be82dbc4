package obtenia.biz;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.ArticleFactory;
import obtenia.dao.DbSelect;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.util.Helper;

/**
 * helper to use better log and try/catch/throw exception
 */
@SuppressWarnings({"DollarSignInName", "ReuseOfLocalVariable"})
public final class TicketHelper {
	private static Logger log = Logger.getLogger(TicketHelper.class.getName());

	/**
	 *
	 * @param hostName printer host name
	 * @param ticket_key ticket
	 * @param seat new ticket seat, 0: no change
	 */
	public static void reprint_ticket(String hostName, int ticket_key, int seat) throws Exception {
		// Any failure is logged here and rethrown to the caller.
		try {
			log.info("reprint ticket_key=" + ticket_key);

			TicketBak ticketBak = new TicketBak();

			ticketBak.ticketBean_wk = TicketFactory.selectTicket_by_key(ticket_key);
			// An unknown key returns silently and nothing is printed.
			if(ticketBak.ticketBean_wk == null) return;

			// A seat of 0 or less means no change. A new seat is saved before the items are read
			// and printed, so the reprint carries it.
			if(seat > 0 && seat != ticketBak.getTicketSeat()) {
				log.info("update seat to " + seat);
				ticketBak.setTicketSeat(seat);
				TicketFactory.writeTicket(ticketBak.ticketBean_wk);
			}

			ticketBak.ticketItemBeans_wk = TicketFactory.selectTicketItem_by_key(ticket_key);

			// A null host falls back to the configured printer host.
			if(hostName == null) {
				hostName = Helper.singleton().obteniaCfg.getHostName();
			}

			ticketBak.print_this_ticket(hostName, null);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			throw e;
		}
	}

	public static void change_ticket_seat(int ticket_key, String seat) throws Exception {
		TicketBean ticketBean = TicketFactory.selectTicket_by_key(ticket_key);
		ticketBean.setTSeat(seat);
		TicketFactory.writeTicket(ticketBean);
	}

	/**
	 *
	 * @param ticket_key ticket
	 * @param printTicket true: print
	 * @param hostName printer host name
	 */
	public static void delete_ticket(int ticket_key, boolean printTicket,
									 String hostName) throws Exception {
		log.info("deleting ticket_key=" + ticket_key);
		/**@todo il codice abbisogna di refactor specie se si aggiungono i workflow di servizio/area */
		String sql_select =
			  "select * from ticket,ticketitem where ticket_key=item_ticket and ticket_key=" + ticket_key;

		DbSelect dbSelect = new DbSelect(sql_select);

		ArrayList areaList = new ArrayList();
		TicketBean ticketBean = null;

		ArticleCache articleCache = ArticleCache.singleton();

		// The join yields one row per item. A ticket with no items gives no rows and is reported
		// as not found below.
		try {
		while(dbSelect.rs.next()) {

			Integer area = dbSelect.rs.getInt("item_area");
			// Each area is listed once, in the order it is first seen. The kill print uses this
			// list.
			if(areaList.indexOf(area) == -1) {
				areaList.add(area);
			}

			// The ticket columns repeat on every row, so the bean is built from the first row
			// only.
			if(ticketBean == null) {
				ticketBean = new TicketBean(dbSelect.rs);
			}

			// Status 5 or 90 marks a ticket already cancelled. Its stock is not returned again and
			// no kill print is made.
			if(ticketBean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_PARK
			|| ticketBean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_DELETED) {
				//scontrino gia' cancellato (quindi anche stampato)
				printTicket = false;
			} else {
				//ogni articolo presente restituisce la quantita' al magazzino
				ArticleBean articleBean = articleCache.articleData(dbSelect.rs.getInt("item_art"));
				if(articleBean != null) {
					// The item quantity goes back to stock on the select's own connection.
					// Articles missing from the cache are skipped.
					ArticleFactory.write_incdec_art_qt(dbSelect.conn, articleBean,
							dbSelect.rs.getInt("item_qt"));
				}
			}
		}
		} finally {
			dbSelect.close();
		}

		if(ticketBean == null) {
			throw new Exception("Ticket #" + ticket_key + " non trovato");
		}

		if(printTicket) {
			if(hostName == null) {
				hostName = Helper.singleton().obteniaCfg.getHostName();
			}
			if(hostName != null) {
				PrintTicket.ticketKiller(hostName, ticketBean, areaList);
			}
		}

		// The ticket is marked deleted last, after the stock is returned and the print is made.
		TicketFactory.markTicketDeleted(ticket_key);
	}

	/**
	 * change ticket status to "in-pay"
	 *
	 * @param ticket_key ticket
	 */
	public static void cambia_in_pay_ticket(int ticket_key) throws Exception {
		log.info("pay ticket_key=" + ticket_key);
		// Status 20 is in-pay.
		TicketFactory.payTicket(ticket_key, 20);
	}

	/**
	 * change ticket status to "pay later"
	 *
	 * @param ticket_key ticket
	 */
	public static void cambia_in_paylater_ticket(int ticket_key) throws Exception {
		log.info("pay ticket_key=" + ticket_key);
		// Status 10 is pay-later.
		TicketFactory.payTicket(ticket_key, 10);
	}

	/**
	 * load ticket in TicketOne for modifications
	 *
	 * @param ticket_key ticket
	 * @param status reload status: 0: inserted, 20: in-pay
	 */
	public static void ticket_reload_and_delete(int ticket_key, int status) throws Exception {
		try {
			log.info("reload ticket_key=" + ticket_key);
			//((scontrino su cassa, cancellato, stampa a comanda))__(ricarica modifica aggiunta somma, stampa a comanda,
			// cancella num 1, ripristina a 5, calcola)

			TicketBak ticketBak = new TicketBak();

			ticketBak.ticketBean_wk = TicketFactory.selectTicket_by_key(ticket_key);
			if(ticketBak.ticketBean_wk == null) return;

			// The items must be read before delete_ticket marks the stored ticket deleted.
			ticketBak.ticketItemBeans_wk = TicketFactory.selectTicketItem_by_key(ticket_key);

			//pseudoTicketClone(alla fine del processo non sara' cancellato ma in stato in-pay)
			ticketBak.ticketBean_wk.pseudoTicketClone();
			//Select Ticket dal db ripristinando la stuts del ticket da 5 (annullato) a 20 (in pagamento) o 0 (inserito)
			ticketBak.ticketBean_wk.setTicket_stus(status);

			for(TicketItemBean ticketItem : ticketBak.ticketItemBeans_wk) {
				ticketItem.pseudoClone();
			}

			// The stored ticket is deleted without a print and its stock is returned. Only the
			// in-memory copy, with the given status, remains for editing.
			delete_ticket(ticket_key, false, null);

			// reset() installs an empty TicketBak and notifies listeners. The loaded copy then
			// replaces it, and a second notify shows it.
			TicketOne.singleton().reset();
			TicketOne.singleton().ticketBak = ticketBak;
			TicketOne.singleton().fireListeners(true);
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception", e);
			throw e;
		}
	}
}
