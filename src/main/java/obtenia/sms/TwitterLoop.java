/*
 * Polls the Twitter search API on a background thread and stores each tweet found as a message
 * awaiting validation. startThread requires a configured search query and starts a fresh instance.
 * run fetches an application bearer token once. It then searches every sms.twitter.query.secs
 * seconds for tweets newer than the stored since_id, writes each as an SmsBean, and promotes
 * waiting messages older than sms.validate.secs to shown. A static status field drives the loop
 * through the same cycle as the SMS loop.
 */
package obtenia.sms;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.DbSelect;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.SmsBean;
import obtenia.dao.SmsFactory;
import obtenia.util.Censorer;
import obtenia.util.Helper;
import obtenia.util.NetUtils;
import obtenia.util.WGet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TwitterLoop extends Thread
{
	private static Logger log = Logger.getLogger ( TwitterLoop.class.getName() );

	private final static String TWITTER_APP_JABATEST_LOGIN = "YOUR_TWITTER_CONSUMER_KEY";
	private final static String TWITTER_APP_JABATEST_PASSWORD = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * Timeout for every WGet call, in milliseconds.
	 */
	private final static int TWITTER_TIMEOUT_MSECS = 20000;
	
	private static TwitterLoop thesingleton = null;

	public Date loopLast = null;
	public static String lastError = null;

	public int readSmsCnt = 0;

	public final static int STUS_NOP = 10;
	public final static int STUS_STARTING = 20;
	public final static int STUS_RUNNING = 30;
	public final static int STUS_STOPPING = 40;
	private static int stus = STUS_NOP;
	
	static TwitterLoop theTwitterLoop() {
		if (thesingleton == null)
			thesingleton = new TwitterLoop();
		return thesingleton;
	}

	private TwitterLoop() {
		stus = STUS_NOP;
	}

	private void done() {
	}

	@Override
	protected void finalize() throws Throwable {
		done();
	}

	/**
	 * Only the query is checked here. run also rejects an interval below 1 and records that
	 * failure in lastError.
	 */
	public static void startThread() throws Exception {
		{
			theTwitterLoop();
			
			if (stus == STUS_NOP) {
				log.info("starting");

				String t_query = Helper.singleton().obteniaCfg.getRegProperty ( "sms.twitter.query.search", "" );
				if (t_query.equals(""))
					throw new Exception("Twitter engine is not configured");
		
				thesingleton = null;
				theTwitterLoop().start();
			}
			else
			    throw new Exception("Twitter engine is already running");
		}
	}

	public static void stopThread(boolean before_restart) throws Exception {
		
		theTwitterLoop();

		if (stus == STUS_STARTING || stus == STUS_RUNNING) {
			log.info("stopping");

			theTwitterLoop();
			// Only a RUNNING thread is interrupted, to cut its sleep short.
			boolean t_interrupt = stus == STUS_RUNNING;

			theTwitterLoop();
			stus = STUS_STOPPING;

			if (t_interrupt)
				theTwitterLoop().interrupt();

			if (before_restart==false)
				Thread.sleep(3000);		// probabile conclusione serena
		}
		else if (before_restart) {
			throw new Exception("Twitter engine is already stopped");
		}
	}

	public int getStus() {
		return stus;
	}
	
	// loop di interrogazione finche' resta in stato running; all'uscita torna a STUS_NOP
	public void run() {

		int t_interval = -1;
		String t_query = "";
		
		try {
	        // Defaults are 60 seconds and an empty query. Either check failing ends run before the
	        // status leaves NOP.
	        t_interval = Helper.singleton().obteniaCfg.intRegProperty ( "sms.twitter.query.secs", 60 );
	        t_query = Helper.singleton().obteniaCfg.getRegProperty ( "sms.twitter.query.search", "" );
	        
	        if (t_interval<1 || t_query.equals( "" ))
				throw new Exception("Twitter engine is not configured");
	      
			stus = STUS_STARTING;
			Helper.singleton().sender.sendMessage ( (byte) 18, "stus=" + stus );
			
			// The token is fetched once per start and reused for every search; a failure here ends
			// the thread.
			String access_token = get_twitter_access_token();

			// A stop asked while the token was fetched stands, and the loop below does not run.
			if (stus == STUS_STARTING)
				stus = STUS_RUNNING;
			Helper.singleton().sender.sendMessage ( (byte) 18, "stus=" + stus );
			
			while (stus == STUS_RUNNING) {

				loopLast = new Date();
				lastError = null;

				log.info("try twitter reading...");
				try {
					twitter_search_wget ( access_token, t_query );
				}
				catch (Exception ex) {
					log.log(Level.SEVERE,"failure",ex);
					lastError = "" + new Date() + "\n " + ex.toString();
				}

				// Runs after every pass, even a failed search, but an exception here is outside
				// the inner try and ends the loop.
				twitter_manageGraylist();
				
				log.info("sleep " + t_interval + " seconds");
				try {
					// Int arithmetic, valid for intervals up to 2147483 seconds.
					Thread.sleep(t_interval*1000);
				} catch (Exception ex) {
					log.fine("exc="+ex);
				}
			}

			Helper.singleton().sender.sendMessage ( (byte) 18, "stus=" + STUS_STOPPING );
		}
		catch (Exception ex) {
			log.log(Level.SEVERE,"failure",ex);
			lastError = "" + new Date() + "\n " + ex.toString();
		}
		finally {
			done();
			stus = STUS_NOP;
			try {
				Helper.singleton().sender.sendMessage ( (byte) 18, "stus=" + stus );
			} catch (Exception ex) {
				;
			}
		}		
	}

	/**
	 * Uses the OAuth2 client-credentials grant. grant_type=client_credentials is posted with the
	 * consumer key and secret as WGet login and password, and access_token is read from the JSON
	 * reply.
	 */
	private String get_twitter_access_token() throws Exception {

		HashMap<String,String> post_data = new HashMap<String,String>();
		post_data.put ( "grant_type", "client_credentials" );

		HashMap<String,String> post_header = new HashMap<String,String>();
			
		String url = "https://api.twitter.com/oauth2/token";
		log.info("POST " + url );
	
		String ret = WGet.wget_post_data(true,url,post_data,post_header,TWITTER_TIMEOUT_MSECS,TWITTER_APP_JABATEST_LOGIN,TWITTER_APP_JABATEST_PASSWORD);
	
		JSONObject json_body = new JSONObject(ret);
		String access_token = json_body.getString("access_token");
		log.info("access_token OK");
		
		return access_token;
	}

	/**
	 * Searches tweets matching t_query, passing since_id when positive, and writes the highest id
	 * seen back to the registry. Example: stored since_id 100, reply ids 105 then 103. 105 is
	 * written, 103 does not lower it, and both tweets are stored.
	 */
	private void twitter_search_wget ( String access_token, String t_query ) throws Exception {

		HashMap<String,String> post_data = new HashMap<String,String>();
		post_data.put ( "q", t_query );

		// A missing key reads as 0, which leaves since_id out of the request; a non-numeric value
		// throws NumberFormatException.
		long since_id = new Long(Helper.singleton().obteniaCfg.getRegProperty("sms.twitter.query.since_id","0"));
		if (since_id>0)
			post_data.put ( "since_id", "" + since_id );

		HashMap<String,String> post_header = new HashMap<String,String>();
		post_header.put("Authorization","Bearer " + access_token );
			
		String url = "https://api.twitter.com/1.1/search/tweets.json";
		log.info("GET " + url );
	
		String ret = WGet.wget_post_data(false,url,post_data,post_header,TWITTER_TIMEOUT_MSECS,null,null);

		JSONObject json_body = new JSONObject(ret);
		// A reply without a statuses array counts as no results.
		JSONArray statuses = json_body.optJSONArray("statuses");
		if (statuses==null)
			return;
		
		for (int scanst = 0; scanst < statuses.length(); scanst++) {
	
			JSONObject st = statuses.getJSONObject(scanst);
			JSONObject usr = st.getJSONObject("user");

			long id = st.getLong("id");
			
			// The registry is updated before the tweet is stored, so a tweet whose storing fails
			// will not come back in the next search.
			if (id > since_id) {
				since_id = id;
				RegistryBean regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("sms.twitter.query.since_id");
				regBean.setRegValue("" + since_id );
				RegistryFactory.writeRegistry(regBean);				
			}

			String t_text = st.getString("text");
			t_text = NetUtils.unescapeXml(t_text);
			
			String u_name = usr.getString("name");
 
			log.info("id_str " + id + " text=" + t_text + " user_name=" + u_name );
			
			// Empty tweets or user names are skipped but have already advanced since_id.
			if (t_text.equals("") || u_name.equals(""))
				continue;
			
			twitter_to_obtenia ( u_name, t_text );
			readSmsCnt++;
			Helper.singleton().sender.sendMessage ( (byte) 18, "Received " + readSmsCnt + " sms" );
		}

	}

	private void twitter_to_obtenia ( String u_name, String t_text ) throws Exception {
	
		// Without registration 4 the table is capped: if smswall already holds 10 or more rows, or
		// the count returns no row, the tweet is dropped with a warning.
		if (!Helper.singleton().obteniaCfg.hasRegistrationFor(4)) {
			
			DbSelect dbSelect = new DbSelect("select count(*) from smswall");
			int catched_nsms = -1;
			if (dbSelect.rs.next())
				catched_nsms = dbSelect.rs.getInt(1);		
			dbSelect.close();
		
			if (catched_nsms<0 ||catched_nsms>=10) {
				log.warning ( "***ObteNia DEMO***: sms REJECTED max=" + catched_nsms );
				return;
			}
		}
	
		SmsBean smsBean = new SmsBean();
		smsBean.setFromCell(u_name);
		smsBean.setSmsInbox(t_text);
		smsBean.setSmsOutbox ( Censorer.censore(t_text) );			// per la lavagna
		// Every tweet waits in STATE_TOBEVALIDATED until validated or promoted by
		// twitter_manageGraylist.
		smsBean.setSmsState(SmsBean.STATE_TOBEVALIDATED);
		
		SmsFactory.writeSms( smsBean );
	}

	/**
	 * With sms.validate.secs unset (default -1) nothing is promoted. Otherwise every waiting
	 * message dated before now minus that many seconds becomes STATE_TOSHOW. Example: 300 at
	 * 12:10:00 promotes messages dated before 12:05:00.
	 */
	private void twitter_manageGraylist ( ) throws Exception {

	    int sms_validate_secs = Helper.singleton().obteniaCfg.intRegProperty ( "sms.validate.secs", -1 );
		log.fine ( "twitter_manageGraylist sms_validate_secs=" + sms_validate_secs );
		
		if (sms_validate_secs<0)
			return;
	
		java.util.Date redLimit = new java.util.Date();
		// sms_validate_secs * 1000 is computed as an int before being subtracted from the long
		// time.
		redLimit.setTime ( redLimit.getTime() - sms_validate_secs * 1000 );
	
	 	List<SmsBean> smsList = SmsFactory.selectSms("select * from smswall where sms_state=" + SmsBean.STATE_TOBEVALIDATED + " order by sms_key" );
	  	for (SmsBean smsBean : smsList) {
	      	java.util.Date smsDate = smsBean.getSmsDate();
	      	// prima della data red ...
	      	if (smsDate.before(redLimit)) {
	      		smsBean.setSmsState(SmsBean.STATE_TOSHOW);
	      		SmsFactory.writeSms(smsBean);
			}
		}
	    
	}

}
