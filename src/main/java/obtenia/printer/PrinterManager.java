/*
 * Chooses the printer driver subclass for a configured printer bean and offers helpers that use
 * it: opening the cash drawer, printing a game ticket made of images, and printing followed by a
 * pause. It also resolves the bean's driver name to a PrintService. A lookup that succeeds is
 * cached by name in a static map, and no code here removes entries from it.
 */
package obtenia.printer;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import obtenia.dao.PrinterBean;

public final class PrinterManager {

	private static Logger log = Logger.getLogger(PrinterManager.class.getName());

	private static HashMap<String, PrintService> psMapCache = new HashMap<String, PrintService>();

	private PrinterManager() {
	}

	/**
	 * The checks run in order, so a bean flagged as POS becomes a thermal printer even if it is
	 * also graphic. Any printer that is none of the three named kinds falls back to ASCII.
	 */
	public static PrinterInterface instance_PrinterInterface(PrinterBean printerBean) throws Exception {
		PrinterInterface ph = null;
		if (printerBean.isPrnPos()) {
			ph = new PrinterTermica(printerBean);
		} else if (printerBean.isPrnGd()) {
			ph = new PrinterGrafica(printerBean);
		} else if (printerBean.getPrn_plang().equals("esc_xonxoff_nf.properties")) {
			ph = new PrinterXonxoff_nf(printerBean);
		} else {
			ph = new PrinterAscii(printerBean);
		}
		return ph;
	}

	
	public static void printOpenDrawer(PrinterBean printerBean) throws Exception {
		// The instance is created only so printRawBytes routes the drawer command through the
		// right device or service.
		PrinterInterface ph = instance_PrinterInterface(printerBean);
		// bit 64: apertura cassetto abilitata
		if (printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCEDRAWER)) {
			ph.printRawBytes(PrinterTermica.POS_CMD_OPENDRAWER);
		}
	}
	
	
	
	public static void printFlowTombola(PrinterBean printerBean, int pigr, String[] pigr_rs, BufferedImage[] pigr_bi, String[] idbar) throws Exception {
		
		PrinterInterface ph = instance_PrinterInterface(printerBean);
		
		ph.add_standard_header("", true);
		// pigr_rs and idbar are read at the same index as the images, so both must be at least as
		// long as pigr_bi.
		for (int i=0;i<pigr_bi.length;i++){
			// Style -2 prints the row label in double size on the thermal driver.
			ph.add_text_ife(pigr_rs[i], -2); 
			ph.add_text("* scheda #" + idbar[i]);
			ph.cbAddImage(pigr_bi[i]);
			ph.add_text("");
		}


		ph.add_standard_footer(true);
		
		ph.cbPrintBuffer();

	}
	
	public static PrintService getPrintService_cached(PrinterBean printerBean) throws Exception {
		// Only successful lookups are cached, so while a printer is missing each call repeats the
		// full service lookup and throws again.
		PrintService ps = psMapCache.get(printerBean.getPrn_driver());
		if (ps == null) {
			log.info("Loading printer devices...");
			PrintService[] psal = PrintServiceLookup.lookupPrintServices(null, null);
			for (int i = 0; i < psal.length; i++) {
				if (psal[i].getName().equals(printerBean.getPrn_driver())) {
					ps = psal[i];
					break;
				}
			}
			if (ps != null)
				psMapCache.put(printerBean.getPrn_driver(), ps);
			else
				throw new Exception("La stampante " + printerBean.getPrn_driver() + " non e' piu' disponibile, verificare le impostazioni stampanti");
		}
		return ps;
	}

	public static void print_flow_4(PrinterBean printerBean, PrinterInterface ph) throws Exception {
		ph.cbPrintBuffer();
		if (printerBean.getPrn_sleep_secs() > 0) {
			// The pause runs on the calling thread after the job has been handed off, so that
			// thread blocks for prn_sleep_secs seconds.
			java.lang.Thread.sleep(printerBean.getPrn_sleep_secs() * 1000);
		}
	}
	
	
}
