package obtenia.biz;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.dao.SmsPlayerBean;
import obtenia.dao.SmsPlayerFactory;
import obtenia.sms.SmsSender;
import obtenia.util.Censorer;
import obtenia.util.Helper;
import obtenia.util.NetUtils;

public final class CupidoSms {
	private static Logger log = Logger.getLogger(CupidoSms.class.getName());

	private static final boolean ENABLESMS = true;


	private static CupidoSms thesingleton = null;

	public static CupidoSms singleton() throws Exception {
		if (thesingleton == null)
			thesingleton = new CupidoSms();

		return thesingleton;
	}

// --------------------------------------------------------------------------------

	Random random;
	
	Pattern xplayerPattern = null;
	Pattern replayerPattern = null;

	private CupidoSms() throws Exception {
		random = new Random();
	}

	/**
	 * salva l'sms ricevuto come messaggio privato, risposta o messaggio pubblico
 	 * @return "OK " seguito dalla key in smswall
	 */
	public String storeAndEvaluateSms(String fromCell, String smsbody) throws Exception {
		// Empty input is still answered "OK 0", so the caller gets an acknowledgement with key 0
		// instead of an error.
		if (fromCell ==  null || "".equals(fromCell)) {
			log.warning("bad sms.from parameter");
			return "OK 0";
		}

		if (smsbody == null || "".equals(smsbody)) {
			log.warning("bad sms.smsbody parameter");
			return "OK 0";
		}

		log.fine("smsbody=" + smsbody + "=");

		Integer kkey = null;
		if (Helper.singleton().obteniaCfg.hasRegistrationFor(4) // registrazione cupido
			&&
			Helper.singleton().obteniaCfg.isRegProperty("sms.cupido.onoff")
			) {
			// verifica se e' in entrata un messaggio privato oppure un messaggio sul wall
			kkey = storeAndEvaluateSms_Cupido(fromCell, smsbody);
		} else {
			log.fine("cupido disabled");
		}
		// Anything not recognised as private or reply, including everything when cupido is off,
		// goes to the public wall.
		if (kkey == null) {
			kkey = savePublicSms(fromCell, smsbody);
		}

		// formato di risposta: "OK 9999" dove 9999 e' un id
		return "OK " + kkey;
	}

	/**
	 * accoda un sms da spedire al numero indicato
	 */
	public void sendOneSms(String tocell, String smstext) throws Exception {
		SmsBean sb = new SmsBean();

		sb.setToCell(tocell);
		sb.setSmsState(SmsBean.STATE_TOSEND);

		sb.setSmsInbox(smstext);
		sb.setSmsOutbox(Censorer.censore(smstext));

		SmsFactory.writeSms(sb);
	}

	/**
	 * valida i messaggi in attesa e spedisce quelli pendenti
	 */
	synchronized public void dePending() {
		try {
			manageGraylist();
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
		}

		try {
			sendPendingSms();
		} catch (Exception e) {
			log.log(Level.SEVERE, "failure", e);
		}
	}

// --------------------------------------------------------------------------------
	/**
	 * riconosce un messaggio privato verso un player o una risposta tramite smscode
 	 * @return the key in smswall, null se non e' ne' privato ne' una risposta
	 */
	private Integer storeAndEvaluateSms_Cupido(String fromCell, String smsbody) throws Exception {
		Integer kkey = null;

		if (xplayerPattern == null) {
			// Private message: up to three of x, n, r or a dot, optional spaces, then the player
			// number. "x 1234 ciao" and "1234 ciao" both give 1234. DOTALL lets the body span
			// several lines.
			xplayerPattern = Pattern.compile("^[xnr.]{0,3}\\s*(\\d+).*", java.util.regex.Pattern.DOTALL + java.util.regex.Pattern.CASE_INSENSITIVE);
		}

		if (replayerPattern == null) {
			// Reply code: exactly four characters from a set without I, O, 0 and 1. The first
			// character is a letter, and \b rejects a fifth word character. Matching ignores case.
			replayerPattern = Pattern.compile("^\\s*([ABCDEFGHJKLMNPQR][ABCDEFGHJKLMNPQR23456789STUVWXYZ]{3})\\b.*", java.util.regex.Pattern.DOTALL + java.util.regex.Pattern.CASE_INSENSITIVE);
		}


		// This is tried before the reply code, so a code such as "N234" is first read as a player
		// number. It only falls through to the reply check when no such player exists.
		Matcher matcher = xplayerPattern.matcher(smsbody);

		// messaggio x 1234 ...
		if (matcher.matches()) { // private message
			// prova a vedere se e' un player ...
			int toplayer = -1;
			try {
				// A digit run too long for int throws here; toplayer stays -1 and the message is
				// then treated as a possible reply.
				toplayer = Integer.parseInt(matcher.group(1));
			} catch (Exception e) {
				log.warning("bad toplayer=" + toplayer);
			}
			if (toplayer > 0) {
				if (SmsPlayerFactory.selectSmsPlayerByKey(toplayer) == null) {
					log.warning("not found toplayer=" + toplayer);
					// kkey stays null, so the reply code and then the public wall are tried next.
					toplayer = -1; // torna come se fosse stato un messaggio pubblico .... 
				} else {
					log.fine("sms toplayer=" + toplayer);

					// e' un messaggio privato
					kkey = savePrivateSms(fromCell, toplayer, smsbody);
				}

			}
		}

		if (kkey == null) {
			Matcher scode = replayerPattern.matcher(smsbody);
			if (scode.matches()) {
				String smscode = scode.group(1);
				log.fine("sms smscode=" + smscode);

				// e' un messaggio non privato e contiene uno smscode ... prova a salvarlo come risposta
				kkey = saveReplySms(fromCell, smscode, smsbody);
			}
		}

		return kkey;
	}

	/**
	 * viene assegnato ad aspettare per essere validato e mostrato sul wall 
 	 * @return the key in smswall, 0 se rifiutato
	 */
	private Integer savePublicSms(String fromCell, String smsbody) throws Exception {

		// Without registration 4 the wall is capped at 10 rows of any state. A failed count (-1)
		// also rejects, and the answer is key 0.
		if (!Helper.singleton().obteniaCfg.hasRegistrationFor(4)) {
			// DEMO: rigetta oltre i 10
			DbSelect dbSelect = new DbSelect("select count(*) from smswall");
			int cnt = -1;
			if (dbSelect.rs.next()) {
				cnt = dbSelect.rs.getInt(1);
			}
			dbSelect.close();

			if (cnt < 0 || cnt >= 10) {
				log.warning("***ObteNia DEMO***: sms REJECTED max=" + cnt);
				return 0;
			}
		}

		SmsBean sb = new SmsBean();

		sb.setFromCell(fromCell);
		sb.setSmsState(SmsBean.STATE_TOBEVALIDATED);

		sb.setSmsInbox(smsbody);
		sb.setSmsOutbox(Censorer.censore(smsbody));

		SmsFactory.writeSms(sb);

		return sb.getSmsKey();
	}

	/**
	 * rende visibili i messaggi in attesa di validazione da piu' di sms.validate.secs secondi
	 */
	private void manageGraylist() throws Exception {
		// A negative value disables validation by time; 0 shows every waiting message on the next
		// run. With 60, messages older than one minute become visible.
		int secs = Helper.singleton().obteniaCfg.intRegProperty("sms.validate.secs", -1);
		if (secs < 0)
			return; // disattivato

		Date oldestDate = new Date();
		oldestDate.setTime(oldestDate.getTime() -(secs * 1000));

		// aggiorna tutti i messaggi precedenti a oldestDate
		ArrayList <SmsBean> sbs = SmsFactory.selectSms("select * from smswall where sms_state=" + SmsBean.STATE_TOBEVALIDATED + " order by sms_key");
		for (SmsBean sb : sbs) {
			if (sb.getSmsDate().before(oldestDate)) {
				sb.setSmsState(SmsBean.STATE_TOSHOW);

				SmsFactory.writeSms(sb);
			}
		}

	}

	/**
	 * salva il messaggio privato
 	 * @return the key in smswall
	 */
	private Integer savePrivateSms(String fromCell, int playerkey, String smsbody) throws Exception {
		// Newest first, so the most recent code used by this sender for this player is reused.
		// Later replies then keep reaching the same sender.
		ArrayList<SmsBean> oldsbs = SmsFactory.selectSms("select * from smswall where from_cell=" + DbUtils.quoteSql(fromCell) + " and to_player=" + playerkey + " order by sms_key desc");

		// se gia' esiste riusa lo smscode precedentemente utilizzato per questo player
		String smscode = null;
		if (oldsbs.size() > 0) {
			SmsBean osb = oldsbs.get(0);
			smscode = osb.getSmsCode();
		}
		
		log.fine("smscode=" + smscode);

		if (smscode == null) {
			// cerca un nuovo smscode ...
			int cont = 0;
			// A new code is drawn until unused. After 12 collisions in a row it throws, and no
			// message is saved.
			while (true) {
				smscode = Helper.singleton().code32.generate();
				ArrayList<SmsBean> tmpsmss = SmsFactory.selectSms("select * from smswall where sms_code='" + smscode + "'");
				if (tmpsmss.size() == 0)
					break;

				// e' gia' presente
				log.warning("smscode (" + smscode + ") already exist in db (attempt " + cont + ")");
				if (cont > 10) {
					throw new Exception("smscode (" + smscode + ") already exist in db (attempt " + cont + ")");
				}
				cont++;
			}
		}
		SmsBean sb = new SmsBean();

		sb.setFromCell(fromCell);
		sb.setSmsCode(smscode); // is static for player and from cell
		sb.setToPlayer(playerkey);
		sb.setSmsState(SmsBean.STATE_TOGIVE);

		sb.setSmsInbox(smsbody);
		sb.setSmsOutbox(Censorer.censore(smsbody));

		SmsFactory.writeSms(sb);



		return sb.getSmsKey();
	}
	/**
	 * spedisce tutti i messaggi in stato da spedire
 	 * @return number of messages sent
	 */
	private int sendPendingSms() throws Exception {
		// The count covers every row processed, failed sends included. An exception from one send
		// stops the rest of this batch.
		ArrayList <SmsBean> sbs = SmsFactory.selectSms("select * from smswall where sms_state=" + SmsBean.STATE_TOSEND + " order by sms_key");
		int i;
		for (i = 0; i < sbs.size(); i++) {
			SmsBean sb = sbs.get(i);
			sendSmsBySmsSender(sb);
		}

		return i;
	}
	/**
	 * salva la risposta di un player ad un messaggio privato identificato dallo smscode
	 */
	private Integer saveReplySms(String fromCell, String smscode, String smsbody) throws Exception {
		// The lookup ignores case because the sender may type the code in any case. The oldest row
		// with the code holds the original sender and player.
		ArrayList<SmsBean> osbl = SmsFactory.selectSms("select * from smswall where upper(sms_code)='" + smscode.toUpperCase() + "' order by sms_key");
		if (osbl.size() <= 0) {
			log.log(Level.WARNING, "smscode (" + smscode + ") not found for reply");
			return null;
		}

		SmsBean osb = osbl.get(0);

		// riscrive il messaggio per la risposta e lo mette in STATE_TOSEND per essere spedito
		log.info("private message from player=" + osb.getToPlayer());


		// The leading four-character code is replaced by the sending player's number: "ab3c ciao"
		// sent to player 12 becomes "da 12 ciao". The inbox keeps the raw text.
		String repsms = smsbody.replaceFirst("^\\s*\\w{4}", "da " + osb.getToPlayer());

		SmsBean sb = new SmsBean();

		sb.setSmsCode(osb.getSmsCode());

		sb.setFromCell(fromCell);
		// Sender and recipient are swapped with respect to the original message, so the reply goes
		// back to the cell that wrote first.
		sb.setFromPlayer(osb.getToPlayer()); // capovolte
		sb.setToCell(osb.getFromCell());
		sb.setToPlayer(osb.getFromPlayer());// capovolte

		sb.setSmsState(SmsBean.STATE_TOSEND);

		sb.setSmsInbox(smsbody);

		String smsoutbox = Censorer.censore(repsms);
		// outbox usato per mandare gli sms, con il numero del player mittente al posto dello smscode
		sb.setSmsOutbox(smsoutbox);

		SmsFactory.writeSms(sb);

		return sb.getSmsKey();
	}


	/**
	 * spedizione di un singolo sms tramite l'url configurato in sms.send.url
	 */
	void sendSmsByUrl(SmsBean sb) throws Exception {
		if (!ENABLESMS)
			return;

		log.info("sending sms " + sb.getSmsKey());

		String theurl = Helper.singleton().obteniaCfg.getRegProperty("sms.send.url");

		// Parameters are UTF-8 URL-encoded and appended as a new query string, so sms.send.url
		// must not already contain one.
		theurl += "?from=" + URLEncoder.encode(sb.getFromCell(), "UTF-8");
		theurl += "&to=" + URLEncoder.encode(sb.getToCell(), "UTF-8");
		theurl += "&sms=" + URLEncoder.encode(sb.getSmsOutbox(), "UTF-8");

		log.fine("open theurl=" + theurl);

		String answ = NetUtils.invokeUrl(theurl);

		log.fine("answer=" + answ);

		if (answ.startsWith("OK")) {
			sb.setSmsState(SmsBean.STATE_SENT);
			SmsFactory.writeSms(sb);
		} else {
			log.warning(theurl + " answer " + answ);
		}
	}

	void sendSmsBySmsSender(SmsBean sb) throws Exception {
		if (!ENABLESMS)
			return;

		log.info("sending sms " + sb.getSmsKey());

		String answ = SmsSender.sendSms(sb.getToCell(), sb.getSmsOutbox());

		// Only an answer starting with "OK" marks the row sent; otherwise it stays TOSEND and is
		// sent again on the next run.
		if (answ.startsWith("OK")) {
			sb.setSmsState(SmsBean.STATE_SENT);
			SmsFactory.writeSms(sb);
		} else {
			log.warning("answer " + answ);
		}
	}
// ---------------------------------------------------------------
	
	/**
	 * raccoglie informazioni sul numero di cellulare e ne restituisce un suggerimento a caso
	 * @return null se non ci sono suggerimenti
	 */
	public String getCellInfo(String cellnumber, int playerkey) throws Exception {
		HashMap map = new HashMap();
		
		ArrayList<SmsBean> sbs = SmsFactory.selectSms("select * from smswall where from_cell=" + DbUtils.quoteSql(cellnumber) + " or to_cell=" + DbUtils.quoteSql(cellnumber) + " order by sms_key");
		for (int i = 0; i < sbs.size(); i++) {
			SmsBean bn = sbs.get(i);
			
			// A message both from and to this cell counts only as "from".
			if (DbUtils.nvl(bn.getFromCell(),"").equals(cellnumber)) {
				// relativo ad un messaggio from cellnumber
				Integer xx = (Integer)map.get("countFrom");
				if (xx == null) {
					map.put("countFrom", new Integer(1));
				} else {
					map.put("countFrom", new Integer(xx.intValue() + 1));
				}
				log.finer("countFrom=" + map.get("countFrom"));
				
				Integer toplr = bn.getToPlayer();
				if (toplr == null || toplr.equals(0)) {
					// messaggio universale
					if (bn.getSmsState().equals(SmsBean.STATE_TOSHOW) || bn.getSmsState().equals(SmsBean.STATE_SHOWED)) { // gia' e' per un mess approvato
						// Rows come in key order and each overwrite wins, so the last approved
						// public message is the one kept.
						map.put("writeToWall", bn.getSmsOutbox()); // prendera' l'ultimo
						log.finer("writeToWall=" + map.get("writeToWall"));
					}
				} else {
					if (!toplr.equals(playerkey)) {
						map.put("anotherToPlayer", toplr); // prende l'ultimo
						log.finer("anotherToPlayer=" + map.get("anotherToPlayer"));
					}
				}
			} else {
				// relativo ad un messaggio to cellnumber
				Integer xx = (Integer)map.get("countTo");
				if (xx == null) {
					map.put("countTo", new Integer(1));
				} else {
					map.put("countTo", new Integer(xx.intValue() + 1));
				}
				log.finer("countTo=" + map.get("countTo"));
			}
		}
					
		int playerstatic = SmsFactory.findPlayerByCell(cellnumber);
		if (playerstatic > 0) {
			map.put("player", playerstatic);
			try {
				map.put("smsPlayerBean", SmsPlayerFactory.selectSmsPlayerByKey(playerstatic));
			} catch (Exception e) {
				log.warning("player " + playerstatic + " not found");
			}
		}

		// dump della map ...
		Iterator it = map.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			sb.append("" + entry.getKey() + "=" + entry.getValue() + "\n");
		}
		log.info("cell " + cellnumber + ":\n" + sb.toString());
		
		ArrayList<String> naysaies = new ArrayList<String>();

		// seleziona un effetto semplice ...
		// il piu basic è basato su dei num,count*
		Integer countf = (Integer)map.get("countFrom");
		if (countf != null) {
			// Fewer than 4 sent messages counts as shy, and up to 2 received as a few admirers.
			// One suggestion is then chosen uniformly at random.
			if (countf.intValue() < 4) {
 				naysaies.add("e' un giocatore timido");
			} else {
 				naysaies.add("scrive molti messaggi");
			}
		}
		Integer countt = (Integer)map.get("countTo");
		if (countt != null) {
			if (countt.intValue() <= 2) {
 				naysaies.add("ha alcuni ammiratori");
			} else {
 				naysaies.add("ha molti ammiratori");
			}
		}
		
		Integer p = (Integer)map.get("anotherToPlayer");
		if (p != null) {
 			naysaies.add("ha scritto anche a al giocatore " + p);
		}
		
		SmsPlayerBean spb = (SmsPlayerBean)map.get("smsPlayerBean");
		if (spb != null) {
			if (!DbUtils.nvl(spb.getPlayerSex(),"").equals(""))
 				naysaies.add("e' di genere " + spb.getPlayerSex());

			if (!DbUtils.nvl(spb.getAstroSign(),"").equals(""))
 				naysaies.add("e' di segno " + spb.getAstroSign());

			if (!DbUtils.nvl(spb.getEyesSuggest(),"").equals(""))
				naysaies.add("occhi " + spb.getEyesSuggest());

			if (!DbUtils.nvl(spb.getHairsSuggest(),"").equals(""))
				naysaies.add("capelli " + spb.getHairsSuggest());

			if (!DbUtils.nvl(spb.getSpecialSuggest(),"").equals(""))
				naysaies.add("particolare " + spb.getSpecialSuggest());
		}
		
		
		if (naysaies.size() <= 0)
			return null;

		String naysay = naysaies.get(random.nextInt(naysaies.size()));
		
		log.info("suggest=" + naysay);

		return "il giocatore misterioso \n" + naysay;
	}
	
}
