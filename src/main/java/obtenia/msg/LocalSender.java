/*
 * Sender that skips the network and hands each message straight to the shared receiver, stamped
 * with this host's configured name as the sender.
 */
package obtenia.msg;

import java.util.logging.Logger;

import obtenia.util.Helper;

public final class LocalSender extends Sender {
    private static Logger log = Logger.getLogger(LocalSender.class.getName());
    
    public LocalSender() {
    }

    
    @Override
    public void sendMessage(byte type, String message) throws Exception {
        log.fine(message);
        Helper.singleton().receiver.dispatchMessage(type, Helper.singleton().obteniaCfg.getHostName(), message);
    }
}
