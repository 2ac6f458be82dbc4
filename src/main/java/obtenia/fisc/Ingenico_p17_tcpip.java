/*
 * Drives a payment terminal over TCP. Each command is framed as STX, the terminal id, '0', a
 * one-letter command code, an optional ASCII payload, ETX and an XOR check byte, and is sent up to
 * three times until the terminal acknowledges it. Replies are read one frame at a time by
 * read_message_with_ack, which classifies the frame by its first byte, verifies the check byte and
 * acknowledges response frames; attende_messaggio_with_ack and readAck loop over it for a bounded
 * number of seconds. A payment is split into richiesta_pagamento_start, which only sends the
 * request, and repeated calls to richiesta_pagamento_esito, which poll for the outcome.
 */
package obtenia.fisc;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Ingenico_p17_tcpip
{
    private static Logger log = Logger.getLogger(Ingenico_p17_tcpip.class.getName());
    /**
     * Evaluated once when the class loads, so raising the logger level to FINE later does not
     * enable the frame dumps.
     */
    private static final boolean VERBOSE = log.isLoggable(Level.FINE);

    /**
     * Sent as the first field of the payment request, formatted as eight digits, giving
     * "00000001".
     */
    private final int cassa_id = 1;

    public static final int MSG_TYPE_TIMEOUT   = 0;
    public static final int MSG_TYPE_RESPONSE  = 0x02;
    public static final int MSG_TYPE_ACK       = 0x06;
    public static final int MSG_TYPE_NACK      = 0x15;
    public static final int MSG_TYPE_TEXT      = 0x01;
    public static final int MSG_TYPE_MARTIANS  = 0xef;

    /**
     * All reads and writes share this one connection; send_comand_and_wait_ack closes it before
     * each command, so the next write reconnects.
     */
    private MeTcpip meTcpip = null;

    private String posTermid = null;

    /**
     * No connection is made here; the first write or read opens the socket.
     */
    public Ingenico_p17_tcpip(String ipaddr, int portnr, String posTermid) {
        meTcpip = new MeTcpip(ipaddr, portnr);
        this.posTermid = posTermid;
    }

    public void close() throws Exception {
        meTcpip.close_socket_ifn();
    }



    /**
     * Sends command 's', waits up to 3 seconds for a response frame, and appends a status line and
     * then eight more response bytes to the caller's buffer; returns 1 only for status '2', else
     * 0.
     */
    public int richiesta_stato_pos (StringBuffer status) throws Exception
    {
        send_comand_and_wait_ack("richiesta_stato_pos", 's', null);
        Posmsg x02msg = attende_messaggio_with_ack(3);

        boolean is_operational = false;
        if (x02msg.msg_type==MSG_TYPE_RESPONSE) {
            // The status is the single character at offset 31 of the response frame.
            switch (x02msg.resp[31]) {
            case '0': status.append("0= terminale non configurato"); break;
            case '1': status.append("1= terminale configurato/no DLL"); break;
            case '2': status.append("2= terminale operativo (dopo DLL)"); is_operational = true; break;
            case '3': status.append("3= terminale disallineato (eseguire un riavvio manuale)"); break;
            case '4': status.append("4= Chiavi KMPB e/o KPOS corrotte (eseguire primo DLL)"); break;
            case '5': status.append("5= E' stato sollecitato un DLL manuale"); break;
            case '6': status.append("6= E' stato sollecitato un telecaricamento SW"); break;
            default:
                // Here the byte is concatenated as a number, so a status byte '7' is written as
                // "55= ...".
                status.append(x02msg.resp[31]+"= codice di errore, non codificato"); break;
            }
        }
        status.append("\n");
        // Requires the response to hold at least 40 bytes, offsets 32 to 39 being copied as text.
        status.append(new String(x02msg.resp, 32, 8));
        status.append("\n");


        log.info("status="+status);
        return is_operational?1:0;
    }

    public void stampa_scontrino_off () throws Exception {
        // Command 'E' with payload "0"; chiusura_giornaliera sends the same command with "1"
        // before the closure.
        send_comand_and_wait_ack("stampa_on_off", 'E', "0");
    }

    /**
     * Only sends the request and returns once it is acknowledged; the outcome must then be polled
     * with richiesta_pagamento_esito.
     */
    public void richiesta_pagamento_start (int amount) throws Exception {
        stampa_scontrino_off();
        StringBuffer post_stato = new StringBuffer();
        // For amount 1250 the payload is "00000001", "0", "00", "0", "0", "00001250", the
        // description right-aligned in 128 spaces-padded characters, and "00000000": 157
        // characters, which with the terminal id and five framing bytes must fit the 256-byte
        // frame buffer.
        send_comand_and_wait_ack ("richiesta_pagamento", 'P',
                String.format("%08d"+
                "%d"  +
                "%02d" +
                "%d"  +
                "%d"  +
                "%08d"+
                "%128s"+
                "%08d",
                cassa_id, 0, 0,
                false? 1 : 0,
                false? 1 : 0,
                amount, "Servizio prenotazioni xPrimo", 0));
    }

    /**
     * Reads one frame and returns 0 when there is no final outcome yet (timeout, text frame or
     * other frame), okvalue when the result code is "00", and -1 for any other code; callers need
     * a nonzero okvalue to tell success from waiting.
     */
    public int richiesta_pagamento_esito (int okvalue) throws Exception
    {
        int esito = 0;
        Posmsg x02msg = read_message_with_ack();

        // A timeout is not an error here, so the caller can simply call again.
        if (x02msg.msg_type==MSG_TYPE_TIMEOUT) {
            log.fine("waiting...");
            return 0;
        }

        if (x02msg.msg_type==MSG_TYPE_RESPONSE)  {
            // Only a response whose byte 10 is 'E' carries a payment outcome; any other response
            // is logged and yields 0.
            if (x02msg.resp[10]=='E') {
                // The two-character result code at offsets 11 and 12; for example "05" takes the
                // failure branch and returns -1.
                String transaction_result = new String (x02msg.resp, 11, 2);
                log.info(String.format("transaction result=%s [solo 00 e' ok]", transaction_result));
                if (transaction_result.equals("00")) esito = okvalue;
                else {
                    // The 24 bytes after the result code are logged as the failure text.
                    String fail_msg = new String(x02msg.resp, 13, 24);
                    log.info("fail_msg="+fail_msg);
                    esito = -1;
                }
            } else {
                log.warning("invalid response 0x02: "+MeTcpip.verbose(x02msg.resp, 0, x02msg.msglen));
            }
        } else if (x02msg.msg_type==MSG_TYPE_TEXT) {
            log.info("text "+MeTcpip.verbose(x02msg.resp, 0, x02msg.msglen));
        } else {
            log.warning("ricv x02 msg_type="+x02msg.msg_type+" msglen="+x02msg.msglen);
        }

        return esito;
    }

    public void richiesta_pagamento_stop () throws Exception {
    }

    public boolean chiusura_giornaliera (StringBuffer errore) throws Exception {
        // Sets 'E' to "1" first, then sends closure command 'C' with the 16-character payload
        // "00000001" "0" "0000000".
        send_comand_and_wait_ack("stampa_on_off", 'E', "1");
        send_comand_and_wait_ack("chiusura_giornaliera", 'C',
                String.format("%08d"+
                        "%d"+
                        "%07d"
                        ,1,0,0));

        // Waits 30 seconds, ten times the status request's wait.
        Posmsg x02msg = attende_messaggio_with_ack(30);
        // Success requires a response whose byte 10 is 'C' and whose code at offsets 11 and 12 is
        // "00".
        if (x02msg.msg_type==MSG_TYPE_RESPONSE && x02msg.resp[10]=='C') {
            String transaction_result = new String (x02msg.resp, 11, 2);
            if (transaction_result.equals("00")) {
                // Two 16-character totals at offsets 13 and 29 are appended to the caller's
                // buffer.
                String resp_tot_generale = new String (x02msg.resp, 13, 16);
                String resp_tot_host = new String (x02msg.resp, 29, 16);
                errore.append("Totale generale "+resp_tot_generale+" ec. ");
                errore.append("Totale host "+resp_tot_host+" ec. ");
                log.info("ok resp_chiusura="+errore);
                return true;
            } else {
                // On a nonzero code, 19 bytes of text after the code are appended instead.
                String transaction_msg = new String (x02msg.resp, 13, 19);
                errore.append("chiusura_giornaliera fail cod="+transaction_result+" fail_msg="+transaction_msg);
            }
        } else errore.append("errore="+"chiusura_giornaliera"+" failure");
        log.info("fail resp_chiusura="+errore);
        return false;
    }

    /**
     * One received frame: resp holds its bytes starting with the type byte, msglen counts the
     * valid bytes and msg_type is one of the MSG_TYPE constants.
     */
    public class Posmsg {
        byte [] resp = new byte[1024];
        int msg_type = 0;
        int msglen = 0;
    }

    /**
     * Builds and sends one framed command and returns once an ACK arrives; a NACK throws at once
     * without retrying, and three attempts without an ACK throw.
     */
    private void send_comand_and_wait_ack (String comand_mnemonic, int comand_code, String payload)
            throws Exception {

        // Each command starts on a new connection, opened lazily by the write below.
        meTcpip.close_socket_ifn();
        log.info(String.format("%s x%02x", comand_mnemonic, comand_code));

        int    bufout_len = 0;
        byte  bufout[] = new byte[256];

        bufout[bufout_len++] = '\002';

        // The copy length is the string's character count, so the terminal id and payload are
        // expected to be single-byte text.
        System.arraycopy(posTermid.getBytes(), 0, bufout, bufout_len, posTermid.length());
        bufout_len += posTermid.length();

        bufout[bufout_len++] = '0';
        bufout[bufout_len++] = (byte)comand_code;

        if (payload != null) {
            System.arraycopy(payload.getBytes(), 0, bufout, bufout_len, payload.length());
            bufout_len += payload.length();
        }
        bufout[bufout_len++] = '\003';
        // The check byte covers every byte before it, STX and ETX included.
        bufout[bufout_len++] = computeLrc(bufout, bufout_len);

        if (VERBOSE) log.info("send:\n"+MeTcpip.verbose(bufout, 0, bufout_len));

        // The same frame is rewritten on each attempt; readAck waits up to 3 seconds per attempt.
        for (int i=0; i<3; i++) {
            meTcpip.tcp_write (bufout, 0, bufout_len);
            if (readAck()) return;
            log.info("retry");
        }
        throw new Exception("command "+comand_mnemonic+": numero di tentativi esauriti");
    }

    public void writeAck() throws Exception {
        // Worked example: 0x06 XOR 0x03 is 0x05, and XOR 0x7f gives 0x7a, which replaces the
        // placeholder third byte.
        byte[] bufack = new byte[] {Ingenico_p17_tcpip.MSG_TYPE_ACK, '\003', 'z',};
        bufack[2] = computeLrc(bufack, 2);
        if (VERBOSE) log.info("send:\n"+MeTcpip.verbose(bufack, 0, bufack.length));
        meTcpip.tcp_write (bufack, 0, bufack.length);
    }

    /**
     * Reads the first byte, then the rest of the frame according to that byte, appending it after
     * the first byte in resp.
     */
    private Posmsg read_message_with_ack() throws Exception {
        Posmsg posmsg = new Posmsg();
        posmsg.msglen = meTcpip.tcp_read_w_retry(posmsg.resp, 1);
        byte[] xresp = new byte[posmsg.resp.length - 1];
        int addit = 0;
        if (posmsg.msglen <= 0)
            posmsg.msg_type = Ingenico_p17_tcpip.MSG_TYPE_TIMEOUT;
        else {
            if (posmsg.resp[0]==MSG_TYPE_TEXT) {
                posmsg.msg_type = Ingenico_p17_tcpip.MSG_TYPE_TEXT;
                // Text frames run until byte 0x04 with no check byte after it, so they are not
                // verified below.
                addit = meTcpip.tcp_read_until(xresp, new byte[]{'\004'}, 0);
            } else if (posmsg.resp[0]==MSG_TYPE_RESPONSE) {
                posmsg.msg_type = Ingenico_p17_tcpip.MSG_TYPE_RESPONSE;
                // A response runs until ETX plus one following byte, the check byte.
                addit = meTcpip.tcp_read_until(xresp, new byte[]{'\003'}, 1);
            } else if (posmsg.resp[0]==MSG_TYPE_ACK) {
                posmsg.msg_type = Ingenico_p17_tcpip.MSG_TYPE_ACK;
                // ACK and NACK frames are followed by two more bytes, as in the three-byte frame
                // writeAck sends.
                addit = meTcpip.tcp_read_w_retry(xresp, 2);
            } else if (posmsg.resp[0]==MSG_TYPE_NACK) {
                posmsg.msg_type = Ingenico_p17_tcpip.MSG_TYPE_NACK;
                addit = meTcpip.tcp_read_w_retry(xresp, 2);
            } else {
                posmsg.msg_type = Ingenico_p17_tcpip.MSG_TYPE_MARTIANS;
                if (posmsg.msglen>9) log.info("martians:\n"+MeTcpip.verbose(posmsg.resp, 0, posmsg.msglen));
            }
        }
        if (addit>0) {
            System.arraycopy(xresp, 0, posmsg.resp, 1, addit);
            posmsg.msglen += addit;
        }
        if (VERBOSE) log.info("rcv:\n"+MeTcpip.verbose(posmsg.resp, 0, posmsg.msglen));

        if (posmsg.msg_type == Ingenico_p17_tcpip.MSG_TYPE_RESPONSE || posmsg.msg_type == Ingenico_p17_tcpip.MSG_TYPE_ACK || posmsg.msg_type == Ingenico_p17_tcpip.MSG_TYPE_NACK)  {
            // The last byte must equal the check byte recomputed over all earlier bytes; a
            // mismatch throws instead of returning the frame.
            byte crc = computeLrc(posmsg.resp, posmsg.msglen-1);
            if (posmsg.resp[posmsg.msglen-1] != crc) {
                throw new Exception(String.format("Controllo incrociato fallito LRC=%02x MY=%02x", posmsg.resp[posmsg.msglen-1], crc));
            }
        }
        if (posmsg.msg_type == Ingenico_p17_tcpip.MSG_TYPE_RESPONSE) {
            // Every verified response is acknowledged here, including those that callers later
            // discard.
            writeAck();
        }
        return posmsg;
    }

    /**
     * Reads frames until a response arrives or the given seconds pass, discarding text, ACK and
     * timeout results, and throws if no response came.
     */
    private Posmsg attende_messaggio_with_ack (int seconds) throws Exception {
        Posmsg x02msg = null;
        long startime = System.currentTimeMillis ();
        while (meTcpip.notTimeout(startime, seconds)) {
            x02msg = read_message_with_ack();
            if (x02msg.msg_type == Ingenico_p17_tcpip.MSG_TYPE_RESPONSE) break;
        }

        if (x02msg==null || x02msg.msg_type!=MSG_TYPE_RESPONSE)
            throw new Exception("Timeout su ricezione messaggio");

        // Responses shorter than 16 bytes are rejected before callers index into them.
        if (x02msg.msglen < 16)
            throw new Exception("Lunghezza del pacchetto di riposta non valida len="+x02msg.msglen);

        return x02msg;
    }

    /**
     * Waits up to 3 seconds for an ACK; a NACK throws, any other frame is discarded, and running
     * out of time returns false so the caller can resend.
     */
    public boolean readAck() throws Exception {
        Posmsg x02msg;
        long startime = System.currentTimeMillis ();
        while (meTcpip.notTimeout(startime, 3)) {
            x02msg = read_message_with_ack();
            if (x02msg.msg_type==MSG_TYPE_ACK) return true;
            if (x02msg.msg_type==MSG_TYPE_NACK) throw new Exception ("read NACK");
        }
        return false;
    }

    /**
     * XORs the first bufout_len bytes together and then with 0x7f.
     */
    public byte computeLrc(byte[] bufout, int bufout_len) {
        int calclrc = 0;
        for (int i = 0; i < bufout_len; i++) {
            calclrc ^= bufout[i];
        }
        calclrc ^= 0x7f;
        return (byte)calclrc;
    }



}
