/*
 * Holds one ticket while it is built: a header bean and an ordered list of item rows, which
 * callers edit by index and which are then priced, saved and printed. The add, modifier and
 * quantity methods change rows in place, and many remove a row and append a new one at the end, so
 * indices held by a caller can go stale after any change. saveAndPrintBak is the final step. It
 * reprices the rows (area sequences, mdg promotions, then discounts spread over type-10 rows),
 * writes the ticket through TicketFactory once per copy, prints each copy unless it is parked, and
 * resets the header with pseudoTicketClone after each copy. Article types drive pricing: 20 forces
 * the total, 40 adds a percentage discount, 50 a fixed discount, and 70 carries an mdg promotion.
 */
package obtenia.biz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.GenCache;
import obtenia.dao.ScodaFactory;
import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.dao.WaiterBean;
import obtenia.dao.WaiterFactory;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.json.JSONObject;

public final class TicketBak {
	private static Logger log = Logger.getLogger(TicketBak.class.getName());

	/**
	 * Header of the ticket being built; status, seat, waiter and note are set by the setup
	 * methods, and the amounts are filled in by saveAndPrintBak.
	 */
	TicketBean ticketBean_wk = null;
	/**
	 * Item rows in display order; callers address them by index, removals shift later indices
	 * down, and new rows go to the end.
	 */
	ArrayList<TicketItemBean> ticketItemBeans_wk = null;

	public TicketBak() throws Exception {
		ticketBean_wk = new TicketBean();
		ticketItemBeans_wk = new ArrayList<TicketItemBean>();
		// The starting status depends only on this config flag; ecam_setup_ticket or
		// setup_order_by_self may later overwrite it with any positive status.
		if(Helper.singleton().obteniaCfg.isRegProperty("ticket.payment.now"))
			ticketBean_wk.setTicket_stus(TicketBean.TICKET_STUS_PAID);
		else
			ticketBean_wk.setTicket_stus(TicketBean.TICKET_STUS_TOPAY);
	}

	public int size() {
		return ticketItemBeans_wk.size();
	}

	/**
	 * The index comes straight from the caller; ArrayList.get throws IndexOutOfBoundsException
	 * outside 0..size()-1 instead of returning null.
	 */
	public TicketItemBean ticketItem(int i) {
		return ticketItemBeans_wk.get(i);
	}
	
	/** peschiamo il totale del ticket direttamente dagli item,
	 * attenzione le somme delle voci non comprendono gli sconti che vengono sottratti solo dal totale.
	 *  */
	public int getTotal() throws Exception {
		int rawtotal = 0;
		int forcetotal=0;
		int artdiscountperc = 0;
		int artdiscountfix = 0;
		boolean forced = false;
		
		// Each row's line total (price times quantity) goes into one bucket by article type: 20
		// forced, 40 percentage discount, 50 fixed discount, anything else raw.
		for (int k = 0; k < ticketItemBeans_wk.size(); k++) {
			TicketItemBean titem = ticketItemBeans_wk.get(k);
			ArticleBean artbean = ArticleCache.singleton().selectArticleData(
					titem.getItemArt());
			if(artbean.getArtType()==20){
				forced=true; 
				forcetotal +=titem.getsold_price() * titem.getItem_qt();
			}else
			if (artbean.getArtType() == 40)
				artdiscountperc += titem.getsold_price() * titem.getItem_qt();
			else
			if (artbean.getArtType() == 50)
				artdiscountfix += titem.getsold_price() * titem.getItem_qt();
			else 
				rawtotal+=titem.getsold_price() * titem.getItem_qt();
		}
		log.fine("rawtotal="+rawtotal);
		log.fine("forcetotal="+forcetotal);
		log.fine("artdiscountperc="+artdiscountperc);
		log.fine("artdiscountfix="+artdiscountfix);

		// Any forced row makes the forced sum the whole total, so raw rows and discounts are
		// ignored.
		if(forced){
			return forcetotal;
		}
		
		if(artdiscountperc>0){
			// The percentage sum is scaled by 10000: a raw total of 2000 with a type-40 line of
			// 1000 gives 2000*1000/10000 = 200 off, leaving 1800, and the fixed sum is subtracted
			// after that.
			rawtotal = rawtotal - ((rawtotal*artdiscountperc)/10000);
		}
		if(artdiscountfix>0){
			rawtotal = rawtotal -artdiscountfix;
		}
		return rawtotal;
	}

	/**
	 * Appends a row that uses the caller's name, note and price in place of the catalog ones,
	 * while cauz and iva come from the catalog; it never merges with an existing row.
	 */
	public void addItemByWui(Integer q,Integer artkey,String name_me,String note_me,Integer prezzo_articolo) throws Exception {
		try{
		// The add is refused unless the configuration reports registration for 2.
		boolean regitrazione_aperta = Helper.singleton().obteniaCfg.hasRegistrationFor(2);
		if(regitrazione_aperta== false) {
			throw new Exception(I18n.PRO_NOT_REGISTRED+" "+I18n.OBTENIA_WWW_VISIT);
		}
		
		ArticleBean artbean = ArticleCache.singleton().selectArticleData(artkey);
		if (artbean == null)
			throw new IllegalArgumentException("art_key=" + artkey);
		
		// Articles flagged as unavailable are refused with a below-stock message.
		if (!artbean.isAvaiable()) {
			throw new Exception(I18n.s("Articolo") + " "
					+ artkey + " sotto scorta");
		}

		TicketItemBean titem = new TicketItemBean();
		titem.setItemArt(artbean.getArt_key());
		titem.setItemArtDesc(name_me);
		titem.setModifierDesc(note_me);
		titem.setItemArea(artbean.getArtArea());
		titem.setItem_qt(q);

		titem.setsold_price(prezzo_articolo);
		titem.setItem_cauz_price(artbean.getArt_cauz_price());
		titem.setItem_iva_perce(artbean.getArt_iva_perce());
		ticketItemBeans_wk.add(titem);
		}catch(Exception ee){
			// Logs the exception and rethrows the same one, so the caller still sees the failure.
			log.log(Level.SEVERE, "exception",ee);
			throw ee;
		}
	}

	/**
	 * The header stores the seat description, not its key; a non-positive key or an unknown seat
	 * sets it to null.
	 */
	public void setTicketSeat(int seat_key) throws Exception {
		if (seat_key > 0) {
			SeatBean seatbean = GenCache.singleton().seatData(seat_key);
			if (seatbean != null) {
				ticketBean_wk.setTSeat(seatbean.getSeatDesc());
			} else {
				ticketBean_wk.setTSeat(null);
			}
		} else {
			ticketBean_wk.setTSeat(null);
		}
	}

	/**
	 * Reverses setTicketSeat by scanning the seat keys for the first one whose description equals
	 * the stored text; 0 means no seat, an empty description, or a name no longer in the cache.
	 */
	public int getTicketSeat() throws Exception {
		String ticl_seat = ticketBean_wk.getTSeat();
		if (ticl_seat != null && ticl_seat.equals("") == false) {
			Integer seat_keys[] = GenCache.singleton().seatKeys();
			for (Integer seat_key1 : seat_keys) {
				if (ticl_seat.equals(GenCache.singleton().seatData(seat_key1)
						.getSeatDesc())) {
					return seat_key1;
				}
			}
			return 0;
		} else
			return 0;
	}

	public String getTicketSeatDesc() {
		return ticketBean_wk.getTSeat();
	}

	/**
	 * Saves a new seat that has only its description set and returns the key read from the bean
	 * after writeSeat.
	 */
	public static int create_new_seat(String seat_name) throws Exception {
		log.info("create_new_seat seat_name=" + seat_name);
		SeatBean ybean1 = new SeatBean();
		ybean1.setSeatDesc(seat_name);
		SeatFactory.writeSeat(ybean1);
		return ybean1.getSeatKey();
	}

	/**
	 * Overwrites header fields only with meaningful arguments (positive keys and status, a
	 * non-empty note); any other argument leaves the current value, and an unknown waiter key is
	 * ignored.
	 */
	public void ecam_setup_ticket(int seat_key, int waiter_key, int status,
			String ticket_note) throws Exception {

		if (seat_key > 0) {
			SeatBean seat = GenCache.singleton().seatData(seat_key);
			ticketBean_wk.setTSeat(seat.getSeatDesc());
		}

		if (waiter_key > 0) {
			WaiterBean yw = WaiterFactory.getWaiter(waiter_key);
			if (yw != null)
				ticketBean_wk.setTWaiter(yw.getWaiterDesc());
		}

		if (status > 0) {
			ticketBean_wk.setTicket_stus(status);
		}

		if (ticket_note != null && !ticket_note.equals(""))
			ticketBean_wk.setTNote(ticket_note);
	}

	/**
	 * Same pattern as ecam_setup_ticket: only a positive status, seat key or delivery epoch
	 * replaces the current header value.
	 */
	public void setup_order_by_self(int status, int seat_key,
			int delivery_epoch, String ticket_self_json) throws Exception {
		log.info("setup_order_by_self stus " + status + " tav " + seat_key
				+ " js " + ticket_self_json);

		if (status > 0) {
			ticketBean_wk.setTicket_stus(status);
		}

		if (seat_key > 0) {
			SeatBean seat = GenCache.singleton().seatData(seat_key);
			ticketBean_wk.setTSeat(seat.getSeatDesc());
		}

		if (delivery_epoch > 0)
			ticketBean_wk.setTicket_consegna_epoch(delivery_epoch);

		// The text must start with '{' and continue on one line, because matches needs the whole
		// string and . excludes line terminators. The JSONObject is built only so that malformed
		// JSON throws before it is stored; otherwise the stored JSON stays unchanged.
		if (ticket_self_json != null
				&& ticket_self_json.matches("^[{].+") == true) {
			@SuppressWarnings("unused")
			JSONObject jo = new JSONObject(ticket_self_json);
			ticketBean_wk.setTicket_self_json(ticket_self_json);
		}
	}

	/** return the idx of the item */
	public int addItem_one(Integer qt, Integer art_key, boolean incrementa_se_esiste)
			throws Exception {
		// Only rows of this article with no modifier text are candidates. The first such row is
		// removed, and when incrementa_se_esiste is false its quantity is simply replaced by qt.
		// For example, an existing row of 2 plus qt 1 with incrementing gives a new row of 3 at
		// the end.
		ArticleBean artbean = ArticleCache.singleton().articleData(art_key);
		if (artbean == null) {
			throw new IllegalArgumentException("art_key=" + art_key);
		}

		// se l'articolo è già presente lo rimuovo e incremento la quantità
		for (int i = 0; i < ticketItemBeans_wk.size();i++) {
			TicketItemBean titem = ticketItemBeans_wk.get(i);
			if (titem.getItemArt().equals(art_key)) {
				if (titem.getModifierDesc() != null) {
					continue;
				}
				
				if (incrementa_se_esiste == true)
					qt = new Integer(titem.getItem_qt().intValue() + qt.intValue());

				ticketItemBeans_wk.remove(i);
				break;
			}
		}

		// A resulting quantity of zero or less leaves the old row removed and returns 0 without
		// adding a row.
		if (qt.intValue() > 0) {
			TicketItemBean titem = new TicketItemBean();
			titem.setItemArt(artbean.getArt_key());
			titem.setItemArtDesc(artbean.getShort_Desc());
			titem.setItemArea(artbean.getArtArea());
			titem.setItem_qt(qt);

			titem.setsold_price(artbean.getArt_sell_priceX());
			titem.setItem_cauz_price(artbean.getArt_cauz_price());
			titem.setItem_iva_perce(artbean.getArt_iva_perce());
			ticketItemBeans_wk.add(titem);
			// The new row always goes last, so its index is size()-1.
			return ticketItemBeans_wk.size()-1;
		} 
		return 0;
	}
	
	
	/**
	 * Rows added here carry zero price, cauz and iva; reprice_mdg later gives them catalog values
	 * plus a share of the promotion when their modifier text holds the mdg code.
	 */
	public void addItem_mdg(String distinta_modificatori, int qantita, int art_key) throws Exception {
		// A row matches only when its modifier text equals distinta_modificatori exactly. Its
		// quantity is always added, so a negative qantita lowers it: 2 plus -2 gives 0, and the
		// row is dropped without a replacement.
		ArticleBean artbean = ArticleCache.singleton().articleData(art_key);
		if (artbean == null) {
			throw new IllegalArgumentException("art_key=" + art_key);
		}
		
		// se l'articolo è già presente lo rimuovo e incremento la quantità
		for (int i = 0; i < ticketItemBeans_wk.size();i++) {
			TicketItemBean titem = ticketItemBeans_wk.get(i);
			if (titem.getItemArt().equals(art_key)) {
				if (titem.getModifierDesc() == null || ! titem.getModifierDesc().equals(distinta_modificatori)) {
					continue;
				}
				qantita = qantita + titem.getItem_qt().intValue() ;
				ticketItemBeans_wk.remove(i);
				break;
			}
		}

		if (qantita > 0) {
			TicketItemBean titem = new TicketItemBean();
			titem.setItemArt(artbean.getArt_key());
			titem.setItemArtDesc(artbean.getShort_Desc());
			titem.setModifierDesc(distinta_modificatori);
			titem.setItemArea(artbean.getArtArea());
			titem.setItem_qt(qantita);
			titem.setsold_price(0);
			titem.setItem_cauz_price(0);
			titem.setItem_iva_perce(0);
			ticketItemBeans_wk.add(titem);
		} 
	}


	/** return the idx of the item */
	public int addItem_coupon(Integer art_key, String ticket_coupon)
			throws Exception {
		// Each coupon gets its own row with quantity 1 and catalog prices; rows are never merged,
		// not even for the same coupon.
		ArticleBean artbean = ArticleCache.singleton().articleData(art_key);
		if (artbean == null) {
			throw new IllegalArgumentException("art_key=" + art_key);
		}

		int qt =1;
		
		log.fine("addItem_coupon "+art_key+" qt "+qt);
		
		if (qt > 0) {
			TicketItemBean titem = new TicketItemBean();
			titem.setItemArt(artbean.getArt_key());
			titem.setItemArtDesc(artbean.getShort_Desc());
			titem.setItemArea(artbean.getArtArea());
			titem.setItem_qt(qt);

			titem.setsold_price(artbean.getArt_sell_priceX());
			titem.setItem_cauz_price(artbean.getArt_cauz_price());
			titem.setItem_iva_perce(artbean.getArt_iva_perce());
			titem.setItem_coupon(ticket_coupon);
			ticketItemBeans_wk.add(titem);
			return ticketItemBeans_wk.size()-1;
		} 
		return -1;
	}

	/**
	 * Applies a modifier to a single unit. If the row holds more than one, a one-unit copy is
	 * appended at the end, the original keeps qt-1, and the copy receives the modifier and the
	 * price change.
	 */
	public void addModifier(int ticket_item_index, String modres, int rprice,
			boolean ecam_update_price) throws Exception {
		TicketItemBean titem = ticketItem(ticket_item_index);

		if (titem == null)
			throw new IllegalArgumentException("idx=" + ticket_item_index);

		int item_qt = titem.getItem_qt();

		if (item_qt > 1) {
			TicketItemBean titem2 = titem.item_dupl_me();
			titem.setItem_qt(item_qt - 1);
			titem2.setItem_qt(1);
			ticketItemBeans_wk.add(titem2);
			titem = titem2;
		}

		// ogni modificatore è preceduto da + o -
		// es.
		// ketchup +mayo -senape
		//
		// se il modificatore è già presente se ne
		// inverte il simbolo che lo precede
		// (e il segno del prezzo se da + passa a -)

		if (titem.getModifierDesc() == null) {
			titem.setModifierDesc("+" + modres);
		} else {
			StringBuffer modific_odif = new StringBuffer(
					titem.getModifierDesc());
			int new_modif_index = modific_odif.indexOf(modres);
			// When the modifier is not found, or is found at position 0 with no sign before it, it
			// is appended with a plus sign.
			if (new_modif_index == -1 || new_modif_index == 0) {
				titem.setModifierDesc(modific_odif + " +" + modres);
			} else {
				// The sign before the match is flipped, and a change from plus to minus negates
				// rprice; for example, "+ketchup" with rprice 50 becomes "-ketchup" and adds -50.
				char precedente = modific_odif.charAt(new_modif_index - 1);
				if (precedente == '+') {
					modific_odif.setCharAt(new_modif_index - 1, '-');
					rprice = (-rprice);
				} else {
					modific_odif.setCharAt(new_modif_index - 1, '+');
				}
				titem.setModifierDesc(modific_odif.toString());
			}
		}
		// With ecam_update_price the rprice, possibly negated, replaces the row price; otherwise
		// it is added to the row price.
		if(ecam_update_price)
			titem.setsold_price(rprice);
		else
			titem.setsold_price(titem.getsold_price()+ rprice);
	}

	/**
	 * Splits the opposite way from addModifier. The copy appended at the end keeps qt-1 and stays
	 * unmodified, while the row at the given index drops to 1 and gets modres as its whole
	 * modifier text and rprice as its price.
	 */
	public void setModifier(int ticket_item_index, String modres, int rprice)
			throws Exception {
		TicketItemBean titem = ticketItem(ticket_item_index);

		if (titem == null)
			throw new IllegalArgumentException("idx=" + ticket_item_index);

		int item_qt = titem.getItem_qt();

		if (item_qt > 1) {
			TicketItemBean titem2 = titem.item_dupl_me();
			titem2.setItem_qt(item_qt - 1);
			ticketItemBeans_wk.add(titem2);
			titem.setItem_qt(1);
		}
		titem.setModifierDesc(modres);
		titem.setsold_price(rprice);
	}

	public void removeItemAtIndex(int ticket_item_index) throws Exception {
		ticketItemBeans_wk.remove(ticket_item_index);
	}

	public void incItem_qt(int ticket_item_index) throws Exception {
		setItem_qt(ticket_item_index, 1, true);
	}

	public void decItem_qt(int ticket_item_index) throws Exception {
		setItem_qt(ticket_item_index, -1, true);
	}

	/**
	 * With incrementa, q is a change to the current quantity; otherwise it is the new quantity. A
	 * result of zero or less removes the row and shifts later indices, so decItem_qt on a row of 1
	 * deletes it.
	 */
	public void setItem_qt(int ticket_item_index, int q, boolean incrementa)
			throws Exception {
		TicketItemBean titem = ticketItem(ticket_item_index);
		if (titem == null)
			throw new IllegalArgumentException("idx=" + ticket_item_index);
		int nq = q;
		if (incrementa)
			nq = nq + titem.getItem_qt().intValue();
		if (nq > 0) {
			titem.setItem_qt(nq);
		} else {
			ticketItemBeans_wk.remove(ticket_item_index);
		}
	}

	public void setItem_prezzo(int ticket_item_index, int p) throws Exception {
		TicketItemBean titem = ticketItem(ticket_item_index);
		if (titem == null)
			throw new IllegalArgumentException("idx=" + ticket_item_index);
		titem.setsold_price(p);
	}

	/**
	 * Returns the header object itself, so changes made through it affect this ticket.
	 */
	public TicketBean ticketData() {
		return ticketBean_wk;
	}

	/**
	 * c is the number of copies to write; with c of 0 or less nothing is saved and null is
	 * returned. Otherwise the key of the first saved ticket is returned.
	 */
	public Integer saveAndPrintBak(String from_ecam, String user, int c,
			String mypretico) throws Exception {

		try{
		String obtenia_reg=Helper.singleton().obteniaCfg.getRegistrationName();
		// Without a registration name, saving is refused once 50 or more tickets exist.
		if(obtenia_reg == null &&  TicketFactory.countTicket()>= 50){
			throw new Exception(I18n.OBTENIA_NOT_REGISTRED + "\n" +
					"Max "
					+ I18n.s("Ticket") + ": "
					+ 50);
		}
		
		// The drawer opens before the empty-cart check, so an empty ticket that is not parked
		// still opens it and then returns null.
		if (ticketBean_wk.getTicket_stus() != TicketBean.TICKET_STUS_PARK) {
			PrintTicket.openDrawer(from_ecam);
		}

		Integer rets = null;
		if (ticketItemBeans_wk.size() <= 0) {
			return rets;
		}

		//01. riprezzo e sconti 
		//02. stampa ticket
		//03. stampa fiscale
		//04. svuotamento biglietto
		
		
		// passo 01:
		// reprice
		int[] totticket = reprice_sconti_e_mdg();
		
		// passo 01:
		// scrittura del ticket
		ticketBean_wk.setTicketAmount(totticket[0]);
		// The amount holds the raw total and the discount is stored separately; with a forced
		// article, raw minus discount equals the forced total.
		ticketBean_wk.setTicket_discount(totticket[1]);
		ticketBean_wk.setTHostName(from_ecam);
		ticketBean_wk.setTUser(user);
		
		// Sorting runs after repricing, so rows split during repricing are ordered too.
		if(Helper.singleton().obteniaCfg.isRegProperty("ticket.artrows.sort", true))
			riordina_righe_ticket();
		
		for (int i = 0; i < c; ++i) {
			
			try {
			// The third argument is true for every status except parked.
			TicketFactory.createTicket(ticketBean_wk,
				ticketItemBeans_wk,
				ticketBean_wk.getTicket_stus() 
					!= TicketBean.TICKET_STUS_PARK);
			} catch (Exception refused) {
				// rollback: se nulla e' salvato il ticket resta nuovo, e il carrello com'era
				if (rets == null)
					ticketBean_wk.pseudoTicketClone();
				// If the first copy fails, the header is reset with pseudoTicketClone before
				// rethrowing; a failure on a later copy rethrows without that reset.
				throw refused;
			}
			
			// imposto la chiave (si restituisce la chiave del primo ticket)
			if (rets == null) {
				// Only the first copy's key is kept for the return value.
				rets = ticketBean_wk.getTicketKey();
			}
			
			// passo 02
			// stampa ticket
			if (ticketBean_wk.getTicket_stus() != TicketBean.TICKET_STUS_PARK) {
				// Parked tickets are saved but not printed here, neither to the order printers nor
				// to the fiscal register.
				print_this_ticket(from_ecam, mypretico);
			}
			
			// passo 04
			// serve un bel clone pseudo identico
			ticketBean_wk.pseudoTicketClone();
		}
		return rets;
		}catch(Exception ee){
			log.log(Level.SEVERE, "exception",ee);
			throw ee;
		}
	}

	/**
	 * Sends the order to the printers, passing this object so the rows are read from it, then
	 * sends the header to the fiscal register.
	 */
	public void print_this_ticket(String from_ecam, String stampante_1)
					throws Exception {
			PrintTicket
					.print_comande_to_printers(from_ecam, this,
							stampante_1);
			PrintTicket.print_fiscale_to_registratore_ife(ticketBean_wk);
	
	}
	
	
	/**
	 * Sorts rows by the position of their article in ArticleCache.articleKeys(), and an article
	 * not found there gets -1 and sorts first. Collections.sort is stable, so rows of the same
	 * article keep their order. The key array is fetched again on every comparison, and any
	 * exception makes the pair compare as equal.
	 */
	private void riordina_righe_ticket() {
		log.fine("riordina_righe_ticket");
		Collections.sort(this.ticketItemBeans_wk, new Comparator<TicketItemBean>() {
			public int compare(TicketItemBean arg0, TicketItemBean arg1) {
				try{
					Integer[] art_keys =  ArticleCache.singleton().articleKeys();
					int aidx1=-1,aidx2=-1;
					for (int i = 0; i < art_keys.length; i++){
						if(aidx1 == -1 && arg0.getItemArt().equals(art_keys[i]))
							aidx1=i;
						if(aidx2 == -1 && arg1.getItemArt().equals(art_keys[i]))
							aidx2=i;
						if(aidx1 != -1 && aidx2 != -1)
							break;
					}
					return aidx1-aidx2;
				}catch(Exception exception){
					log.warning("riordina_righe_ticket exc="+exception);
				}
				return 0;
			}
		});
	}
	
	
	/**
	 * Works in four steps that change the rows: assign area sequences and split rows where needed,
	 * apply mdg promotions, sum the totals by type, then spread the discount over type-10 rows.
	 * Returns {raw total, total discount}.
	 */
	private int[] reprice_sconti_e_mdg() throws Exception {
		HashMap<Integer, String> area_toda = new HashMap<Integer, String>();
		ScodaFactory sf= new ScodaFactory();
		
		ArrayList<TicketItemBean> itembeans = new ArrayList<TicketItemBean>();
		
		// sequenza
		for (int inum = 0; inum < ticketItemBeans_wk.size(); inum++) {
			TicketItemBean titem = ticketItemBeans_wk.get(inum);
			
			// singolarizzo questi articoli
			
			AreaBean abean = AreaCache.singleton().areaData(titem.getItemArea());
			String n = null;
			// Area sequence type 0 gets no sequence. Types 40 and 50 split a row of quantity n
			// into n rows of 1, each with its own sequence. Any other type shares one sequence per
			// area within this ticket.
			if(abean.getArea_seq_type()==0){
				n=null;
			}else
				if(abean.getArea_seq_type() == 40 
						|| abean.getArea_seq_type() == 50 ){
					if (titem.getItem_qt()>1){
						int mem = titem.getItem_qt();
						titem.setItem_qt(1);
						// The copies are appended to the list, and the loop reads size() on each
						// pass, so they are visited later and get their own sequence; at quantity
						// 1 they are not split again.
						for (int jj=0;jj<(mem-1);jj++){
							TicketItemBean tii = titem.item_dupl_me();
							ticketItemBeans_wk.add(tii);
						}
					}
					n = sf.scoda_next_sequence(0, abean);
			}else {
				n = area_toda.get(titem.getItemArea());
				if (n == null) {
					n = sf.scoda_next_sequence(0, abean);
					area_toda.put(titem.getItemArea(), n);
				}
			}
			titem.setItem_scoda_seq(n);
		}
			

		find_and_reprice_mdg();
		
		
		// fare un po di sconti
		int rawtotal = 0;
		boolean forced = false;
		int forcetotal = 0;
		int artdiscountperc = 0;
		int artdiscountfix = 0;
		
		// Keeps the description of a forced article whose catalog price is 0, with the last one
		// winning if there are several; it is later appended to every type-10 row's modifier text.
		String forced_zero_price_art_desc = "";
		
		for (int k = 0; k < ticketItemBeans_wk.size(); k++) {
			TicketItemBean titem = ticketItemBeans_wk.get(k);
			ArticleBean artbean = ArticleCache.singleton().selectArticleData(
					titem.getItemArt());
			if(artbean.getArtType()==20){
				forced=true;
				forcetotal += titem.getsold_price() * titem.getItem_qt();
				if(artbean.getArt_sell_priceX() == 0)
					forced_zero_price_art_desc=artbean.getShort_Desc();
			}else if(artbean.getArtType()==40)
				artdiscountperc += titem.getsold_price() * titem.getItem_qt();
			else if(artbean.getArtType() == 50)
				artdiscountfix += titem.getsold_price() * titem.getItem_qt();
			else 
				rawtotal += titem.getsold_price() * titem.getItem_qt();
		}
		log.fine("rawtotal="+rawtotal);
		log.fine("forcetotal="+forcetotal);
		log.fine("artdiscountperc="+artdiscountperc);
		log.fine("artdiscountfix="+artdiscountfix);

		// With no discount rows, the raw total is returned untouched unless a forced row exists
		// alongside a positive raw total.
		if(artdiscountperc<=0 && artdiscountfix <=0 ){
			if(!(forced && rawtotal>0)){
				return new int[]{rawtotal,0};
			}
		}
		
		// lo sconto complessico da fare
		int totdiscount = 0;
		// se hai articoli forzati un importo corretto equivale
		// al totalegenerale=totaleraw-totaleforzati
		if(forced) totdiscount = rawtotal - forcetotal;
		else {
			// Without forced rows, the percentage and fixed discounts add up and are capped at the
			// raw total; with forced rows the discount is raw minus forced.
			if(artdiscountperc>0)
				totdiscount+= (rawtotal*artdiscountperc)/10000;
			if(artdiscountfix>0)
				totdiscount+= artdiscountfix;
			if(totdiscount > rawtotal)
				totdiscount = rawtotal;
		}
		log.info("totdiscount="+totdiscount);

		int totreq = 0;
		TicketItemBean titem_max_row=null;
		for (int i = 0; i < ticketItemBeans_wk.size(); i++) {
			TicketItemBean titem = ticketItemBeans_wk.get(i);
			ArticleBean artbean1 = ArticleCache.singleton().selectArticleData(titem.getItemArt());
			
			// Every row that is not type 10 (forced, discount, promotion and others) is zeroed, so
			// only type-10 rows carry a price and a discount.
			if(artbean1.getArtType()!=10){
				titem.setsold_price(0);
				titem.setItem_cauz_price(0);
				titem.setItem_iva_perce(0);
				continue;
			}
			
			// Each share is a truncated whole percentage applied to the line total: a discount of
			// 250 on a raw total of 1500 gives 25000/1500 = 16, so a 1000 line gets 160 and a 500
			// line gets 80, totalling 240.
			int sc = (int) ( ((totdiscount*100)/rawtotal)*(titem.getsold_price() * titem.getItem_qt()) )/100;
			
			log.info("sc="+sc+" totdiscount="+totdiscount+" titem.getsold_price="+titem.getsold_price()+" titem.getItem_qt="+titem.getItem_qt()+
					" rawtotal="+rawtotal);
			
			titem.setItemDiscount(sc);
			
			if(forced && !forced_zero_price_art_desc.equals("")){
				String usr_desc = titem.getModifierDesc();
				String nuova_desc = "";
				if(usr_desc!=null && !usr_desc.equals("")){
					nuova_desc=usr_desc+" "+forced_zero_price_art_desc;
				} else
					nuova_desc=forced_zero_price_art_desc;
				titem.setModifierDesc(nuova_desc);
			}
			
			totreq +=sc;
			if (titem_max_row == null || titem_max_row.getItemDiscount() < titem
					.getItemDiscount()) {
				titem_max_row = titem;
			}
		}

		// The truncation leftover (10 in that example) goes to the row with the largest discount,
		// making it 170, so the row discounts sum to totdiscount; only a positive leftover is
		// applied.
		int diffaround = totdiscount - totreq;
		log.fine("arrot="+diffaround);

		// il resto degli arrotondamenti va sulla riga con lo sconto maggiore
		if (titem_max_row != null && diffaround > 0) {
			titem_max_row.setItemDiscount(diffaround
				+ titem_max_row.getItemDiscount());
		}
		log.fine("forcetotal="+forcetotal);
		
		return new int[]{rawtotal,totdiscount};
	}
	
	
	/**
	 * For each type-70 row whose modifier holds mdg followed by digits, its line total becomes the
	 * promotion amount spread by reprice_mdg, and the row's own price is then zeroed so the amount
	 * is not counted twice.
	 */
	private void find_and_reprice_mdg() throws Exception {
		// The greedy leading .* makes the match take the last mdg code in the text: "x mdg3 mdg12"
		// gives mdg12. The match ignores case, so "MDG12" also yields mdg12.
		final Pattern p = Pattern.compile(".*mdg(\\d+).*", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		
		for (int inum = 0; inum < ticketItemBeans_wk.size(); inum++) {
			TicketItemBean titem = ticketItemBeans_wk.get(inum);
			ArticleBean artbean = ArticleCache.singleton().selectArticleData(
					titem.getItemArt());
			
			if(artbean.getArtType()!=70){
				continue;
			}

			if(titem.getModifierDesc() == null)
				continue;

			Matcher m = p.matcher(titem.getModifierDesc());
			if(m.matches()){
				String mdgcode = "mdg"+m.group(1);
				int toda = titem.getsold_price() * titem.getItem_qt();
				reprice_mdg(mdgcode, toda);
				titem.setsold_price(0);
			}else
				log.severe("mdg not found ModifierDesc="+titem.getModifierDesc());
			
		}
	}

	/**
	 * Matches type-10 rows whose modifier holds the code as a whole word, so mdg1 does not match
	 * mdg12.
	 */
	private void reprice_mdg(String code, int totprom) throws Exception {
		final Pattern p = Pattern.compile(".*\\b"+code+"\\b.*", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
		int tot = 0;
		ArrayList<TicketItemBean> itemss = new ArrayList<TicketItemBean>();
		ArrayList<Integer> itemssp = new ArrayList<Integer>();
		for (int inum = 0; inum < ticketItemBeans_wk.size(); inum++) {
			TicketItemBean titem = ticketItemBeans_wk.get(inum);
			ArticleBean artbean = ArticleCache.singleton().selectArticleData(
					titem.getItemArt());
			if(artbean.getArtType()!=10){
				continue;
			}
			
			if(titem.getModifierDesc() != null && p.matcher(titem.getModifierDesc()).matches()){
				// The row's current price is kept aside to be added back after its share, while
				// its price, cauz and iva are reset to catalog values.
				int prxm = titem.getsold_price();

				titem.setsold_price(artbean.getArt_sell_priceX());
				titem.setItem_cauz_price(artbean.getArt_cauz_price());
				titem.setItem_iva_perce(artbean.getArt_iva_perce());
				
				tot+=(titem.getsold_price())*titem.getItem_qt();
				itemss.add(titem);
				itemssp.add(Integer.valueOf(prxm));
			}
		}
		
		int inc = 0;
		for (int i = 0; i < itemss.size(); i++) {
			TicketItemBean item = itemss.get(i);
			// Shares follow the catalog line totals and are truncated, and the last row absorbs
			// any shortfall. With 1000 spread over lines of 300 and 400 (quantity 2), the shares
			// are 428 and 571, and the last becomes 1000-428 = 572, which is 286 per unit plus its
			// kept price.
			int sc = (totprom * (item.getsold_price() * item.getItem_qt()) / tot);
			
			log.info("reprice a "+i+" sc="+sc+" inc="+inc+" mdg="+totprom);

			if(i == (itemss.size()-1) && (inc+sc)< totprom) sc = totprom - inc;
			inc +=sc;

			log.info("reprice b "+i+" sc="+sc+" inc="+inc+" mdg="+totprom);
			
			// The per-unit share is integer-divided by the quantity, so an odd share on a quantity
			// of 2 loses one unit.
			if(item.getItem_qt()>0)
				item.setsold_price(sc/item.getItem_qt()+
					itemssp.get(i));
			
		}
	}

	

}
