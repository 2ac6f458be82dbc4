/*
 * Encodes a message as a small datagram and sends it to a multicast group. A fresh socket is
 * opened for each message and closed afterwards, and the byte layout matches what
 * MulticastReceiver parses.
 */
package obtenia.msg;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.logging.Logger;

import obtenia.util.Helper;
import obtenia.util.ObteniaException;

public final class MulticastSender extends Sender {
    private static Logger log = Logger.getLogger(MulticastSender.class.getName());
    
    String  group = null;
    String bindaddr = null;
    int port;
    /**
     * The default of -1 leaves the socket's own time-to-live untouched.
     */
    int ttl = -1;

    
    public MulticastSender(String grp, String bindaddr,  int port, int ttl) {
        this.group = grp;
        this.bindaddr = bindaddr;
        this.port = port;
        this.ttl = ttl;
    }
    
    @Override
    public void sendMessage(byte code, String msg) throws Exception {

        int idx = 0;
        byte buf[] = new byte[256];
        
        buf[idx++] = code;

        String local_host = Helper.singleton().obteniaCfg.getHostName();
        buf[idx++] = (byte)(local_host.length());
        System.arraycopy(local_host.getBytes(), 0, buf, idx, local_host.length());
        idx+=local_host.length();
        
        byte[] msg_bytes = msg.getBytes();
        // Caps the header plus the message at 126 bytes. For host "pc1" idx is 5, so a 121-byte
        // message passes, giving a 127-byte packet, while a 122-byte message throws.
        if (idx+msg_bytes.length > 126) {
            throw new ObteniaException(200, "Multicast message too long");
        }
        
        buf[idx++] = (byte)msg_bytes.length;
        System.arraycopy(msg_bytes, 0, buf, idx, msg_bytes.length);
        idx+=msg_bytes.length;
        
        MulticastSocket mc_socket = null;
        
        // The socket is bound to the same port it sends to, on bindaddr when one is given.
        if (bindaddr != null) {
            mc_socket = new MulticastSocket(new InetSocketAddress(bindaddr, port));
        }
        else
            mc_socket = new MulticastSocket(port);
        
        try {
        if (ttl >= 0)
            mc_socket.setTimeToLive(ttl);
        InetAddress addr = InetAddress.getByName(group);
        DatagramPacket packet = new DatagramPacket(buf, idx, addr, port);
        mc_socket.send(packet);
        } finally {
        // Runs in finally, so the per-call socket is closed even when send throws.
        mc_socket.close();
        }
    }

}
