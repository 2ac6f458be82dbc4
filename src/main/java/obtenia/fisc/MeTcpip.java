/*
 * Wraps one lazily opened TCP socket for byte-level exchange with a device: tcp_write and
 * tcp_read_w_retry connect on demand through socket_connect_ifn, and close_socket_ifn drops the
 * socket so the next call reconnects. Reads poll with up to 31 sleeps of 100 ms on empty results,
 * on top of a 12-second socket timeout, and tcp_read_until builds delimited frames from
 * single-byte reads. Static helpers format hex dumps and test elapsed time, and a table-driven
 * CRC-16 is built on first use.
 */
package obtenia.fisc;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MeTcpip
{
    private static Logger log = Logger.getLogger(MeTcpip.class.getName());
    private static final boolean VERBOSE = log.isLoggable(Level.FINE);

    private String ipaddr;
    private int portnr;
    private int responseWaitingCycle = 0;
    private int responseWaitingMillis = 0;

    public MeTcpip(String ipaddr, int portnr) {
        this.ipaddr = ipaddr;
        this.portnr = portnr;
        // With 31 cycles of 100 ms, a read that keeps returning nothing is retried 32 times over
        // about 3.1 seconds.
        responseWaitingCycle = 31;
        responseWaitingMillis = 100;
    }

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds as 12000.
     */
    private final int SOCKET_TIMEOUT_SECS = 12;
    Socket socket = null;
    OutputStream out_tcp = null;
    BufferedInputStream inp_tcp = null;

    public void tcp_write(byte[] bufout, int offset, int buflen) throws Exception {
        socket_connect_ifn();

        try {
            if (VERBOSE) log.fine(String.format("writing bytes len=%d", buflen));
            if (VERBOSE) log.fine("writing:\n"+verbose(bufout, offset, buflen));
            out_tcp.write(bufout, offset, buflen);
        } catch (Exception ex) {
            // A failed write drops the socket so the next call reconnects, then rethrows.
            close_socket_ifn();
            throw ex;
        }
    }

    /**
     * Reads one byte at a time until the first byte of stopseq, stores it, then reads readplus
     * more bytes; returns the count stored, which is partial if a read comes back empty or times
     * out.
     */
    public int tcp_read_until(byte[] bufin, byte[] stopseq, int readplus) throws Exception {
        int  nread = 0;
        byte[] bufappo = new byte[100];
        try {
            while (tcp_read_w_retry(bufappo, 1) > 0) {
                // Throws rather than write past bufin.
                if (nread >= bufin.length)
                    throw new Exception("Messaggio troppo lungo len="+nread);
                bufin[nread++] = bufappo[0];
                if (bufappo[0] == stopseq[0]) {
                    log.info("stopseq ok skiping="+readplus);
                    while (readplus-- > 0) {
                        if (tcp_read_w_retry(bufappo, 1) <= 0) break;
                        if (nread >= bufin.length)
                            throw new Exception("Messaggio troppo lungo len="+nread);
                        bufin[nread++] = bufappo[0];
                    }
                    break;
                }
            }
        } catch (SocketTimeoutException ste) {
            log.info("SocketTimeoutException");
        }
        if (VERBOSE) log.fine("read:\n"+verbose(bufin, 0, nread));
        return nread;
    }


    /**
     * Reads up to buflen bytes; an empty or end-of-stream read is retried after a pause until the
     * cycle count runs out, and a socket timeout ends the loop quietly, returning the last count
     * (0 if none was made).
     */
    public int tcp_read_w_retry(byte[] bufin, int buflen) throws Exception {
        socket_connect_ifn();

        int m = 0;
        int cyclenow = responseWaitingCycle;
        try {
            while (true) {
                m = inp_tcp.read(bufin, 0, buflen);
                // cyclenow starts at 31 and the loop breaks once it drops below 0, so at most 32
                // reads and 31 sleeps.
                if (m > 0 || --cyclenow < 0) break;
                log.info("sleep "+responseWaitingMillis);
                Thread.sleep(responseWaitingMillis);
            }
        } catch (SocketTimeoutException ste) {
            log.info("SocketTimeoutException");
        }
        if (VERBOSE) log.fine("read:\n"+verbose(bufin, 0, m));

        return m;
    }

    /**
     * Renders len bytes from offset n as three rows, position, printable character and hex,
     * starting a new block every 24 bytes.
     */
    public static String verbose(byte bufin[], int n, int len) throws Exception {
        StringBuffer out = new StringBuffer("");
        StringBuffer b0 = new StringBuffer("");
        StringBuffer b1 = new StringBuffer("");
        StringBuffer b2 = new StringBuffer("");
        for (int i=0; i<len; i++) {
            char x = (char)bufin[i+n];
            b0.append(String.format("|%2d", i));
            // Only characters from '!' to 'y' are shown; all others print as '.'.
            b1.append(String.format("  %c", x > ' ' && x<'z' ? x : '.'));
            b2.append(String.format("|%02x", (byte)x));
            if ((i+1)%24 == 0) {
                out.append(""+b0+"|\n"); b0 = new StringBuffer("");
                out.append(""+b1+"\n");  b1 = new StringBuffer("");
                out.append(""+b2+"|\n");  b2 = new StringBuffer("");
                out.append("\n");
            }
        }
        out.append(""+b0+"|\n");
        out.append(""+b1+"\n");
        out.append(""+b2+"|\n");
        return ""+out;
    }

    /**
     * True while fewer than secs*1000 milliseconds have passed since startime.
     */
    public static boolean notTimeout(long startime, long secs) throws Exception {
        long endtime = System.currentTimeMillis ();
        if ((endtime - startime)<(secs*1000)) return true;
        else return false;
    }

    public void close_socket_ifn() {
        log.fine("close_socket_ifn");
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) { log.log(Level.WARNING, "on MeTcpip.close", e); }
        }
        log.fine("closed");
        // Clearing the reference makes the next read or write reconnect; errors from close are
        // only logged.
        socket = null;
    }

    /**
     * Table-driven CRC-16 with initial value 0 over buff_len bytes, skipping the byte at
     * buff_idx_crc so a CRC stored inside the buffer is left out.
     */
    public int computeCRC16(byte[] buff, int buff_len, int buff_idx_crc) {
        initCrc16Table();
        int crc = 0;
        for (int i = 0; i < buff_len; i++) {
            if (i==buff_idx_crc) continue;
            // The sign of a negative byte spreads into the upper bits, but only the low 8 bits
            // index the table.
            int t = (crc >>> 8) ^ buff[i];
            crc = ((crc << 8) ^ CRC16_TABLE[t & 0xff]) & 0xffff;
        }
        return crc;
    }
    private static final int[] CRC16_TABLE = new int[256];
    private static boolean isCrc16Table = false;

    /**
     * Builds the 256-entry table once for polynomial 0x1021, feeding each index's bits in from the
     * top; later calls return at once.
     */
    private static void initCrc16Table() {
        if (isCrc16Table) return;
        final int poly = 0x1021;
        for (int i = 0 ; i < 256 ; i++) {
            int r = 0;
            int c = i << 8;
            for (int j = 0 ; j < 8 ; j++) {
                r = ((r ^ c) & 0x8000) != 0 ? (r << 1) ^ poly : r << 1;
                c <<= 1;
                // Keeps r within 16 bits after each left shift.
                if (r > 0xFFFF) r &= 0xFFFF;
            }
            CRC16_TABLE[i] = r;
        }
        isCrc16Table = true;
    }
    /**
     * Does nothing while a socket exists; otherwise connects with a 12-second timeout, sets the
     * same read timeout and wraps the input in a buffered stream.
     */
    private void socket_connect_ifn() throws Exception {
        if (socket != null) return;
        try {
            log.info("opening ipaddr="+ipaddr+" portnr="+portnr);
            socket = new Socket();
            InetSocketAddress inetSoc = new InetSocketAddress(ipaddr, portnr);
            socket.connect(inetSoc, 1000*SOCKET_TIMEOUT_SECS);
            log.info("connesso a "+socket);
            socket.setSoTimeout(1000*SOCKET_TIMEOUT_SECS);
            out_tcp   = socket.getOutputStream();
            inp_tcp   = new BufferedInputStream(socket.getInputStream());
        } catch (Exception ex) {
            // A failed connect leaves no socket behind, so the next call tries again.
            close_socket_ifn();
            throw ex;
        }
    }
}
