/*
 * Builds per-article sales summaries from completed tickets and renders them either as an HTML
 * fragment or as receipt text on each eligible printer. makeSumqt queries joined ticket and item
 * rows and folds them through addTicSumqt into one TicSumqt per article. It then orders that list
 * by each article's position in ArticleCache. computeSumqt and printSumqt walk the list the same
 * way, emitting a subtotal whenever the area changes and a grand total at the end. Selection can
 * be narrowed to the current business day, to one hostname and to one user, with * meaning all.
 */
package obtenia.biz;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Logger;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.printer.PrinterInterface;
import obtenia.printer.PrinterManager;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

public final class CashingSubqt {

	private static Logger log=Logger.getLogger(CashingSubqt.class.getName());

	/**
	 * Formats the moment the report is produced, not when the tickets were issued.
	 */
	private static SimpleDateFormat sdfTimestamp=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static SimpleDateFormat dmhm=new SimpleDateFormat("HH:mm");
	
	/**
	 * item_user may be empty for the header, but makeSumqt calls equals on both filters, so
	 * neither may be null; * selects every hostname or every user.
	 */
	public static String computeSumqt(String item_hostname, String item_user, boolean just_today_ticket) throws Exception {
		ArrayList<TicSumqt> subtqtList=makeSumqt(item_hostname, item_user, just_today_ticket);

		StringBuffer sb=new StringBuffer();

		//inizio note normali...
		sb.append("<h2>");
		sb.append(Helper.singleton().obteniaCfg.getRegProperty("party.name"));
		sb.append("</h2>");
		sb.append("\n");
		
		if (just_today_ticket)
			sb.append("* Parziale quotidiano <b>"+item_hostname+"</b><br/>\n");
		else
			sb.append("* Totali <b>"+item_hostname+"</b><br/>\n");

		sb.append("* "+sdfTimestamp.format(new Date())+"<br/>\n");
		if (item_user!=null && !item_user.equals(""))
			sb.append("* "+item_user);
		
		sb.append("<br/><br/>\n");
		
		int totaleTicket_item_price=0;
		int totaleTicket_cauzioni=0;

		int sub_item_price=0;
		int sub_cauzioni=0;
		TicSumqt subtqt=null;
		// -1 marks that no area has been seen yet; the first entry's area replaces it.
		int subtqt_area=-1;
		// l'ultimo giro (subtqt==null) chiude il subtotale dell'ultima area
		for (int ip=0; ; ip++) {
			subtqt=null;
			if (ip<subtqtList.size()) {
				subtqt=(TicSumqt)subtqtList.get(ip);
				if (subtqt_area==-1)
					subtqt_area=subtqt.item_area;
			}
			// A subtotal block closes when the area differs from the previous entry or the list is
			// exhausted. Example: areas 1,1,2 give SUBTOT for area 1 before the third entry and
			// SUBTOT for area 2 on the final pass. Only consecutive entries are compared, so an
			// area split by the sort appears in more than one block. An empty list still emits one
			// SUBTOT with description null and amount 0.
			if (subtqt==null || subtqt.item_area!=subtqt_area) {
				String subtqt_area_desc=null;
				if (subtqt_area!=-1) {
					AreaBean areaBean=AreaCache.singleton().areaData(subtqt_area);
					// An area missing from AreaCache leaves the description null, which
					// String.format renders as the text null.
					if (areaBean!=null)
						subtqt_area_desc=areaBean.getAreaDesc();
				}
				// chiude l'area precedente
				sb.append("<hr/>\n");
				sb.append(String.format("SUBTOT %s %s %s",subtqt_area_desc,Helper.singleton().obteniaCfg.getRegProperty("party.currency"),
					CentInteger.toString(sub_item_price,true)));
				sb.append("<br/>\n");
				sb.append("<br/>\n");

				if (subtqt==null)
					break;
				subtqt_area=subtqt.item_area;
				sub_item_price=0;
				sub_cauzioni=0;
			}

			// aggiungi al parziale
			sb.append(String.format("%04d %s = %s",subtqt.qt,subtqt.item_artdesc,
				CentInteger.toString(subtqt.sum_price,true)));
			sb.append("<br/>\n");
			// Deposit amounts are kept out of the sold amount and totalled separately below.
			sub_item_price+=subtqt.sum_price;
			sub_cauzioni+=subtqt.sum_cauz;
			totaleTicket_item_price+=subtqt.sum_price;
			totaleTicket_cauzioni+=subtqt.sum_cauz;
		}

		// totali
		sb.append("<hr/>\n");
		sb.append(String.format("TOTALE (incassato) %s %s",Helper.singleton().obteniaCfg.getRegProperty("party.currency"),
			CentInteger.toString(totaleTicket_item_price,true)));
		sb.append("<br/>\n");
		// The deposits line appears only when some deposit was collected.
		if (totaleTicket_cauzioni!=0) {
			sb.append(String.format("(cauzioni %s %s)",Helper.singleton().obteniaCfg.getRegProperty("party.currency"),
				CentInteger.toString(totaleTicket_cauzioni,true)));
			sb.append("<br/>\n");
		}

		// finestra risultati
		return sb.toString();
	}
	
	/**
	 * stampa il sommario dei biglietti
	 * @param item_hostname
	 * @param item_user
	 * @param just_today_ticket
	 * @throws Exception
	 */
	public static void printSumqt(String item_hostname, String item_user, boolean just_today_ticket) throws Exception {
		ArrayList<TicSumqt> subtqtList=makeSumqt(item_hostname, item_user, just_today_ticket);
		
		// stampa le stampanti abilitate
		ArrayList<PrinterBean> printerList=PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName());
		// Only enabled, non-fiscal printers flagged for other documents receive a report; if there
		// are none, nothing is printed after the query.
		for (PrinterBean printerBean : printerList) {
			if (!printerBean.isPrn_Enabled())
				continue;
			if (printerBean.isPrn_fiscale())
				continue;
			if (!printerBean.isPrn_docs_altro())
				continue;
			log.info(""+printerBean.getPrn_driver());

			PrinterInterface printerInterface=PrinterManager.instance_PrinterInterface(printerBean);
			
			printerInterface.add_standard_header("",true);

			if (just_today_ticket)
				printerInterface.add_text_ife("* Parziale quotidiano "+item_hostname,-3);
			else
				printerInterface.add_text_ife("* Totali "+item_hostname,-3);

			if (item_user!=null && !item_user.equals(""))
				printerInterface.add_text("* "+item_user);
			
			printerInterface.add_text("");
			printerInterface.add_text("");
			
			int totaleTicket_item_price=0;
			int totaleTicket_cauzioni=0;

			int sub_item_price=0;
			int sub_cauzioni=0;
			TicSumqt subtqt=null;
			int subtqt_area=-1;
			// l'ultimo giro (subtqt==null) chiude il subtotale dell'ultima area
			for (int ip=0; ; ip++) {
				subtqt=null;
				if (ip<subtqtList.size()) {
					subtqt=(TicSumqt)subtqtList.get(ip);
					if (subtqt_area==-1)
						subtqt_area=subtqt.item_area;
				}
				if (subtqt==null || subtqt.item_area!=subtqt_area) {
					String subtqt_area_desc=null;
					if (subtqt_area!=-1) {
						AreaBean areaBean=AreaCache.singleton().areaData(subtqt_area);
						if (areaBean!=null)
							subtqt_area_desc=areaBean.getAreaDesc();
					}
					printerInterface.add_text("------------------------------------------");
					// Rows use fixed columns of 4 for quantity, 26 for description and 10 for
					// amount, which makes 42 characters with the separators.
					printerInterface.add_text(String.format("%4s %-26s=%10s","","SUBTOT "+subtqt_area_desc,
						CentInteger.toString(sub_item_price,true)));
					printerInterface.add_text("");
	
					if (subtqt==null)
						break;
					subtqt_area=subtqt.item_area;
					sub_item_price=0;
					sub_cauzioni=0;
				}
	
				// aggiungi al parziale
				String artdesc=subtqt.item_artdesc;
				// Descriptions longer than 26 characters are cut so the row keeps its width; %-26s
				// only pads and never truncates.
				if (artdesc.length()>26)
					artdesc=artdesc.substring(0,26);
				printerInterface.add_text(String.format("%4d %-26s=%10s",subtqt.qt,artdesc,CentInteger.toString(subtqt.sum_price,true)));
				sub_item_price+=subtqt.sum_price;
				sub_cauzioni+=subtqt.sum_cauz;
				totaleTicket_item_price+=subtqt.sum_price;
				totaleTicket_cauzioni+=subtqt.sum_cauz;
			}
			
			// totali
			printerInterface.add_text("==========================================");
			printerInterface.add_text(String.format("%4s %-26s=%10s","","TOTALE (incassato)",CentInteger.toString(totaleTicket_item_price,true)));
			printerInterface.add_text("");
			if (totaleTicket_cauzioni!=0) {
				printerInterface.add_text(String.format("(cauzioni %s %s)",Helper.singleton().obteniaCfg.getRegProperty("party.currency"),
					CentInteger.toString(totaleTicket_cauzioni,true)));
				printerInterface.add_text("");
			}
			
			// The trailing credit line is left out when the configuration reports isNoleggio.
			if (!Helper.singleton().obteniaCfg.isNoleggio()) {
				printerInterface.add_text("    by www.pos-vendor.example");
				printerInterface.add_text("");
			}
			
			printerInterface.add_standard_footer(true);

			PrinterManager.print_flow_4(printerBean, printerInterface);
		}
	}
	
	/**
	 * somma le quantità per subtotali
	 * @param item_hostname
	 * @param item_user
	 * @param just_today_ticket
	 * @return subtotal list
	 * @throws Exception
	 */
	private static ArrayList<TicSumqt> makeSumqt(String item_hostname, String item_user, boolean just_today_ticket) throws Exception {
		
		Connection con=DbUtils.getConnection();
		try {
			// Only tickets with status 20, 22 or 25 are summed; each row pairs a ticket with one
			// of its items, so a ticket contributes once per item.
			String sql="select * from ticket,ticketitem where ticket_key=item_ticket and ticket_stus in (20,22,25)";
			if (just_today_ticket) {
			// solo quelli di oggi - check data
			Calendar gc=Calendar.getInstance();
			// The business day starts at the configured ticket.midnight hour. Example with
			// ticket.midnight=5: at 03:00 on day D the cutoff is D-1 05:00, and at 14:00 it is D
			// 05:00. The cutoff is compared in seconds since the epoch.
			if (gc.get(Calendar.HOUR_OF_DAY) < Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"))
				gc.add(Calendar.DATE, -1);
			gc.set(Calendar.HOUR_OF_DAY, Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"));
			gc.set(Calendar.MINUTE, 0);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			sql+=" and ticket_cepoch>="+gc.getTimeInMillis()/1000;
			}
			// Filter values are quoted through DbUtils.quoteSql before being appended to the SQL.
			if (!item_hostname.equals("*"))
				sql+=" and t_hostname="+DbUtils.quoteSql(item_hostname);
			if (!item_user.equals("*"))
				sql+=" and t_user="+DbUtils.quoteSql(item_user);
			// This ordering decides which description each summary keeps, because addTicSumqt
			// overwrites it on every row.
			sql+=" order by item_artdesc";
			
			log.fine("makeSum "+sql);
			
			ArrayList<TicSumqt> subtqtList=new ArrayList<TicSumqt>();

			DbSelect db=new DbSelect(con, sql);
			while (db.rs.next()) {
				addTicSumqt(subtqtList, db.rs);
			}
			db.close();

			// Re-sorts by each article's position in ArticleCache.articleKeys(). The sort is
			// stable, so articles with equal positions keep the query order. Articles absent from
			// the cache get -1 and come first, and a cache failure makes the pair compare equal.
			Collections.sort(subtqtList,new Comparator<TicSumqt>() {
				public int compare(TicSumqt o1, TicSumqt o2) {
					int i1=-1;
					int i2=-1;
					try {
						Integer[] ia=ArticleCache.singleton().articleKeys();
						for (int i=0; i<ia.length && (i1==-1||i2==-1); i++) {
							if (i1==-1 && o1.item_art==ia[i].intValue())
								i1=i;
							if (i2==-1 && o2.item_art==ia[i].intValue())
								i2=i;
						}
					} catch (Exception e) {
						log.warning("compare TicSumqt exc="+e);
						return 0;
					}
					return i1-i2;
				}
			});

			return subtqtList;

		} catch (Exception e) {
			// The connection is closed in every case by the finally block.
			throw e;
		} finally {
			DbUtils.closeConnection(null,null,con);
		}
	}

	/**
	 * aggiunge un ticketitem al sommario articoli
	 * @param subtqtList
	 * @param itemRs
	 * @throws Exception
	 */
	private static void addTicSumqt(ArrayList<TicSumqt> subtqtList, ResultSet itemRs) throws Exception {

		int sub_item_art=itemRs.getInt("item_art");

		int subtqt_item_area=itemRs.getInt("item_area");
		// The cached article's area takes precedence over the area stored on the ticket item; the
		// stored area is used only when the article is not in the cache.
		ArticleBean articleBean=ArticleCache.singleton().articleData(sub_item_art);
		if (articleBean!=null)
			subtqt_item_area=articleBean.getArtArea();
		
		TicSumqt subtqt=null;
		// Linear search keeps exactly one summary per article key.
		for (int it=0; it<subtqtList.size(); it++) {
			TicSumqt subtqti=(TicSumqt)subtqtList.get(it);
			if (subtqti.item_art==sub_item_art) {
				subtqt=subtqti;
				break;
			}
		}
		
		if (subtqt==null) {
			// nuovo record
			subtqt=new TicSumqt();
			subtqt.item_art=sub_item_art;

			subtqtList.add(subtqt);
		}

		// Area and description are overwritten on each row, so the last row read for an article
		// decides them.
		subtqt.item_area=subtqt_item_area;
		subtqt.qt+=itemRs.getInt("item_qt");
		// Example: sold_price 250, item_qt 3 and item_discount 50 add 700; the discount is
		// subtracted once per row, not per unit.
		subtqt.sum_price+=itemRs.getInt("sold_price")*itemRs.getInt("item_qt") - itemRs.getInt("item_discount");
		subtqt.sum_cauz+=itemRs.getInt("item_cauz_price")*itemRs.getInt("item_qt");
		subtqt.item_artdesc=itemRs.getString("item_artdesc");
	}
	
	/**
	 * Mutable accumulator for one article, holding quantity, net sold amount and deposit amount
	 * across all matched rows.
	 */
	private static class TicSumqt {
		int item_art;
		int item_area;
		int qt=0;
		int sum_price=0;
		int sum_cauz=0;
		
		String item_artdesc;
	}
}
