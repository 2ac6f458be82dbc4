/*
 * Callback run by the receiver for each message of a type it subscribed to.
 */
package obtenia.msg;

public interface MessageListener {
    public void manageMessage(byte type, String sender, String message);
}
