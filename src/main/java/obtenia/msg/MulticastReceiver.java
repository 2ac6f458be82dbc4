/*
 * Joins a multicast group and turns each datagram into a call to the shared receiver's
 * dispatchMessage. The constructor opens and joins the socket, then starts a daemon thread that
 * blocks on receive. That thread passes each packet to manageUdpMessage, which parses the layout
 * written by MulticastSender. finalize leaves the group and closes the socket.
 */
package obtenia.msg;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.util.Helper;

final public class MulticastReceiver {
    private static Logger log = Logger.getLogger(MulticastReceiver.class.getName());
    
    MulticastSocket mc_socket = null;
    InetAddress inetGroup = null;
 
    public MulticastReceiver(String group, String bindaddr, int port) throws Exception {

        if (bindaddr != null) {
            // With bindaddr the socket is bound to that local address; otherwise it listens on the
            // port on every interface.
            mc_socket = new MulticastSocket(new InetSocketAddress(bindaddr, port));
        }
        else
            mc_socket = new MulticastSocket(port);
        
        inetGroup = InetAddress.getByName(group);
        
        log.fine("join to "+group+":"+port);
        mc_socket.joinGroup(inetGroup);
        
        Thread cache_t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A datagram longer than this 256-byte buffer is cut to the buffer size on
                    // receive.
                    byte[] inbuf = new byte[256];
                    DatagramPacket inpacket = new DatagramPacket(inbuf, inbuf.length);
                    for (;;) {
                        log.fine("wait");
                        mc_socket.receive(inpacket);
                        manageUdpMessage(inpacket);
                    }
                } catch(Exception ex) {
                    // Only receive errors get here, because manageUdpMessage catches its own, and
                    // one of them ends the thread so that no further messages arrive.
                    log.log(Level.SEVERE, "dead",  ex);
                }
            }
        });
        // Daemon, so the listening thread never keeps the JVM alive.
        cache_t.setDaemon(true);
        cache_t.start();
    }
    
    private void manageUdpMessage(DatagramPacket dpkt) {
        String senderhost = null;
        String str = null;
        // Kept as the code shown in the warning log when parsing fails before the first byte is
        // read.
        byte code = Sender.TYPE_SYS;
        try {
            if (dpkt.getLength() < 1) {
                log.severe("too short message");
                return;
            }
            int idx = 0;
            // Layout is code byte, host length byte, host bytes, message length byte, message
            // bytes. The lengths are masked with 0xff, so a length byte 0x80 reads as 128, not
            // -128.
            code = dpkt.getData()[idx++];
            
            int len= dpkt.getData()[idx++] & 0xff;
            senderhost = new String(dpkt.getData(),idx,len);
            idx+=len;
            
            len = dpkt.getData()[idx++] & 0xff;
            str = new String(dpkt.getData(),idx,len);
            idx+=len;
            log.fine("msg="+str);
            Helper.singleton().receiver.dispatchMessage(code,senderhost,str);

        } catch(Exception ex) {
           log.log(Level.WARNING, "unable to manager message["+code+"] "+str,  ex);
        }
    }
    
    @Override
    protected void finalize() {
        try {
            mc_socket.leaveGroup(inetGroup);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (mc_socket != null)
                mc_socket.close();
            mc_socket = null;
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
