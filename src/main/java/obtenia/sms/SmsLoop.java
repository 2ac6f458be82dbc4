/*
 * Runs SMS reading on a background thread whose status sits in a static field shared by all
 * callers. startThread checks that a port and baud rate are configured, then starts a fresh
 * instance. run moves the status from starting to running, builds the gate and submitter, and
 * reads every 30 seconds until the status leaves running. stopThread sets stopping and interrupts
 * the sleep, and run's finally closes the gate and returns to idle. writeSms sends through the
 * same gate only while running.
 */
package obtenia.sms;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class SmsLoop extends Thread
{
	private static Logger log = Logger.getLogger ( SmsLoop.class.getName() );

	/**
	 * A new instance is made for each start because a Thread object can be started only once.
	 */
	private static SmsLoop thesingleton = null;

	public Date loopLast = null;
	/**
	 * Static, so it keeps the last failure of whichever instance ran; each loop pass clears it.
	 */
	public static String lastError = null;

	public Date readSmsLast = null;
	public int readSmsCnt = 0;

	public Date writeSmsLast = null;
	public int writeSmsCnt = 0;

	public String modemInfo;

	private SmsGate smsGate = null;
	private SmsSubmitter smsSubmitter = null;
	
	/**
	 * Status goes NOP, STARTING, RUNNING, STOPPING, then back to NOP when run ends.
	 */
	public final static int STUS_NOP = 10;
	public final static int STUS_STARTING = 20;
	public final static int STUS_RUNNING = 30;
	public final static int STUS_STOPPING = 40;
	/**
	 * Volatile so the loop thread sees a stop requested from another thread.
	 */
	private static volatile int stus = STUS_NOP;
	
	/**
	 * Set while readSms runs; an exception inside it leaves the flag true.
	 */
	public boolean isreading = false;

	static SmsLoop theSmsLoop() {
		if (thesingleton == null)
			thesingleton = new SmsLoop();
		return thesingleton;
	}

	private SmsLoop() {
		stus = STUS_NOP;
	}

	/**
	 * The SmsGate constructor takes at least ten seconds, and the status stays STARTING meanwhile.
	 */
	private void initGate() throws Exception {
		log.info("init");
		smsGate = new SmsGate();
		modemInfo = smsGate.modemInfo;
		Helper.singleton().sender.sendMessage ( (byte) 17, "modemInfo=" + modemInfo );
    	smsSubmitter = new SmsSubmitter();
	}

	/**
	 * If close throws, the error is only logged and smsGate keeps its reference.
	 */
	private void done() {
		try {
			if (smsGate!=null)
				smsGate.close();
			smsGate = null;
		}
		catch ( Exception ex) {
			log.severe("ex=" + ex);
		}
	}

	// in teoria ma non si sa mai ... potresti perdere il contatto col sms engine se resta in sospeso
	@Override
	protected void finalize() throws Throwable {
		done();
	}

	public static void startThread() throws Exception {
		{
			theSmsLoop();
			
			// Only an idle engine starts, and only with a port and a positive baud rate.
			if (stus == STUS_NOP) {
				log.info("starting");

				String t_port = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.port");
				int t_baudrate = Helper.singleton().obteniaCfg.intRegProperty("sms.phone.baudrate");
				if (t_port==null || t_baudrate<=0)
					throw new Exception("Sms engine is not configured");
		
				thesingleton = null;
				theSmsLoop().start();
			}
			else
			    throw new Exception("Sms engine is already running");
		}
	}

	/**
	 * With before_restart false it waits 3 seconds for the loop to wind down, and stopping an idle
	 * engine does nothing. With true it returns at once, and an idle engine is an error.
	 */
	public static void stopThread(boolean before_restart) throws Exception {

		theSmsLoop();

		if (stus == STUS_STARTING || stus == STUS_RUNNING) {
			log.info("stopping");

			theSmsLoop();
			boolean t_interrupt;

			theSmsLoop();
			// Shares the lock with run, so a stop during STARTING is not overwritten by RUNNING.
			// Only a RUNNING thread is interrupted, never one still inside initGate.
			synchronized (SmsLoop.class) {
				t_interrupt = stus == STUS_RUNNING;
				stus = STUS_STOPPING;
			}

			if (t_interrupt)
				theSmsLoop().interrupt();

			if (before_restart==false)
				Thread.sleep(3000);		// probabile conclusione serena
		}
		else if (before_restart) {
			throw new Exception("Sms engine is already stopped");
		}
	}

	public int getStus() {
		return stus;
	}

	// loop di lettura finche' resta in stato running; all'uscita torna a STUS_NOP
	public void run() {
		try {
			stus = STUS_STARTING;
			Helper.singleton().sender.sendMessage ( (byte) 17, "stus=" + stus );
			
			initGate();

			synchronized (SmsLoop.class) {
				if (stus == STUS_STARTING)
					stus = STUS_RUNNING;
			}
			Helper.singleton().sender.sendMessage ( (byte) 17, "stus=" + stus );
			
			int sleep_seconds = 30;

			while (stus == STUS_RUNNING) {

				loopLast = new Date();
				lastError = null;

				log.info("try sms reading...");
				// A failed pass is recorded in lastError and the loop goes on. Only failures
				// outside this try end the thread.
				try {
					readSms();
				}
				catch (Exception ex) {
					log.log(Level.SEVERE,"failure",ex);
					lastError = "" + new Date() + "\n " + ex.toString();
				}

				log.info("sleep " + sleep_seconds + " seconds");
				try {
					// An interrupt from stopThread cuts the sleep short, and the while test then
					// sees STOPPING.
					Thread.sleep(sleep_seconds*1000);
				} catch (Exception ex) {
					log.fine("ex="+ex);
				}
			}

			Helper.singleton().sender.sendMessage ( (byte) 17, "stus=" + STUS_STOPPING );
		}
		catch (Exception ex) {
			log.log(Level.SEVERE,"failure",ex);
			lastError = "" + new Date() + "\n " + ex.toString();
		}
		finally {
			done();
			stus = STUS_NOP;
			try {
				Helper.singleton().sender.sendMessage ( (byte) 17, "stus=" + stus );
			} catch (Exception ex) {
				;
			}
		}		
	}


	private void readSms() throws Exception {
		isreading = true;
		
		log.info("readSms");
		readSmsLast = new Date();
		int n = smsGate.receiveAndSubmit(smsSubmitter);
		readSmsCnt += n;

		Helper.singleton().sender.sendMessage ( (byte) 17, "Received " + readSmsCnt + " sms" );
		
		isreading = false;
	}

	/**
	 * Runs on the caller's thread and shares smsGate with the loop's reads.
	 */
	public void writeSms ( String phonenr, String msgtext ) throws Exception {

	    int n;

		if (stus == STUS_RUNNING) {
		    
			log.info("writeSms");
			writeSmsLast = new Date();
			n = smsGate.send(phonenr,msgtext);
			writeSmsCnt += n;
			
			Helper.singleton().sender.sendMessage ( (byte) 17, "Sent " + writeSmsCnt + " sms" );
		}
		else {
			throw new Exception("SMS engine is not running");
		}
	}

}
