package obtenia.biz;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.logging.Logger;

import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketItemBean;
import obtenia.util.CommaField;
import obtenia.util.Helper;

/**
 * model of ticket business editing
 */
public final class TicketOne {
	private static Logger log = Logger.getLogger(TicketOne.class.getName());
	private static TicketOne thesingleton = null;

	//nextval('ticket_seq') esce troppo presto
	//bak per editare con cancellazione successiva del ticket
	//si deve solo ricordare di ripristinare lo stato di pagato/non.pagato
	TicketBak ticketBak = null;

	/**
	 * While set, addItem2 adds every following article through addItem_mdg under this article's
	 * label.
	 */
	public ArticleBean mdg_ArticleBean = null;
	/**
	 * Group counter, shown as "mdg<n>" in labels. Only mdg_reset sets it back to 0.
	 */
	private int mdg_cnt = 0;

	/**
	 * Entries must be BizListener instances, because fireListeners casts each one.
	 */
	private ArrayList listeners = new ArrayList();

	/**
	 * The single instance is created on the first call and reused afterwards.
	 */
	public static TicketOne singleton() throws Exception {
		if(thesingleton == null) {
			thesingleton = new TicketOne();
		}
		return thesingleton;
	}

	private TicketOne() throws Exception {
		reset();
	}

	public int size() {
		return ticketBak.ticketItemBeans_wk.size();
	}

	public boolean isEmpty() {
		return ticketBak.ticketItemBeans_wk.size() <= 0;
	}

	public TicketItemBean ticketItem(int index) {
		return (TicketItemBean)ticketBak.ticketItemBeans_wk.get(index);
	}

	public int getTotal() throws Exception {
		return ticketBak.getTotal();
	}

	/**
	 * Starts an empty ticket, clears the mdg state and notifies listeners.
	 */
	public void reset() throws Exception {
		ticketBak = new TicketBak();

		mdg_reset();

		fireListeners(true);
	}

	/**
	 * With accelerators allowed, an article whose accelerator key is one character expands to
	 * every article sharing that key. Otherwise only artKey is added.
	 */
	public void addItem2(int itemQt, int artKey, boolean increment_qt,
						 boolean allowAcceleratorTicketInsert) throws Exception {

		log.fine("addItem2 " + artKey);
		ArrayList art_key_list = new ArrayList();

		if(allowAcceleratorTicketInsert) {
			//TODO select key from accelerator (article_cache o midtier)
			//key to the right article
			String acc_key = ArticleCache.singleton().selectArticleData(artKey).getAccKey();

			if(acc_key != null && acc_key.length() == 1) {
				art_key_list = ArticleCache.singleton().findArticleByAccKey2(acc_key);
				log.fine("add w_accelerator art_key_list=" + art_key_list);
				// A null lookup result for an accelerator key is an error, not an empty list.
				if(art_key_list == null) {
					throw new IllegalArgumentException("accelerator =" + acc_key + "=");
				}
			} else {
				art_key_list.add(new Integer(artKey));
			}
		} else {
			//utilizzato per coupon
			art_key_list.add(new Integer(artKey));
		}

		for(Integer art_id_top2 : (ArrayList<Integer>)art_key_list) {
			//TODO select data from article_cache (article_cache o midtier)
			ArticleBean cur_articleBean = ArticleCache.singleton().articleData(art_id_top2);
			// Keys not in the cache are logged and skipped.
			if(cur_articleBean == null) {
				log.warning("cur_articleBean key2=" + art_id_top2);
				continue;
			}

			// Type 70 opens a new mdg group. The article is added, its label goes on the last
			// item, and continue skips the generic add below. For a first group the label is
			// "<short desc> mdg1".
			if(cur_articleBean.getArtType().intValue() == 70) {
				//inserisci mdg

				log.info("mdg_ArticleBean " + mdg_ArticleBean);

				mdg_ArticleBean = cur_articleBean;
				mdg_cnt += 1;

				ticketBak.addItem_one(itemQt, art_id_top2.intValue(),
									  increment_qt);

				addModifier(-1, mdg_ArticleBean.getShort_Desc() + " " +
									"mdg" + mdg_cnt, 0, false);
				continue;

			} else if(cur_articleBean.getArtType().intValue() == 10
					  && cur_articleBean.getdaymenu_keys() != null &&
					  !cur_articleBean.getdaymenu_keys().equals("")) {

				// Type 10 with day-menu keys: each listed available article is added with quantity
				// 1 and labelled with this container's group. The container itself is still added
				// below.
				log.info("Includi by key2=" + art_id_top2);
				//cursore su articolo contenitore

				mdg_cnt += 1; //conservo il numero comanda per ycle in ticketItem

				//TODO mettere un flag per spiegare se include un singolo articolo o un'intera lista
				Integer[] daymenu_daymenu_keys = new CommaField(cur_articleBean.getdaymenu_keys()).getIntegerList();

				for(Integer daymenu_daymenu_key : daymenu_daymenu_keys) {

					ArticleBean daymenu_articleBean =
						  ArticleCache.singleton().articleData(daymenu_daymenu_key.intValue());

					if(daymenu_articleBean != null && daymenu_articleBean.isAvaiable()) {
						//non preoccuparti della quantita' del mdg
						//sei tu che l'hai inserita in riga

						int newTicketItem =
							  ticketBak.addItem_one(1, daymenu_daymenu_key.intValue(),
													true);

						//@todo il sottomenu (primo,secondo,ecc...) ha il suo sottogruppo di stampa?
						ticketBak.addModifier(newTicketItem,
											  cur_articleBean.getShort_Desc() + " " +
											  "mdg" + mdg_cnt, 0, false);
					} else {
						log.warning("addItem2 skip key3=" + daymenu_daymenu_key);
					}
				}
			}

			// While a group is open, even ordinary articles are added under the group label.
			if(mdg_ArticleBean != null) {
				ticketBak.addItem_mdg(mdg_ArticleBean.getShort_Desc() + " " +
									  "mdg" + mdg_cnt,
									  itemQt, art_id_top2.intValue());
			} else {
				ticketBak.addItem_one(itemQt, art_id_top2.intValue(),
									  increment_qt);
			}
		}

		fireListeners(true);
	}

	public void addItem2_coupon(int itemQt, String couponCode) throws Exception {

		log.fine("addItem2_coupon " + itemQt);

		int foo = ticketBak.addItem_coupon(new Integer(itemQt), couponCode);
		// -1 means the coupon was not added, so listeners are not notified.
		if(foo != -1) {
			fireListeners(true);
		}
	}

	/**
	 * Only the group article is cleared. The counter keeps running, so the next group gets a new
	 * number.
	 */
	public void mdg_off_ifn() {
		//off by-articol

		mdg_ArticleBean = null;
	}

	/**
	 * off by-comanda
	 */
	public void mdg_reset() {
		mdg_ArticleBean = null;
		mdg_cnt = 0;
	}

	public void addModifier(int item_index, String mText, int print_onprinter, boolean asPrefix) throws Exception {
		// -1 targets the last item. On an empty ticket the index becomes -1 and the call does
		// nothing.
		if(item_index == -1) item_index = ticketBak.size() - 1;
		if(item_index < 0) return;

		ticketBak.addModifier(item_index, mText, print_onprinter, asPrefix);

		fireListeners(true);
	}

	public void setModifier(int item_index, String mText, int print_onprinter) throws Exception {
		ticketBak.setModifier(item_index, mText, print_onprinter);

		fireListeners(true);
	}

	public void removeItemAtIndex(int index) throws Exception {
		ticketBak.ticketItemBeans_wk.remove(index);

		fireListeners(true);
	}

	public void incItem_qt(int item_index) throws Exception {
		setItem_qt(item_index, 1, true);
	}

	public void decItem_qt(int item_index) throws Exception {
		setItem_qt(item_index, -1, true);
	}

	public void setItem_qt(int item_index, int delta, boolean stoc161) throws Exception {
		ticketBak.setItem_qt(item_index, delta, stoc161);

		fireListeners(true);
	}

	public void setItem_prezzo(int item_index, int item_prezzo) throws Exception {
		ticketBak.setItem_prezzo(item_index, item_prezzo);

		fireListeners(true);
	}

	public TicketBean ticketData() {
		return ticketBak.ticketBean_wk;
	}

	/**
	 * The seat change does not notify listeners.
	 */
	public void setTicketSeat(int item_area) throws Exception {
		ticketBak.setTicketSeat(item_area);
	}

	public String getTicketSeatDesc() throws Exception {
		return ticketBak.getTicketSeatDesc();
	}

	/**
	 * finis ticket processing
	 *
	 * @param hasPaid payment mode
	 * @param printxml xml description of tickets to print
	 * @return true if the saved ticket is lucky
	 */
	public boolean saveAndPrintThis(int hasPaid, String printxml) throws Exception {

		Integer ticket_key_inserted =
			ticketBak.saveAndPrintBak(Helper.singleton().obteniaCfg.getHostName(), //ci pensa giu'
										   Helper.singleton().currentUserBean.getLoginId(),
										   hasPaid, printxml
			);
		// A null key means nothing was saved, and the ticket is then never lucky.
		if(ticket_key_inserted == null) return false;

		return LuckyTicket.isLucky(ticket_key_inserted, getTotal(), hasPaid);
	}

	/**
	 * from day to day TicketHelper of multiple ticket
	 * important differences:
	 * first, ticket will be found in db,
	 * having printTicket to true
	 *
	 * @param ticket_key ticket
	 */
	public void deleteAndPrint(int ticket_key) throws Exception {
		TicketHelper.delete_ticket(ticket_key, true, Helper.singleton().obteniaCfg.getHostName());
	}

	public static void openDrawer() throws Exception {
		PrintTicket.openDrawer(Helper.singleton().obteniaCfg.getHostName());
	}

	// BizEvent

	public void addListener(EventListener bizListener) {
		listeners.add(bizListener);
	}

	public void removeListener(EventListener bizListener) {
		listeners.remove(bizListener);
	}

	public void fireListeners(boolean isChanged) throws Exception {
		// Listeners are called in the order they were added.
		for(int i = 0; i < listeners.size(); i++) {
			((BizListener)listeners.get(i)).data_biz_changed(this);
		}
	}
}
