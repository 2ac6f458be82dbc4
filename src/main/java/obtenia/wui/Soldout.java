/*
 * Builds sales totals from ticket data. compose_soldout reads the request parameters, turns blank
 * values into null and passes them to composeContextSoldout, which builds a SQL query over joined
 * ticket and ticketitem rows, runs it and folds each row into Subtot accumulators through
 * calculateBreakMap and addSubtot. Rows are grouped by time bucket (from modula), then by a break
 * key chosen by bkgroupby, then by article description, with a grand total kept alongside. The
 * results go into the caller's pgContex map under timeList, totalMap and filters. The two
 * comparator classes rank values by their position in the cache key order.
 */
package obtenia.wui;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.DbUtils;
import obtenia.util.CommaField;
import obtenia.util.Helper;

public class Soldout {
	private static Logger log = Logger.getLogger(Soldout.class.getName());

	public void compose_soldout(HashMap pgContex, Map<String, String> requestParams) throws Exception {
		try {
			// The area filter is rebuilt from the Integer values CommaField returns, e.g. [3, 7]
			// becomes "3,7"; with no values area_csv stays null and no area condition is added.
			Integer area_list[] = new CommaField(requestParams.get("area_csv")).getIntegerList();
			log.info("area_list=" + area_list);

			String area_csv = null;
			for (int idx = 0; area_list != null && idx < area_list.length; idx++) {
				if (area_csv == null) {
					area_csv = "" + area_list[idx];
				} else {
					area_csv = area_csv + "," + area_list[idx];
				}
			}

			String param_fromdate = requestParams.get("fromdate");
			Calendar fromdate_c = null;
			if (param_fromdate != null && !"".equals(param_fromdate)) {
				fromdate_c = Helper.singleton().parse_isodate_to_calendar(param_fromdate);

			}
			String param_todate = requestParams.get("todate");
			Calendar todate_c = null;
			if (param_todate != null && !"".equals(param_todate)) {
				todate_c = Helper.singleton().parse_isodate_to_calendar(param_todate);
			}

			String param_hhfrequency = requestParams.get("hhfrequency");
			// The default of 24 gives one bucket per day; modula treats 168 (week) and 720 (month)
			// specially and floors the hour for any other value.
			int hhfrequency = 24;
			if (param_hhfrequency != null && !param_hhfrequency.equals("")) {
				hhfrequency = Integer.parseInt(param_hhfrequency);
			}
			boolean w_dettaglio = "1".equals(requestParams.get("w_dettaglio")) ? true : false;

			// Blank parameters become null here, so composeContextSoldout only has to treat null
			// as "no filter".
			String stus = requestParams.get("stus");
			if ("".equals(stus))
				stus = null;
			String user = requestParams.get("user");
			if ("".equals(user))
				user = null;
			String host_csv = requestParams.get("host_csv");
			String host_list[] = null;
			if (host_csv != null && !host_csv.equals("")) {
				host_list = host_csv.split(",");
			}
			log.info("host_list=" + host_list);
			String customer = requestParams.get("customer");
			if ("".equals(customer))
				customer = null;
			String t_seat = requestParams.get("seat");
			if ("".equals(t_seat))
				t_seat = null;
			String t_waiter = requestParams.get("waiter");
			if ("".equals(t_waiter))
				t_waiter = null;

			String filter_category = requestParams.get("filter_category");
			if ("".equals(filter_category))
				filter_category = null;
			String inart = requestParams.get("inart");
			if ("".equals(inart))
				inart = null;
			// inart_all switches the category and article filters from matching single items to
			// matching whole tickets.
			boolean inart_all = "1".equals(requestParams.get("inart_all")) ? true : false;
			String bkgroupby = requestParams.get("bkgroupby");

			composeContextSoldout(pgContex, area_csv, fromdate_c, todate_c, hhfrequency, w_dettaglio ? 1 : 0, stus,
					user, host_list, customer, t_seat, t_waiter, filter_category, inart, inart_all, bkgroupby);
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
			throw e;
		}
	}

	private void composeContextSoldout(HashMap pgContex, String area_csv, Calendar fromdate_c, Calendar todate_c,
			int hhfrequency, int detail, String param_stus, String param_user, String host_list[], String customer,
			String t_seat, String t_waiter, String filter_category, String inart_param, boolean inart_all,
			String bkgroupby) throws Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rst = null;
		String sql = null;
		StringBuffer sqlcond = new StringBuffer();
		ArrayList<String> arlst_artkeys = new ArrayList<>();
		try {
			conn = DbUtils.getConnection();
			stmt = conn.createStatement();
			// Every later condition is appended with a leading " and " onto this join.
			sql = "select * from ticket, ticketitem where ticket_key=item_ticket";
			// Area and status conditions are collected apart and appended after all other filters;
			// they apply whether or not the registration check below passes.
			if (area_csv != null) {
				arlst_artkeys.add("item_art in (" + "select art_key from article " + "where art_area in ("
						+ area_csv + "))");
			}
			if (param_stus != null) {
				arlst_artkeys.add("ticket_stus=" + Integer.parseInt(param_stus));
			} else {
				arlst_artkeys.add("ticket_stus in (10,20,22,25)");
			}
			// The date, host, user, customer, seat, waiter, category and article filters are added
			// only when registration 1 is present; otherwise only area and status narrow the
			// query.
			boolean regEnteredB = Helper.singleton().obteniaCfg.hasRegistrationFor(1);
			if (regEnteredB) {
				if (fromdate_c != null) {
					// Shifts the start by the ticket.midnight hours, e.g. a fromdate at 00:00 with
					// an offset of 4 becomes 04:00 that day; this changes the caller's Calendar
					// object, and the bound is compared in epoch seconds.
					fromdate_c.add(GregorianCalendar.HOUR_OF_DAY,
							Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"));
					sqlcond.append(" and ticket_cepoch >= " + (fromdate_c.getTimeInMillis() / 1000));
				}
				if (todate_c != null) {
					todate_c.add(GregorianCalendar.HOUR_OF_DAY,
							Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"));
					// The extra day makes the exclusive upper bound the end of the to-date's
					// shifted day, so that whole day is included.
					todate_c.add(GregorianCalendar.DATE, 1);

					sqlcond.append(" and ticket_cepoch < " + (todate_c.getTimeInMillis() / 1000));
				}
				if (host_list != null) {
					String hostjoin = "";
					// Each host is quoted and comma-joined; if the split yields no elements, no
					// host condition is added.
					for (int idx = 0; idx < host_list.length; idx++) {
						if (!hostjoin.equals("")) {
							hostjoin = hostjoin + ",";
						}
						hostjoin = hostjoin + "" + DbUtils.quoteSql(host_list[idx]);
					}
					if (!hostjoin.equals("")) {
						sqlcond.append(" and t_hostname in (" + hostjoin + ")");
					}
				}
				if (param_user != null) {
					sqlcond.append(" and t_user=" + DbUtils.quoteSql(param_user));
				}
				if (customer != null) {
					sqlcond.append(" and t_customer=" + DbUtils.quoteSql(customer));
				}
				if (t_seat != null) {
					sqlcond.append(" and t_seat=" + DbUtils.quoteSql(t_seat));
				}
				if (t_waiter != null) {
					sqlcond.append(" and t_waiter=" + DbUtils.quoteSql(t_waiter));
				}
				if (filter_category != null) {
					// Without inart_all only items of that category are counted; with it every
					// item of any ticket holding such an item is counted.
					if (!inart_all) {
						sqlcond.append(String.format(" and item_art in (select art_key from article where art_ctag=%s)",
								DbUtils.quoteSql(filter_category)));
					} else {
						sqlcond.append(String.format(
								" and ticket_key in (select item_ticket from ticketitem where item_art in (select art_key from article where art_ctag=%s))",
								DbUtils.quoteSql(filter_category)));
					}
				}
				if (inart_param != null) {
					if (!inart_all) {
						// A non-numeric inart throws NumberFormatException, which the outer catch
						// logs and rethrows.
						sqlcond.append(String.format(" and item_art = %d", Integer.parseInt(inart_param)));
					} else {
						sqlcond.append(String.format(
								" and ticket_key in (select item_ticket from ticketitem where item_art = %d)",
								Integer.parseInt(inart_param)));
					}
				}
			}
			for (String curEl : arlst_artkeys) {
				sqlcond.append(" and " + curEl);
			}
			// Ordering by time and then ticket key keeps each ticket's rows adjacent and brings
			// buckets in time order, which the ticket counting and bucket switching below rely on.
			sql = sql + sqlcond.toString() + " order by ticket_cepoch, ticket_key";
			log.info("sql=" + sql);
			rst = stmt.executeQuery(sql);
			int lastTicketKey = -1;
			ArrayList timeList = new ArrayList();
			Date start_date = null;
			HashMap time_map = null;
			// One Subtot is reused as scratch for the current row; addSubtot copies or adds its
			// values into the stored accumulators.
			Subtot subtot = null;
			subtot = new Subtot();
			int x = -1;
			int cnt = 0;
			HashMap totalCtx = new HashMap();
			while (rst.next()) {
				int ticket_key = rst.getInt("ticket_key");
				int ticket_stus = rst.getInt("ticket_stus");
				// ticketCnt is 1 only on a ticket's first row, so summed ticketCnt counts tickets
				// rather than items.
				if (ticket_key == lastTicketKey) {
					subtot.ticketCnt = 0;
				} else {
					subtot.ticketCnt = 1;
					lastTicketKey = ticket_key;
				}
				// ticket_cepoch is in seconds; multiplying by 1000L makes the millisecond value a
				// long.
				Date curTime = new Date(rst.getInt("ticket_cepoch") * 1000L);

				subtot.itemArtDesc = rst.getString("item_artdesc");
				// In detail mode the modifier is appended and any whitespace plus "mdg" plus
				// digits is removed, e.g. "Pizza mdg12" becomes "Pizza".
				if (detail == 1) {
					String modifier_desc = rst.getString("modifier_desc");
					if (modifier_desc != null && !modifier_desc.equals("")) {
						subtot.itemArtDesc = subtot.itemArtDesc + " " + modifier_desc;
					}
					subtot.itemArtDesc = subtot.itemArtDesc.replaceAll("\\s*mdg(\\d+)", "");
				}
				subtot.itemArtDesc = subtot.itemArtDesc.trim();
				subtot.qt = rst.getInt("item_qt");
				subtot.sold_price = rst.getInt("sold_price");
				subtot.item_cauz_price = rst.getInt("item_cauz_price");
				subtot.discountPrice = rst.getInt("item_discount");
				// freeCnt is 1 when a discount covers the whole line, e.g. qt 2 at 150 with
				// discount 300 gives 300 - 300 = 0, so the line counts as free.
				subtot.freeCnt = (subtot.discountPrice > 0 && (subtot.qt * subtot.sold_price) - subtot.discountPrice <= 0
						? 1
						: 0);
				Integer item_art = rst.getInt("item_art");
				// The area from the article cache replaces the row's item_area whenever the
				// article is known.
				ArticleBean aBean = ArticleCache.singleton().articleData(item_art);
				Integer item_area = rst.getInt("item_area");
				if (aBean != null) {
					item_area = aBean.getArtArea();
				}
				AreaBean areaBean = AreaCache.singleton().areaData(item_area);
				// An unknown area shows as its key between asterisks, e.g. "*5*".
				String areaDesc = areaBean != null ? areaBean.getAreaDesc() : "*" + item_area + "*";
				subtot.itemAreaDesc = areaDesc;
				// The category falls back to the area description when the article is unknown or
				// DbUtils.isnvl holds for its tag.
				if (aBean == null || DbUtils.isnvl(aBean.getArtCtag())) {
					subtot.itemArtCtag = areaDesc;
				} else {
					subtot.itemArtCtag = aBean.getArtCtag();
				}
				// bkgroupby picks the break key: "2" category, "3" host plus its configured
				// pc.meta description if any, "4" user, "5" seat, anything else the area
				// description.
				if ("2".equals(bkgroupby)) {
					subtot.itemBreakDesc = subtot.itemArtCtag;
				} else if ("3".equals(bkgroupby)) {
					String hostDesc = Helper.singleton().obteniaCfg
							.getRegProperty("pc.meta." + rst.getString("t_hostname") + ".desc");
					if (hostDesc != null) {
						subtot.itemBreakDesc = rst.getString("t_hostname") + " " + hostDesc;
					} else {
						subtot.itemBreakDesc = rst.getString("t_hostname");
					}
				} else if ("4".equals(bkgroupby)) {
					subtot.itemBreakDesc = rst.getString("t_user");
				} else if ("5".equals(bkgroupby)) {
					subtot.itemBreakDesc = rst.getString("t_seat");
				} else {
					subtot.itemBreakDesc = subtot.itemAreaDesc;
				}
				// A new bucket map is started when the rounded start changes; because rows come
				// sorted by time, buckets are appended in order and periods with no rows get no
				// entry.
				Date curStartTime = modula(curTime, hhfrequency);
				if (!curStartTime.equals(start_date)) {
					start_date = curStartTime;
					time_map = new HashMap();
					timeList.add(time_map);
					time_map.put("startDate", start_date);
				}
				// Each bucket map and totalCtx share one shape: breakSubtot for the bucket total
				// and breakMap for the per-break totals.
				Subtot timeSubtot = (Subtot) time_map.get("breakSubtot");
				if (timeSubtot == null) {
					timeSubtot = new Subtot();
					time_map.put("breakSubtot", timeSubtot);
				}
				addSubtot(timeSubtot, subtot, ticket_stus);

				Map artdesc_timum = (Map) time_map.get("breakMap");
				if (artdesc_timum == null) {
					// The case-insensitive TreeMap merges keys that differ only in case and keeps
					// them sorted alphabetically.
					artdesc_timum = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					time_map.put("breakMap", artdesc_timum);
				}
				calculateBreakMap(artdesc_timum, subtot, detail, ticket_stus);

				Subtot totalSubtot = (Subtot) totalCtx.get("breakSubtot");
				if (totalSubtot == null) {
					totalSubtot = new Subtot();
					totalCtx.put("breakSubtot", totalSubtot);
				}
				addSubtot(totalSubtot, subtot, ticket_stus);
				Map artdesc_total = (Map) totalCtx.get("breakMap");
				if (artdesc_total == null) {
					artdesc_total = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					totalCtx.put("breakMap", artdesc_total);
				}
				calculateBreakMap(artdesc_total, subtot, detail, ticket_stus);
				cnt++;
			}
			// With no matching rows an exception is thrown, so pgContex gets none of the result
			// keys.
			if (cnt > 0) {
				log.info("done rows=" + cnt);
			} else {
				throw new Exception("Non trovo nessun ticket secondo i filtri specificati");
			}
			if (sqlcond.equals("")) {
				pgContex.put("filters", "none");
			} else {
				// The filter text is sqlcond with each " and " turned into ", ", including the
				// area and status conditions appended above.
				pgContex.put("filters", sqlcond.toString().replaceAll(" and ", ", "));
			}
			pgContex.put("timeList", timeList);
			pgContex.put("totalMap", totalCtx);
		} catch (Exception e) {
			log.severe("ex=" + e + " sql=" + sql);
			throw e;
		} finally {
			// Result set, statement and connection are closed on success and on failure.
			DbUtils.closeConnection(rst, stmt, conn);
		}
	}

	/**
	 * Adds one row into a break map: the entry for subtot.itemBreakDesc holds "subtot" for the
	 * break total and "articleMap", a case-insensitive TreeMap of per-article Subtots, each
	 * created on first use.
	 */
	private void calculateBreakMap(Map<String, Map> breakMap, Subtot subtot, int detail, int ticket_stus)
			throws Exception {
		Map artdesc_age = breakMap.get(subtot.itemBreakDesc);
		if (artdesc_age == null) {
			artdesc_age = new HashMap();
			breakMap.put(subtot.itemBreakDesc, artdesc_age);
		}
		Subtot ageSubtot = (Subtot) artdesc_age.get("subtot");
		if (ageSubtot == null) {
			ageSubtot = new Subtot();
			artdesc_age.put("subtot", ageSubtot);
		}
		addSubtot(ageSubtot, subtot, ticket_stus);
		Map artMap = (Map) artdesc_age.get("articleMap");
		if (artMap == null) {
			artMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			artdesc_age.put("articleMap", artMap);
		}
		String artdesc_detail = subtot.itemArtDesc;
		// In detail mode the key becomes description, tab, unit price, so the same article sold at
		// different prices gets separate lines.
		if (detail == 1) {
			artdesc_detail = artdesc_detail + "\t" + subtot.sold_price;
		}
		Subtot articleSubtot = (Subtot) artMap.get(artdesc_detail);
		if (articleSubtot == null) {
			articleSubtot = new Subtot();
			artMap.put(artdesc_detail, articleSubtot);
		}
		addSubtot(articleSubtot, subtot, ticket_stus);
	}

	/**
	 * Descriptions and unit prices are overwritten by the latest source while counters add up. For
	 * example, qt 3 at 200 with deposit 50 and discount 100 adds 600 to sum_sold_price, 150 to
	 * sum_item_cauz_price and 100 to discountPrice.
	 */
	private Subtot addSubtot(Subtot targ, Subtot source, int ticket_stus) {
		targ.itemAreaDesc = source.itemAreaDesc;
		targ.itemArtDesc = source.itemArtDesc;
		targ.itemArtCtag = source.itemArtCtag;
		targ.itemBreakDesc = source.itemBreakDesc;
		targ.qt += source.qt;
		targ.sold_price = source.sold_price;
		targ.item_cauz_price = source.item_cauz_price;
		targ.discountPrice += source.discountPrice;
		// freeCnt is weighted by quantity, so a free line of qt 2 adds 2.
		targ.freeCnt += (source.freeCnt * source.qt);
		targ.ticketCnt += source.ticketCnt;
		targ.sum_sold_price += (source.sold_price * source.qt);
		// Status 22 rows are also summed into sum_elettro_price.
		if (ticket_stus == 22) {
			targ.sum_elettro_price += (source.sold_price * source.qt);
		}
		// Deposit is summed only for lines that are not free.
		if (source.freeCnt <= 0)
			targ.sum_item_cauz_price += (source.item_cauz_price * source.qt);
		return targ;
	}

	/**
	 * Rounds a time down to the start of its bucket in a day that begins ticket.midnight hours
	 * after midnight: it shifts back by that offset, truncates and shifts forward again.
	 */
	private Date modula(Date date_p, int hhfrequency) throws Exception {
		Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(date_p);
		cal.add(GregorianCalendar.HOUR_OF_DAY,
				-Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"));
		// 720 maps to the first day of the month at 00:00 and 168 to that week's Monday at 00:00;
		// otherwise the hour is floored, e.g. offset 4, frequency 6, 13:30 becomes 09:30, then
		// 06:00, then 10:00; a frequency of 0 throws ArithmeticException.
		if (hhfrequency == 30 * 24) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
		} else if (hhfrequency == 7 * 24) {
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
		} else {
			cal.set(java.util.Calendar.HOUR_OF_DAY, (cal.get(java.util.Calendar.HOUR_OF_DAY) / hhfrequency)
					* hhfrequency);
		}
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		cal.add(GregorianCalendar.HOUR_OF_DAY, Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"));
		return cal.getTime();
	}

	/**
	 * Orders area descriptions by their position in AreaCache key order; indexOf gives -1 for an
	 * unknown description, which puts it before all known ones.
	 */
	public final class AreaWeightCmp implements Comparator<String> {
		List<String> areaDescList = null;

		public AreaWeightCmp() throws Exception {
			areaDescList = new ArrayList();

			for (Integer key : AreaCache.singleton().areaKeys()) {
				areaDescList.add(AreaCache.singleton().areaData(key).getAreaDesc());
			}
		}

		public int compare(String desc1, String desc2) {
			return areaDescList.indexOf(desc1) - areaDescList.indexOf(desc2);
		}
	}

	/**
	 * Orders article keys by their position in the ArticleCache key array, with unknown keys
	 * (index -1) first.
	 */
	public final class ArtWeightCmp implements Comparator<Integer> {
		List<Integer> artKeys = null;

		public ArtWeightCmp() throws Exception {
			artKeys = Arrays.asList(ArticleCache.singleton().articleKeys());
		}

		public int compare(Integer artKey1, Integer artKey2) {
			return artKeys.indexOf(artKey1) - artKeys.indexOf(artKey2);
		}
	}

	/**
	 * One accumulator type serves as the per-row scratch value and as the bucket, break, article
	 * and grand totals; all amounts are integers.
	 */
	public final class Subtot {
		String itemAreaDesc;
		String itemArtDesc;
		String itemArtCtag;
		String itemBreakDesc;
		int qt = 0;
		int sold_price = 0;
		int item_cauz_price = 0;
		int sum_sold_price = 0;
		int sum_elettro_price = 0;
		int discountPrice = 0;
		int sum_item_cauz_price = 0;
		int freeCnt = 0;
		int ticketCnt = 0;

		public String getItemArtDesc() {
			return itemArtDesc;
		}

		public String getItemArtCtag() {
			return itemArtCtag;
		}

		public String getItemBreakDesc() {
			return itemBreakDesc;
		}

		public int getQt() {
			return qt;
		}

		public int getsold_price() {
			return sold_price;
		}

		public int getItem_cauz_price() {
			return item_cauz_price;
		}

		public int getDiscountPrice() {
			return discountPrice;
		}

		public int getsum_item_cauz_price() {
			return sum_item_cauz_price;
		}

		/**
		 * Net amount, e.g. sums of 600 sold, 100 discount and 150 deposit give 350.
		 */
		public int getRealPrice() {
			return sum_sold_price - discountPrice - sum_item_cauz_price;
		}

		/**
		 * Discount is taken off the status-22 sum and the result is clamped at 0, e.g. 80 with
		 * discount 100 gives 0.
		 */
		public int getElettroPrice() {
			return sum_elettro_price > discountPrice ? sum_elettro_price - discountPrice : 0;
		}

		public int getFreeCnt() {
			return freeCnt;
		}

		public int getTicketCnt() {
			return ticketCnt;
		}

	}
}
