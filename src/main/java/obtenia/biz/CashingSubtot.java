package obtenia.biz;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.TicketBean;
import obtenia.printer.PrinterInterface;
import obtenia.printer.PrinterManager;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

/*
 *   tiene traccia dei ticket di singolo operatore (tra una sessione di login e l'altra)
 *   e genera un output di incasso/conteggio ticket
 */
public final class CashingSubtot {
	private static Logger log = Logger.getLogger(CashingSubtot.class.getName());

	private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static SimpleDateFormat dmhm = new SimpleDateFormat("HH:mm");

	/**
	 * genera il report delle vendite in html
	 * traccia le vendite di un hostname che possono essere relative o a tutti gli utenti (* come user) o al singolo utente
	 */
	public static String computeSum(String hostname, String user, boolean daily) throws Exception {
		// calcola i vari diversi <user, inizio, fine>
		ArrayList list = makeSum(hostname, user, daily);

		StringBuffer sb = new StringBuffer();
		sb.append("<h2>");
		sb.append(Helper.singleton().obteniaCfg.getRegProperty("party.name"));
		sb.append("</h2>");
		sb.append("\n");
		if (daily) {
			sb.append("* parziale quotidiano <b>" + hostname + "</b><br/>\n");
		} else {
			sb.append("* totali <b>" + hostname + "</b><br/>\n");
		}
		sb.append("* " + sdfTimestamp.format(new java.util.Date()) + "<br/>\n");
		sb.append("* " + user); // e' il nome utente
		sb.append("<br/><br/>\n");

		// Totals are in cents, as formatted by CentInteger; each ticket counts its amount net of
		// discount.
		int totcash = 0;
		int totcnt = 0;

		for (int i = 0; i < list.size(); i++) {
			TicSummer ts = (TicSummer)list.get(i);
			// A zero end time marks the period still open, which here can only be the last one; it
			// is closed at the current time so the report shows an end hour. This changes the
			// entry in the freshly built list.
			if (ts.todate_epoch == 0) {
				// prova a chiudere l'eventuale ultimo record con la ora corrente
				ts.todate_epoch = System.currentTimeMillis() / 1000;
			}

			// Epochs are in seconds; the long literal 1000l keeps the product in milliseconds from
			// overflowing int.
			sb.append(String.format("ore %s-%s <b>%s</b> <br/>&nbsp;&nbsp;&nbsp; %d ticket %s %s", dmhm.format(new java.util.Date(ts.fromdate_epoch * 1000l)), dmhm.format(new java.util.Date(ts.todate_epoch * 1000l)), ts.user, ts.tcnt, Helper.singleton().obteniaCfg.getRegProperty("party.currency"), CentInteger.toString(ts.amount,true))); 

			sb.append("<br/><br/>\n");
			totcnt += ts.tcnt;
			totcash += ts.amount;
		}

		sb.append("<hr/>\n");
		sb.append(String.format("%d ticket tot.incassato %s %s\n", totcnt, Helper.singleton().obteniaCfg.getRegProperty("party.currency"), CentInteger.toString(totcash,true))); 

		return sb.toString();
	}
	/**
	 * genera il report del totale vendite relativo ad un utente e ad un hostname
	 * e lo stampa sulle stampanti non fiscali abilitate dell'host corrente
	 */
	public static void printSum(String hostname, String user, boolean daily)  throws Exception {
		// calcola i vari diversi <user, inizio, fine>
		ArrayList list = makeSum(hostname, user, daily);

		ArrayList<PrinterBean> printers = PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName());
		for (PrinterBean pb : printers) {

			// stampa solo su quelle abilitate, non fiscali e abilitate ad altri documenti
			if (!pb.isPrn_Enabled())
				continue;
			if (pb.isPrn_fiscale()) 
				continue;
			if (!pb.isPrn_docs_altro())
				continue;
			
			log.info("printSum on " + pb.getPrn_driver());

			PrinterInterface pri = PrinterManager.instance_PrinterInterface(pb);
			pri.add_standard_header("", true);

			if (daily) {
				pri.add_text_ife("* parziale quotidiano " + hostname, -3);
			} else {
				pri.add_text_ife("* totali " + hostname, -3);
			}
			pri.add_text("* " + sdfTimestamp.format(new java.util.Date()));
			pri.add_text("* " + user);  // e' il nome utente
			pri.add_text("");

			pri.add_text("");

			int totcash = 0;
			int totcnt = 0;

			for (int i = 0; i < list.size(); i++) {
				TicSummer ts = (TicSummer)list.get(i);
				if (ts.todate_epoch == 0) {
					// prova a chiudere l'eventuale ultimo record con la ora corrente
					ts.todate_epoch = System.currentTimeMillis() / 1000;
				}

				// Same per-period line as the html report, but as plain text for the printer.
				pri.add_text(String.format("ore %s-%s %s *** %d ticket %s %s", dmhm.format(new java.util.Date(ts.fromdate_epoch * 1000l)), dmhm.format(new java.util.Date(ts.todate_epoch * 1000l)), ts.user, ts.tcnt, Helper.singleton().obteniaCfg.getRegProperty("party.currency"), CentInteger.toString(ts.amount,true))); 

				pri.add_text("");
				pri.add_text("");
				totcnt += ts.tcnt;
				totcash += ts.amount;
			}

			pri.add_text("---------------------------------------");

			pri.add_text(String.format("%d ticket tot.incassato %s %s", totcnt, Helper.singleton().obteniaCfg.getRegProperty("party.currency"), CentInteger.toString(totcash,true))); 

			pri.add_text("");

			pri.add_standard_footer(true);

			// assegna il documento al pool
			PrinterManager.print_flow_4(pb, pri);
		}

	}
  /**
   * One uninterrupted run of tickets by one user. An end of 0 means no later ticket by another
   * user has been seen yet.
   */
  private static class TicSummer {
	String user;
	long  fromdate_epoch = 0;
	long  todate_epoch = 0; // se 0 non ancora vista la chiusura
	int  amount = 0;
	int  tcnt = 0;
  }

	/**
	 * crea la struttura dati TicSummer che tiene una lista cronologica dei tickets per l'utente 
	 */
	private static ArrayList<TicSummer> makeSum(String hostname, String user, boolean daily)  throws Exception {
		// traccia le vendite di un utente tra una sessione di login e l'altra
		Connection dbcon = DbUtils.getConnection();
		try {
			String sql = "select * from ticket where ticket_stus in (20,22,25)";

			// The daily window starts at the hour set in ticket.midnight, not at 00:00. With
			// ticket.midnight=5, at 02:30 the start is yesterday 05:00 and at 14:00 it is today
			// 05:00.
			if (daily) {
				Calendar cal = Calendar.getInstance();

				// come ora di inizio prende quella della configurazione ticket.midnight
				if (cal.get(Calendar.HOUR_OF_DAY) < Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight")) 
					cal.add(Calendar.DATE, -1);
				
				cal.set(Calendar.HOUR_OF_DAY, Helper.singleton().obteniaCfg.intRegProperty("ticket.midnight"));
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				sql += " and ticket_cepoch>=" + (cal.getTimeInMillis() / 1000);
			}

			if (!hostname.equals("*")) // * significa per tutti gli host
				sql += " and t_hostname=" + DbUtils.quoteSql(hostname);

			if (!user.equals("*")) // * significa per tutti gli utenti
				sql += " and t_user=" + DbUtils.quoteSql(user);

			// addTicSummer expects tickets in chronological order, since each ticket closes other
			// users' open periods at its own epoch; this ordering by key is what supplies that.
			sql +=	" order by ticket_key";

			log.fine("makeSum " + sql);

			ArrayList<TicSummer> list = new ArrayList<TicSummer>();

			DbSelect dbSelect = new DbSelect(dbcon, sql);
			while (dbSelect.rs.next()) {
				TicketBean tb = new TicketBean(dbSelect.rs);
				// The amount added is the ticket amount minus its discount.
				addTicSummer(list, tb.getTUser(), tb.getTicket_cepoch(), tb.getTicketAmount().intValue() - tb.getTicket_discount().intValue());
			}
			dbSelect.close();

			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			DbUtils.closeConnection(null, null, dbcon);
		}
	}
	/*
	 * riempe lo storico: accumula il ticket nel periodo aperto dello stesso utente,
	 * chiude i periodi aperti di altri utenti o ne apre uno nuovo
	 */
	private static void addTicSummer(ArrayList<TicSummer> list, String user, int epoch, int amount) {
		TicSummer ts = null;
		
		for (int i = 0; i < list.size(); i++) {
			TicSummer tsinternal = (TicSummer)list.get(i);
			// Only one period is open at any time. A ticket of the same user extends it; a ticket
			// of a different user closes it at this epoch. With A at 100 and 150, B at 200 and A
			// at 300, the periods are A 100-200 (2 tickets), B 200-300 (1) and A from 300, still
			// open (1).
			if (tsinternal.fromdate_epoch <= epoch && (tsinternal.todate_epoch == 0 || tsinternal.todate_epoch > epoch)) {
				// in questo range ... verifica se e' lo stesso utente
				if (tsinternal.user.equals(user)) {
					ts = tsinternal;
					break;
				} else {
					// periodo di un altro utente: lo chiude a questo istante
					tsinternal.todate_epoch = epoch;
				}
			}
		}
		
		// A user returning after someone else gets a new period, so one user can show up several
		// times in the report.
		if (ts == null) {
			// nessun periodo aperto per questo utente: ne crea uno nuovo
			ts = new TicSummer();
			ts.user = user;
			ts.fromdate_epoch = epoch;

			list.add(ts);
		}

		// ora sono qui devo accumulare
		ts.amount += amount;
		ts.tcnt++;
	}


}// fine classe
