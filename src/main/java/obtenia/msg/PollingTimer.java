/*
 * Background thread that periodically sends an alive message of type TYPE_CACHEDOG through the
 * shared sender. startThread creates and starts the single instance. stopThread clears the running
 * flag, so the loop exits once its current sleep ends.
 */
package obtenia.msg;

import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class PollingTimer extends Thread {
    private static Logger log = Logger.getLogger(PollingTimer.class.getName());
    
    /*
     * SINGLETON
     */
    private static PollingTimer thesingleton=null;
    static PollingTimer thePollingTimer() {
        if (thesingleton == null)
            thesingleton = new PollingTimer();
        return thesingleton;
    }
    
    /**
     * Volatile so the loop sees the false written by stopThread from another thread.
     */
    private volatile boolean is_running = false;
    
    private PollingTimer() {}
    
    @Override
    protected void finalize() throws Throwable {
    }
    
    /**
     * Only the first call starts a thread; every later call throws, even one made after
     * stopThread.
     */
    public static void startThread() throws Exception {
        if (thesingleton == null) {
            thePollingTimer().start();
            return;
        }
        throw new Exception("PollingTimer already running");
    }
    
    public static void stopThread(boolean shutdown_pending) throws Exception {
        if (thesingleton != null)
            thePollingTimer().is_running = false;
    }
    
    
    
    @Override
    public void run() {

        int secs = 2*60;

        try {
            // The interval comes from the registry property, 120 seconds by default and also when
            // the read fails.
            secs = Helper.singleton().obteniaCfg.intRegProperty("multicast.polling.secs", 2*60);
        }catch(Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
        }
        
        is_running = true;
        
        while(is_running) {
            log.fine("PollingTimer.run loop");
            try {
                Helper.singleton().sender.sendMessage(Sender.TYPE_CACHEDOG, "chicchirichi");  /* alive */
            }catch(Exception ex) {
                log.log(Level.SEVERE, "failure", ex);
            }
 
            log.fine("PollingTimer sleep "+secs+" seconds");
            try {
                // An interrupt only cuts the sleep short; the loop goes on while is_running holds.
                sleep(secs*1000);
            }catch(Exception ex) {
                log.fine("exc="+ex);
            }
        }
    }
}
