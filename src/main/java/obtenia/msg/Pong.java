/*
 * Answers the system-type message "ping" with "pong" through the shared sender. The constructor
 * subscribes the instance to TYPE_SYS, so creating one is enough to activate it, and send failures
 * are logged, not thrown.
 */
package obtenia.msg;

import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.util.Helper;

public class Pong implements MessageListener {
    private static Logger log = Logger.getLogger(Pong.class.getName());
    
    public Pong() {
        Helper.singleton().receiver.addListener(Sender.TYPE_SYS, this);
    }
    
    @Override
    public void manageMessage(byte code, String sender, String str_code) {
        try {
            log.fine("eval "+str_code);
            if ("ping".equals(str_code)) {
                Helper.singleton().sender.sendMessage(Sender.TYPE_SYS, "pong");
            }
        }catch(Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
        }
    }
}
