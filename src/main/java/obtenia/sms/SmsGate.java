/*
 * Wraps an smslib Service holding one serial modem gateway that both reads and sends. The
 * constructor reads port, baud rate, PIN, SMSC and the originator filters from the registry,
 * starts the service once to learn the modem identity, stops it, pauses and starts it again,
 * leaving it running. receiveAndSubmit then reads the stored messages, filters them by originator,
 * skips and caps them, and hands each kept one to an SmsSubmitter before deleting it from the
 * modem. send and close use the same running service, so both need the constructor to have
 * finished.
 */
package obtenia.sms;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import obtenia.util.Helper;

import org.smslib.AGateway;
import org.smslib.IGatewayStatusNotification;
import org.smslib.InboundMessage;
import org.smslib.Library;
import org.smslib.OutboundMessage;
import org.smslib.Service;
import org.smslib.modem.SerialModemGateway;

public final class SmsGate implements IGatewayStatusNotification
{
	private static Logger log = Logger.getLogger ( SmsGate.class.getName() );

	static final int SMS_LOOP_SLEEPSECONDS = 30;  // nel loop ...
	static final int SMS_RESTART_SLEEPSECONDS = 10;   // tra stop e start

	/**
	 * Caps how many accepted messages, counted after the skipped ones, are handed on in one
	 * receiveAndSubmit call.
	 */
	static final int SMS_FETCH_ONCE = 50;             // max sms una tantum

	private Service srv;
	public String modemInfo;
	
	/**
	 * Number of accepted messages passed over at the start of each read; the registry default of 0
	 * skips none.
	 */
	private int fetch_skipfirst;
  	/**
  	 * Non-zero leaves submitted messages on the modem, so later reads can return them again.
  	 */
  	private int fetch_nodelete;
  	/**
  	 * Each filter is null when its registry value is missing or empty, which turns that filter
  	 * off.
  	 */
  	private Pattern fetch_denyre = null;
  	private Pattern fetch_allowre = null;

	public SmsGate() throws Exception {
		init();
	}

	private void init() throws Exception {
	
		String MODEM_PORT = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.port");
		int MODEM_BAUDRATE = Helper.singleton().obteniaCfg.intRegProperty("sms.phone.baudrate");
		String SIM_PIN = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.pin");
		String SIM_SMSC = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.smsc");
		String MODEM_MANUFACTURER = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.manufacturer");
		String MODEM_MODEL = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.model");
		
	  	fetch_skipfirst = Helper.singleton().obteniaCfg.intRegProperty("sms.fetch.skipfirst",0);
	  	fetch_nodelete = Helper.singleton().obteniaCfg.intRegProperty("sms.nodelete.onoff",0);
	  	
	  	String t_denyRe = Helper.singleton().obteniaCfg.getRegProperty("sms.fetch.denyre");
	  	if (t_denyRe!=null && !t_denyRe.equals(""))
	  		fetch_denyre = Pattern.compile(t_denyRe);
      	
	  	String t_allowRe = Helper.singleton().obteniaCfg.getRegProperty("sms.fetch.allowre");
	  	if (t_allowRe!=null && !t_allowRe.equals(""))
	  		fetch_allowre = Pattern.compile(t_allowRe);

		log.info ( "smslib version " + Library.getLibraryVersion() );

		SerialModemGateway gateway = new SerialModemGateway (
							"modem." + MODEM_PORT, 
							MODEM_PORT, 
							MODEM_BAUDRATE,
							MODEM_MANUFACTURER,
							MODEM_MODEL );

		// Both directions are enabled because this single gateway serves reads and sends.
		gateway.setInbound(true);
		gateway.setOutbound(true);

		if (SIM_PIN!=null && !SIM_PIN.equals("")) {
			log.info("setting pin");
			gateway.setSimPin(SIM_PIN);
		}

		if (SIM_SMSC!=null && !SIM_SMSC.equals("")) {
			log.info("setting smsc");
			gateway.setSmscNumber(SIM_SMSC);
		}

		srv = new Service();
		srv.addGateway(gateway);
		srv.setGatewayStatusNotification(this);

		srv.getSettings();

		// The first start only serves to fill modemInfo from the modem. The service is then
		// stopped, paused for SMS_RESTART_SLEEPSECONDS and started again, so the constructor takes
		// at least ten seconds.
		srv.startService();

		modemInfo = String.format ( "%s %s s/n %s", gateway.getManufacturer (), gateway.getModel (), gateway.getSerialNo () );
		log.info ( modemInfo );

		srv.stopService();
		
		log.info("restart pause 10 seconds");
		Thread.sleep(SMS_RESTART_SLEEPSECONDS * 1000);

		srv.startService();
	}


	/**
	 * Returns how many messages went to the submitter, at most SMS_FETCH_ONCE. An allow match wins
	 * over deny, so an originator matching both patterns is kept. Example with skipfirst 2:
	 * accepted messages 1 and 2 are skipped, 3 to 52 are submitted, and the loop breaks at 53.
	 */
	public int receiveAndSubmit(SmsSubmitter submitter) throws Exception
	{
	    int rc = 0;
	    
		log.info("smslib.readMessages");
		
		List<InboundMessage> msgList = new ArrayList<InboundMessage>();
		// The returned count is only logged; the loop walks msgList.
		int t_msgavail = srv.readMessages(msgList, InboundMessage.MessageClasses.ALL);
		log.info ( "avail msg=" + t_msgavail );
	                
	    int accepted = 0;
		for (int i = 0; i < msgList.size(); i++)
		{
			InboundMessage msg = msgList.get(i);
		
			String t_originator = msg.getOriginator();
			String t_text = msg.getText();


    		log.fine ( "from=" + t_originator + " text=" + t_text + "=" );

	  		if (fetch_allowre!=null && matchre(fetch_allowre,t_originator)) {
	  			log.info ( "allow=" + t_originator );
	  		}
	  		else if (fetch_denyre!=null && matchre(fetch_denyre,t_originator)) {
	  			log.info ( "deny=" + t_originator );
	  			continue;
	  		}
	  	    // Denied messages are not counted, so skipping and the cap apply only to messages that
	  	    // passed the filters.
	  	    accepted++;

	  	    if (accepted <= fetch_skipfirst)
	  	    	continue;

			if (accepted > fetch_skipfirst + SMS_FETCH_ONCE)
				break;

			log.info ( "#" + accepted + " from=" + t_originator + " text=" + t_text + "=" );
			
			// Characters outside Latin-1 become '?' when encoded, and the bytes are then decoded
			// with the platform default charset.
			submitter.putOne ( t_originator, new String(t_text.getBytes("latin1")) );

			rc++;
			
		    // Deletion comes only after putOne returns. If putOne throws, the message stays on the
		    // modem and putEnd is not reached.
		    if (fetch_nodelete!=0) {
		    	log.info("ocio fetch_nodelete");
		    }
		    else
		    	srv.deleteMessage(msg);
	    }

		// Runs once per call, also when nothing was submitted.
		submitter.putEnd();
		
		return rc;
	}

	/**
	 * Whole-string match: the pattern has to cover the entire originator.
	 */
	private boolean matchre(Pattern p, String from) {
	    Matcher m = p.matcher(from); 
	    return m.matches();
	}


	/**
	 * The boolean returned by sendMessage is not checked, so the result is 1 whenever no exception
	 * is thrown.
	 */
	public int send(String phonenr, String msgtext) throws Exception
	{
			int rc = 0;
		    
			// Send a message synchronously.
			log.fine("new OutboundMessage");
			OutboundMessage msg = new OutboundMessage(phonenr, msgtext);
			log.info("sendMessage");
			srv.sendMessage(msg);
			rc++;		
			
		return rc;
	}	


	public void close() throws Exception {
		srv.stopService();
	}


	/**
	 * Registered in init through setGatewayStatusNotification; it only logs the transition.
	 */
	public void process (String gatewayId, AGateway.GatewayStatuses oldStatus, AGateway.GatewayStatuses newStatus ) {
		log.info ( ">>> Gateway Status change for " + gatewayId + ", OLD: " + oldStatus + " -> NEW: " + newStatus );
	}

}
