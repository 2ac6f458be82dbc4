/*
 * Routes each incoming message to the listeners subscribed to its type code. There is one listener
 * list per code, filled by addListener and walked in registration order by dispatchMessage.
 */
package obtenia.msg;

import java.util.ArrayList;
import java.util.logging.Logger;

public final class LocalReceiver {
    private static Logger log = Logger.getLogger(LocalReceiver.class.getName());
    
    /**
     * Indexed by type code 0 to TYPE_LENGHT-1. Dispatching any other code, TYPE_ALL included,
     * throws ArrayIndexOutOfBoundsException, so TYPE_ALL only works for adding or removing
     * listeners.
     */
    private ArrayList listeners[] = new ArrayList[Sender.TYPE_LENGHT];
    
    public void dispatchMessage(byte code, String sender, String msg) throws Exception {
        for (int i = 0; i < listeners[code].size(); i++)
            ((MessageListener)listeners[code].get(i)).manageMessage(code,sender,msg);
    }
    
    /**
     * A listener added twice to one code is called twice per message, and each removeListener call
     * drops only one of the two entries.
     */
    public void addListener(byte code, MessageListener list) {
        if (code == Sender.TYPE_ALL)
            for (int i = 0; i < listeners.length; i++)
                listeners[i].add(list);
        else
            listeners[code].add(list);
    }
    
    public void removeListener(byte code, MessageListener list) {
        if (code != Sender.TYPE_ALL)
            listeners[code].remove(list);
        else
            for (int i = 0; i < listeners.length; i++)
                listeners[i].remove(list);
    }
    
    
    public LocalReceiver() {
        for (int i = 0; i < listeners.length; i++)
            listeners[i] = new ArrayList();
    }
}
