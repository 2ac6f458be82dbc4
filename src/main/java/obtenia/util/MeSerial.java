/*
 * Talks to a serial port through the gnu.io API at 8N1 framing and the configured baud rate. The
 * port opens lazily on the first write or read unless open() connects at once. The library's event
 * thread runs serialEvent, which fills a shared ring buffer. Reads drain that buffer through the
 * synchronized nextByte and sleep between empty polls until a cycle budget is spent. Each write
 * first clears the buffer, so a following read sees only the reply. Also included are a hex dump
 * helper, a port lister, a modem query routine and a table-driven CRC-16.
 */
package obtenia.util;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MeSerial implements SerialPortEventListener {

	private static Logger log = Logger.getLogger(MeSerial.class.getName());
	private static final boolean VERBOSE = log.isLoggable(Level.FINE);

	private static final int SERIAL_TIMEOUT_MILLIS = 12000;

	private String portname;
	private int baudrate;

	private SerialPort serialPort = null;
	/**
	 * A read sleeps responseWaitingMillis on each empty poll, at most responseWaitingCycle times
	 * in total. The budget is not restored when a byte arrives, so it bounds the whole read.
	 */
	private int responseWaitingCycle = 0;
	private int responseWaitingMillis = 0;

	private static final int[] CRC16_TABLE = new int[256];
	private static boolean isCrc16Table = false;

	/**
	 * Stores the connection settings; with delayopen true the port opens on the first write or
	 * read instead.
	 */
	public void open( //
			String portname_, //
			int baudrate_, //
			int responseWaitingCycle_, //
			int responseWaitingMillis_, //
			boolean delayopen) throws Exception {
		portname = portname_;
		baudrate = baudrate_;
		responseWaitingCycle = responseWaitingCycle_;
		responseWaitingMillis = responseWaitingMillis_;

		if (!delayopen) {
			connect();
		}
	}

	public void write(byte[] msg, int start, int len) throws Exception {
		try {
			if (serialPort == null) {
				connect();
			}
			OutputStream out = serialPort.getOutputStream();
			if (VERBOSE)
				log.fine("writing bytes len=" + len);
			if (VERBOSE)
				log.fine("writing:\n" + verbose(msg, start, len));
			// Unread bytes are discarded before sending, so stale data cannot be mistaken for the
			// reply.
			resetNext();
			out.write(msg, start, len);
		} catch (Exception e) {
			// Closing on failure leaves serialPort null, so the next call reconnects.
			close();
			throw e;
		}
	}

	/**
	 * Reads until the byte sequence pterm has arrived, then readafter more bytes. Reading also
	 * stops when buf is full or the wait budget runs out. E.g. with pterm "OK" and readafter 2,
	 * input "xOKab" returns 5. The result is the byte count stored in buf.
	 */
	public int readUntil(byte[] buf0, byte[] pterm, int readafter) throws Exception {
		if (serialPort == null) {
			connect();
		}
		int dataSize = 0;
		byte[] buf = buf0;
		int term_idx = 0;
		int term_univ = 0;
		byte[] term = pterm;
		int cycle = responseWaitingCycle;
		int readafter0 = readafter;
		int readafter_count = -1;

		// Without a terminator, counting starts at once, so max(readafter, 1) bytes are read.
		if (term == null || term.length == 0)
			readafter_count = 0;

		while (dataSize < buf.length) {
			int b = nextByte();

			if (b < 0) {
				if (--cycle >= 0) {
					if (VERBOSE)
						log.fine("sleep " + responseWaitingMillis);
					Thread.sleep(responseWaitingMillis);
					continue;
				} else
					break; // exit with timeout
			}
			buf[dataSize++] = (byte) b;

			if (readafter_count >= 0) {
				readafter_count++;
				if (readafter_count < readafter0)
					continue;
				else
					break;
			}

			if (b == term[term_idx]) {
				term_univ++;
				if (term_univ >= term.length) {
					if (readafter0 > 0) {
						readafter_count = 0;
						continue;
					}
					break;
				}
				term_idx++;
			} else {
				// On a mismatch, matching restarts, and the current byte counts as the first
				// terminator byte if it equals it.
				term_univ = 0;
				term_idx = 0;
				if (b == term[0]) {
					term_univ = 1;
					term_idx = 1;
				}
			}
		}
		if (VERBOSE)
			log.fine("read:\n" + verbose(buf, 0, dataSize));
		return dataSize;
	}

	public int read(byte[] buf) throws Exception {
		return read(buf, -1);
	}

	/**
	 * Stops after readafter bytes; with -1 the count never reaches zero, so it fills buf or times
	 * out.
	 */
	public int read(byte[] buf0, int readafter) throws Exception {
		if (serialPort == null) {
			connect();
		}
		int dataSize = 0;
		byte[] buf = buf0;
		int cycle = responseWaitingCycle;
		while (dataSize < buf.length) {
			int b = nextByte();

			if (b < 0) {
				if (--cycle >= 0) {
					if (VERBOSE)
						log.fine("sleep " + responseWaitingMillis);
					Thread.sleep(responseWaitingMillis);
					continue;
				} else
					break; // exit with timeout
			}
			buf[dataSize++] = (byte) b;

			if (--readafter == 0)
				break;

		}
		return dataSize;
	}

	/**
	 * Builds a dump of 24 bytes per block: index, printable character (bytes up to 32 or from 122,
	 * negatives included, shown as '.') and hex.
	 */
	public static String verbose(byte[] msg, int start, int len) throws Exception {
		StringBuffer sb = new StringBuffer("");

		StringBuffer sb_index = new StringBuffer("");
		StringBuffer sb_data = new StringBuffer("");
		StringBuffer sb_hex = new StringBuffer("");

		int dots = 0;
		int i;
		byte b;
		for (i = 0, sb_data = new StringBuffer(""); i < len; i++) {
			b = msg[i + start];

			if (b <= 32 || b >= 122)
				dots = '.';
			else
				dots = b;

			sb_index.append(String.format("|%2d", i));
			sb_data.append(String.format("  %c", dots));
			sb_hex.append(String.format("|%02x", b));

			if ((i + 1) % 24 == 0) {
				sb.append("" + sb_index + "|\n");
				sb.append("" + sb_data + "\n");
				sb.append("" + sb_hex + "|\n");
				sb.append("\n");
				sb_index = new StringBuffer("");
				sb_data = new StringBuffer("");
				sb_hex = new StringBuffer("");
			}
		}
		sb.append("" + sb_index + "|\n");
		sb.append("" + sb_data + "\n");
		sb.append("" + sb_hex + "|\n");

		return "" + sb;
	}

	/**
	 * Compares elapsed milliseconds since t0 with timeoutSecond * 1000.
	 */
	public static boolean notTimeout(long t0, long timeoutSecond) throws Exception {
		if (System.currentTimeMillis() - t0 < timeoutSecond * 1000)
			return true;
		else
			return false;
	}

	/** close the serial port */
	public void close() {
		log.fine("close");
		if (serialPort != null) {
			// Each resource is closed in its own try, so one failure does not stop the rest;
			// serialPort is always nulled afterwards.
			serialPort.removeEventListener();

			try {
				inputStream.close();
			} catch (Exception z) {
				log.log(Level.WARNING, "on MeSerial.close", z);
			}
			try {
				serialPort.getOutputStream().close();
			} catch (Exception z) {
				log.log(Level.WARNING, "on MeSerial.close", z);
			}
			try {
				serialPort.close();
			} catch (Exception z) {
				log.log(Level.WARNING, "on MeSerial.close", z);
			}
		}
		log.fine("closed");
		serialPort = null;
	}

	/**
	 * Logs every port with its type but returns only the names of serial ports.
	 */
	public static ArrayList<String> listSystemPorts() {
		Enumeration<CommPortIdentifier> en = null;

		ArrayList<String> al = new ArrayList<String>();
		en = CommPortIdentifier.getPortIdentifiers();
		StringBuffer sb = new StringBuffer();

		while (en.hasMoreElements()) {
			CommPortIdentifier cpi = (CommPortIdentifier) en.nextElement();
			sb.append(cpi.getName());
			sb.append(" - ");
			switch (cpi.getPortType()) {
			case CommPortIdentifier.PORT_RS485:
				sb.append("RS485");
				break;
			case CommPortIdentifier.PORT_SERIAL:
				sb.append("RS232");
				al.add(cpi.getName());
				break;
			case CommPortIdentifier.PORT_I2C:
				sb.append("I2C");
				break;
			case CommPortIdentifier.PORT_RAW:
				sb.append("Raw");
				break;
			case CommPortIdentifier.PORT_PARALLEL:
				sb.append("Parallel");
				break;
			default:
				sb.append("unknown type");
			}
			sb.append("\n");
		}
		log.info("listSystemPorts " + sb);
		return al;
	}

	/**
	 * Sends ATA, then ATI0 through ATI7, reading each reply up to "OK". Each read has one 100 ms
	 * wait, and the replies are joined line by line.
	 */
	public static String modemTest(String portname, int baudrate) throws Exception {
		StringBuffer sb = new StringBuffer();
		MeSerial ser = new MeSerial();
		ser.open(portname, baudrate, 1, 100, false);

		int n;
		String cmd;
		byte[] data;
		byte[] buf;
		int len;

		n = 0;
		cmd = "ATA\r\n";
		log.fine("[" + Thread.currentThread().getName() + "] send cmd=" + cmd);
		data = cmd.getBytes();
		ser.write(data, n, data.length);
		buf = new byte[1024];
		len = ser.readUntil(buf, "OK".getBytes(), 0);
		log.fine("len=" + len + "\n=" + new String(buf, 0, len) + "=");
		sb.append("" + new String(buf, 0, len) + "\n");
		for (int i = 0; i < 8; i++) {
			cmd = "ATI" + i + "\r\n";
			log.fine("[" + Thread.currentThread().getName() + "] send cmd=" + cmd);
			data = cmd.getBytes();
			ser.write(data, n, data.length);
			buf = new byte[1024];
			len = ser.readUntil(buf, "OK".getBytes(), 0);
			log.fine("len=" + len + "\n=" + new String(buf, 0, len) + "=");
			sb.append("" + new String(buf, 0, len) + "\n");
		}

		ser.close();
		return sb.toString();
	}

	/**
	 * Ring buffer filled by serialEvent and emptied by nextByte. Equal indices mean empty, so at
	 * most length - 1 bytes are held, and on overflow the oldest byte is dropped.
	 */
	private int[] bufdata = new int[15000];
	private int idxread = 0;
	private int idxwrite = 0;
	private boolean eod = false;
	InputStream inputStream;

	/**
	 * MSB-first table CRC-16 starting at 0 over data[0..len). Index crc_idx_exclude is skipped;
	 * pass -1 to include every byte.
	 */
	public int computeCRC16(byte[] data, int len, int crc_idx_exclude) {
		initCrc16Table();
		int crc = 0;
		int i = 0;

		for (i = 0; i < len; i++) {
			if (i == crc_idx_exclude)
				continue;

			int v = data[i] & 0xff;

			crc = ((crc << 8) ^ CRC16_TABLE[0xff & ((crc >>> 8) ^ v)]) & 0xffff;
		}
		return crc;
	}

	/**
	 * Each entry is the 8-step shift of i << 8, with 0x1021 XORed in whenever the top bit is set;
	 * e.g. entry 1 is 0x1021. Filled once, on first use.
	 */
	private static void initCrc16Table() {
		if (isCrc16Table)
			return;

		for (int i = 0; i < 256; i++) {
			int t = 0;
			int crc = 0x1021;
			int a = i << 8;
			int msb = 0;
			for (int j = 0; j < 8; j++) {
				msb = t ^ a;
				msb = (msb & 0x8000) != 0 ? 1 : 0;
				t = t << 1;
				if (msb != 0)
					t = t ^ crc;
				t = 0xffff & t;
				a = a << 1;
			}
			CRC16_TABLE[i] = t;
		}
		isCrc16Table = true;
	}

	private void connect() throws Exception {
		try {
			log.info("opening portname=" + portname + " baudrate=" + baudrate);

			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portname);
			if (portIdentifier.isCurrentlyOwned()) {
				throw new Exception(String.format("la porta %s e' occupata da un altro processo", portname));

			}
			// Waits up to SERIAL_TIMEOUT_MILLIS for the port to open.
			CommPort commPort = portIdentifier.open(this.getClass().getName(), SERIAL_TIMEOUT_MILLIS);
			if (!(commPort instanceof SerialPort)) {
				commPort.close();
				throw new Exception(String.format("la porta %s non e' una rs232 commPort=%s", portname, commPort.toString()));
			}
			serialPort = (SerialPort) commPort;
			log.fine(String.format("port %s baudrate %d 8N1", portname, baudrate));
			serialPort.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			inputStream = serialPort.getInputStream();

			/* events on port */
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);

		} catch (Exception e) {
			close();
			throw e;
		}
	}

	/**
	 * Runs on the library's event thread: drains all available bytes into the ring buffer, then
	 * sets eod. A byte that catches up with the reader advances the read index.
	 */
	public void serialEvent(SerialPortEvent event) {
		int data;
		try {
			if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				while ((data = inputStream.read()) != -1) {
					synchronized (this) {
						eod = false;
						bufdata[idxwrite] = data;
						idxwrite = (idxwrite + 1) % bufdata.length;
						if (idxwrite == idxread)
							incFirst();
					}
				}
				synchronized (this) {
					eod = true;
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "on MeSerial.close", e);
		}
	}

	public synchronized void incFirst() {
		idxread = (idxread + 1) % bufdata.length;
	}

	public synchronized void resetNext() {
		idxread = idxwrite = 0;
	}

	/* return -1 no data, -2 eod, others data */
	public synchronized int nextByte() {
		int ret;
		if (idxread == idxwrite) {
			if (eod)
				return -2; // eod return value
			else
				return -1; // no-more-data return value
		}
		ret = bufdata[idxread];
		incFirst();
		return ret;
	}

}
