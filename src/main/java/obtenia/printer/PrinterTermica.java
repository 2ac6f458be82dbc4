/*
 * Builds an ESC/POS byte stream in memory for a thermal printer. Text lines are styled with
 * command prefixes and encoded as CP858. Logos and images are scaled by 2.5 and packed into a
 * one-bit raster command, and form feeds add padding lines, notch and cut. cbGetFlow turns the
 * accumulated list into the byte array that PrinterInterface sends. Because the buffer is only
 * ever appended to, one instance holds one ticket.
 */
package obtenia.printer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.LogoBean;
import obtenia.dao.LogoFactoryCache;
import obtenia.dao.PrinterBean;

/**
 * Stampante termica con comandi ESC/POS.
 */
public final class PrinterTermica extends PrinterInterface {

	private static Logger log = Logger.getLogger(PrinterTermica.class.getName());

	public static final byte[] POS_CMD_CUT1 = { 0x1B, (byte) 0x69 }; // taglio

	public static final byte[] POS_CMD_CUT2 = { 0x1B, (byte) 0x6D }; // taglio

	/**
	 * apertura cassetto
	 */
	public static final byte[] POS_CMD_OPENDRAWER = { 0x1b, 0x70, 0x00, 0x32, (byte) 0xfa };

	public static final byte[] POS_CMD_NOTCH = { 0x1d, (byte) 0xf8 }; // salto

	public static final byte[] POS_CMD_SIZE2X = { 29, 33, 17 };
	public static final byte[] POS_CMD_SIZE2X_OFF = { 29, 33, 0 };

	public static final byte[] POS_CMD_SIZE2W = { 29, 33, 16 };
	public static final byte[] POS_CMD_SIZE2W_OFF = { 29, 33, 0 };

	public static final byte[] POS_CMD_B = { 27, 69, 1 };
	public static final byte[] POS_CMD_B_OFF = { 27, 69, 0 };
	public static final byte[] POS_CMD_U = { 27, 45, 1 };
	public static final byte[] POS_CMD_U_OFF = { 27, 45, 0 };
	public static final byte[] POS_CMD_R = { 29, 66, 1 };
	public static final byte[] POS_CMD_R_OFF = { 29, 66, 0 };
	public static final byte[] POS_CMD_LEFT = { 27, 97, 0 };
	public static final byte[] POS_CMD_CENTER = { 27, 97, 1 };
	public static final byte[] POS_CMD_CENTER_OFF = { 27, 97, 0 };
	public static final byte[] POS_CMD_RIGHT = { 27, 97, 2 };
	public static final byte[] BAR_HEIGHT = { 29, 104, 96 };
	public static final byte[] BAR_POSITIONDOWN = { 29, 72, 2 };
	public static final byte[] BAR_HRIFONT1 = { 29, 102, 01 };
	public static final byte[] BAR_EAN13_PREFIX = { 29, 107, 02 }; // + "05012345678900"

	public static final byte[] BAR_EAN13_END = { 00 };

	boolean isdebugmode;
	/**
	 * Accumulates every command and text byte in the order added, until cbGetFlow copies it out.
	 */
	ArrayList<Byte> prnbuf_list = new ArrayList<Byte>();
	/**
	 * Counts printed lines since the last form feed, with a double-height line counting as two,
	 * and drives the debug numbering.
	 */
	int n_lines = 0; // per isdebugmode

	PrinterTermica(PrinterBean printerBean) throws Exception {
		super(printerBean);
		// Debug numbering is fixed when the driver is built, from the bean's DEBUGMODE option.
		isdebugmode = printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE);

	}

	private void copy_to_prnbuf(byte[] bb) {
		for (byte b : bb) {
			prnbuf_list.add(b);
		}
	}

	public boolean has_drawer_rele() {
		return true;
	}

	protected void cbAddLogo(int logo_id) throws Exception {
		// Ids of zero or below mean no logo, and an id with no cached bean is skipped silently.
		if (logo_id <= 0)
			return;
		try {
			LogoBean effof_logoBean = LogoFactoryCache.singleton().getLogoBean(logo_id);
			if (effof_logoBean != null)
				copy_to_prnbuf(imageFlow(effof_logoBean.getLogo_Image()));
		} catch (Exception r) {
			log.log(Level.SEVERE, "exception" ,r);
			// Any failure loading or rasterising the logo is logged and replaced by a message
			// about buffer and paper limits.
			throw new Exception("Print buffer exhausted, check printer parameters (logo size, paper size, ...)");
		}

	}

	protected void cbAddLine(String line, int fontStyle) throws Exception {
		try{
			if (isdebugmode) {
				// In debug mode each line gets its number first, so after two lines the next
				// starts with " 3|".
				line = String.format("%2d|", 1 + n_lines) + line;
			}
			// The codes are -3 for double width, -5 for a double-width arrow-prefixed line that
			// also uses the R command pair, -4 for a six-space indent and -2 for double size. Any
			// other code, including -1, leaves the line plain.
			switch (fontStyle) {
			case -3:
				line = new String(POS_CMD_SIZE2W) + line + new String(POS_CMD_SIZE2W_OFF);
				break;
			case -5:
				line = new String(POS_CMD_SIZE2W) + new String(POS_CMD_R) + "    ->> " + line + new String(POS_CMD_R_OFF) + new String(POS_CMD_SIZE2W_OFF);
				break;
			case -4:
				line = "      " + line;
				break;
			case -2:
				// doppia altezza: occupa due righe
				line = new String(POS_CMD_SIZE2X) + line + new String(POS_CMD_SIZE2X_OFF);
				// The extra increment plus the one below counts the double-height line as two
				// lines.
				n_lines++;
				break;
			}
			// The line and its newline are encoded in CP858; failures are caught below and
			// rethrown with the thermal settings hint.
			copy_to_prnbuf((line + "\n").getBytes("CP858"));
			n_lines++;
		} catch (Exception r) {
			log.log(Level.SEVERE, "exception" ,r);
			throw new Exception("Controlla le impostazioni della stampante termica (logo size, paper size, ...) " + r);
		}
	}

	/**
	 * Pads with prn_ftlines blank lines, then adds notch and cut commands according to the bean's
	 * options.
	 */
	protected void cbAddFormFeed() throws Exception {
		// agg.; righe;salto;
		for (int y = 0; y < printerBean.getPrn_ftlines(); y++) {
			cbAddLine("");
		}
		if (printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_NOTCH)) {
			copy_to_prnbuf(POS_CMD_NOTCH);
		}
		if (printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCECUT2)) {
			copy_to_prnbuf(POS_CMD_CUT2);
		}

		// Resetting the count makes the debug numbering restart on each page.
		n_lines = 0;
	}

	/**
	 * Writes the barcode setup commands, then the code digits in the default charset, then a
	 * terminating byte.
	 */
	public void cbAddEAN13(String ean13) throws Exception {
		log.fine("cbAddEAN13 ean13=" + ean13);
		
		copy_to_prnbuf(BAR_HEIGHT);
		copy_to_prnbuf(BAR_POSITIONDOWN);
		copy_to_prnbuf(BAR_HRIFONT1);
		copy_to_prnbuf(BAR_EAN13_PREFIX);
		copy_to_prnbuf(ean13.getBytes());
		copy_to_prnbuf(BAR_EAN13_END);
		
	}

	protected void cbAddImage(BufferedImage image) throws Exception {
		copy_to_prnbuf(imageFlow(image));
	}

	/**
	 * Copies the list into a new array each time, leaving the list intact.
	 */
	protected byte[] cbGetFlow() throws Exception {
		byte[] realbuf = new byte[prnbuf_list.size()];
		log.fine("realbuf=" + realbuf.length);
		int j = 0;
		for (Byte b : prnbuf_list) {
			realbuf[j++] = b;
		}
		return realbuf;
	}
	
	
	/**
	 * Converte l'immagine in un comando raster monocromatico.<br>
	 * 
	 * @throws Exception
	 *             disegno exception
	 */
	private byte[] imageFlow(BufferedImage bufferedImage) throws Exception {
		// The output layout is the four command bytes, the row width in bytes and the height as
		// little-endian pairs, then the rows.
		byte[] sizeof = { 0x1D, 0x76, 0x30, 0x00 }; // comando raster GS v 0
		try {

			BufferedImage imgMono = PrinterHelper.rescaleDpi(bufferedImage);
			int width = imgMono.getWidth();
			int height = imgMono.getHeight();
			log.fine("ww=" + width + " hh=" + height);
			// Each row is padded to whole bytes, so a 252-pixel width needs (252 + 7) / 8 = 32
			// bytes, and 100 rows make a buffer of 8 + 3200 = 3208 bytes.
			int stride = (width + 7) / 8;
			byte[] buf = new byte[sizeof.length + 4 + stride * height];
			log.fine("buf.length=" + buf.length);
			System.arraycopy(sizeof, 0, buf, 0, sizeof.length);
			int y = sizeof.length;
			// Each value is split into a low byte and a high byte; stride 300 becomes 44 and 1.
			buf[y++] = (byte) (stride);
			buf[y++] = (byte) (stride >> 8);
			buf[y++] = (byte) (height);
			buf[y++] = (byte) (height >> 8);
			for (int yy = 0; yy < height; ++yy) {
				for (int x = 0; x < width; x += 8) {
					int b = 0;
					// Pixels fill each byte from the most significant bit. Positions past the
					// right edge stay 0, so padding prints nothing.
					for (int bit = 0; bit < 8; ++bit) {
						b <<= 1;
						if (x + bit < width) {
							// A dark pixel, with luma below 128, sets its bit so it is printed.
							if (imgLuma(imgMono.getRGB(x + bit, yy)) < 128) b |= 1;
						}
					}
					buf[y++] = (byte) b;
				}
			}
			return buf;
		} catch (Exception e) {
			log.log(Level.SEVERE, "exception" ,e);
			throw new Exception("Unable to print logo");
		}

	}

	/**
	 * Computes luma with 30/59/11 percent weights, so pure red (255, 0, 0) gives 7650 / 100 = 76
	 * and prints dark. Pixels more than half transparent count as white.
	 */
	private int imgLuma(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = (rgb >> 0) & 0xFF;
		int a = (rgb >> 24) & 0xFF;
		// i pixel trasparenti contano come bianchi
		if (a < 128) return 255;
		return (r * 30 + g * 59 + b * 11) / 100;
	}
}
