/*
 * Listens on TYPE_SYS for "srvstart", and only when this instance's configuration is not the
 * server does it call DbUtils.invalidateConnection. Every other message is ignored, and failures
 * are logged rather than thrown.
 */
package obtenia.msg;

import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.DbUtils;
import obtenia.util.Helper;

public class Srvstart implements MessageListener {
    private static Logger log = Logger.getLogger(Srvstart.class.getName());
      
    public Srvstart() {
        Helper.singleton().receiver.addListener(Sender.TYPE_SYS, this);
    }
    
    @Override
    public void manageMessage(byte code, String sender, String str_code) {
        try {
            log.fine("eval "+str_code);
 
            if ("srvstart".equals(str_code) && !Helper.singleton().obteniaCfg.isServer()) {
                DbUtils.invalidateConnection();
            }
        }catch(Exception ex) {
            log.log(Level.SEVERE, "failure", ex);
        }
    }
    
}
