/*
 * Forms the base of the printer drivers: callers assemble a ticket with the add_* methods, which
 * pass everything to protected cb* hooks, then call cbPrintBuffer to send it. In this class the
 * hooks only log, and cbGetFlow and cbPrintable throw, so real output depends on a subclass
 * overriding them. Sending goes either to the device file named by the driver, to a graphic
 * PrinterJob, or to a raw print job, chosen by bean options. Two static maps are shared by every
 * instance: one for round-robin item selection, and one that remembers the last logo printed for
 * each area so the next logo in that area is chosen.
 */
package obtenia.printer;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;

import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.ScodaFactory;
import obtenia.util.Helper;
import obtenia.util.I18n;
import obtenia.util.ObteniaCfg;

import org.json.JSONObject;

public class PrinterInterface {

	private static Logger log = Logger.getLogger(PrinterInterface.class.getName());
	PrinterBean printerBean;
	private static SimpleDateFormat sdfTimestamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Maps a cycle key to the index nextCycleItem returned last. It is static, so counters persist
	 * across all printer instances.
	 */
	private static HashMap<String, Integer> cycleMap = new HashMap<String, Integer>();
	/**
	 * Maps an area key ("T", "B" or an area number) to the logo id printed last there.
	 */
	public static HashMap<String, Integer> last_logo_map = new HashMap<String, Integer>(); //cache ultimo logo per area 

	public PrinterInterface(PrinterBean printerBean) {
		this.printerBean = printerBean;
	}

	/**
	 * Writes, in order: the top logo and party name when headerExtra is set, a notice for an
	 * unregistered install, a blank separator if any of those were written, and finally the
	 * timestamp line.
	 */
	public void add_standard_header(String msg, boolean headerExtra) throws Exception {
		int headerExtraLines = 0;
		
		if (headerExtra) {
			// (logo di testa)
			String prn_logopos_json = printerBean.getPrn_logopos_json();
			if (prn_logopos_json != null && !prn_logopos_json.equals("")) {
				JSONObject obj = new JSONObject(prn_logopos_json); // throws
				// JSONException
				Integer logopos_id = next_logo_key(obj, "T");
				if (logopos_id != null) {
					cbAddLogo(logopos_id);
					headerExtraLines++;
				}
			}
			if (printerBean.getPrn_tstyle_map().get("ps_partyname") != null) {
				// The style code for the party name comes from the printer's style map. When the
				// key is missing, no party line is written.
				cbAddLine(Helper.singleton().obteniaCfg.getRegProperty("party.name"), ((Integer) printerBean.getPrn_tstyle_map().get("ps_partyname")).intValue());
				headerExtraLines++;
			}
		}
		if (Helper.singleton().obteniaCfg.getRegistrationName() == null){
			cbAddLine(I18n.OBTENIA_NOT_REGISTRED, -3);
			headerExtraLines++;
		}
		if (headerExtraLines>0) cbAddLine("");
		if (msg != null) {
			// msg follows the timestamp with no separator, and a null msg suppresses the line
			// entirely.
			cbAddLine("* " + sdfTimestamp.format(new Date()) + msg);
		}
	}

	public void add_standard_footer(boolean headerExtra) throws Exception {
		// (logo di coda)
		String prn_logopos_json = printerBean.getPrn_logopos_json();
		if (prn_logopos_json != null && !prn_logopos_json.equals("")) {
			JSONObject obj = new JSONObject(prn_logopos_json); // throws
			// JSONException
			Integer logopos_id = next_logo_key(obj, "B");
			if (logopos_id != null) {
				cbAddLogo(logopos_id);
			}
		}
		if (Helper.singleton().obteniaCfg.getRegistrationName() == null){
			cbAddLine("@@ ");
			cbAddLine(I18n.OBTENIA_WWW_VISIT);
			cbAddLine(" @@");
			cbAddLine("");
		}
		// (salto per strappo)
		if (headerExtra) cbAddFormFeed();
	}

	public void add_area_logo(Integer area) throws Exception {
		// logo di area
		String prn_logopos_json = printerBean.getPrn_logopos_json();
		if (prn_logopos_json != null && !prn_logopos_json.equals("")) {
			JSONObject obj = new JSONObject(prn_logopos_json); // throws
			// JSONException
			Integer logopos_id = next_logo_key(obj,""+area);
			if (logopos_id != null) {
				cbAddLogo(logopos_id);
			}
		}
	}

	public void add_text_ife(String txt, Integer fontStyle) throws Exception {
		// fontStyle=0 no write
		if (fontStyle == null || (fontStyle != null && fontStyle.intValue() == 0)) {
			return;
		} else {
			cbAddLine(txt, fontStyle.intValue());
		}
	}
	
	public void add_text(String txt) throws Exception {
		// -1 is the plain style.
		add_text_ife(txt, -1);
	}

	public void add_page_break() throws Exception {
		cbAddFormFeed();
	}

	public void add_separator() throws Exception {
		add_text("------------------------------------------");
	}

	/**
	 * Passes the fragment id, as text, and the received code to ScodaFactory, and prints the value
	 * it returns as an EAN-13 barcode.
	 */
	public void add_barcode_ean13(int wfrag_id, String barcode_ean13) throws Exception {
		// aggiungiamo l'ean13 ricevuto
		cbAddEAN13(ScodaFactory.make_ean13_by_tk_sq("" + wfrag_id, barcode_ean13));
	}
	
	public void cbPrintBuffer() throws Exception {
		// The init string from hexItIfn, when not empty, goes out as its own raw write or job
		// before the ticket itself.
		String preliminarycommandflow = ObteniaCfg.hexItIfn(printerBean.getPrn_Hexinit());
		if (preliminarycommandflow != null && !preliminarycommandflow.equals(""))
			this.printRawBytes(preliminarycommandflow.getBytes());

		// With the SYSTEM option the bytes are written straight to the file named by prn_driver,
		// bypassing the print services.
		if (printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM)) {
			// scrittura diretta sul dispositivo
			FileOutputStream fos = new FileOutputStream(printerBean.getPrn_driver());
			try {
				fos.write(cbGetFlow());
			} finally {
				fos.close();
			}
		} else {
			PrintService printService = PrinterManager.getPrintService_cached(printerBean);

			if (printerBean.isPrnGd()) {
				boolean performCut = printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_FORCECUT2);
				boolean performNotch = printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_NOTCH);
				PrinterJob pj = PrinterJob.getPrinterJob();
				pj.setPrintService(printService);
				pj.setJobName("obtenia ticket");
				PageFormat pgFormat = pj.defaultPage();
				PrinterExtra.deserialize_pagejson_to_PageFormat(printerBean.getPrn_pagejson(), pgFormat);
				
				// con il taglio si stampa una pagina per volta fino a esaurimento
				Printable cbPrintable = null;
				int pageSinceCut = 0;
				// With cutting on, pages are requested as 0, 1, 2, … until cbPrintable returns
				// null, and each page is followed by the notch and cut commands as separate raw
				// jobs. Without cutting, cbPrintable(-1) runs once and the loop ends after one
				// pass.
				do {
					if (performCut) {
						cbPrintable = cbPrintable(pageSinceCut);
					} else {
						cbPrintable = cbPrintable(-1);
					}
					if (cbPrintable == null) {
						break;
					}
					pj.setPrintable(cbPrintable, pj.validatePage(pgFormat));
					pj.print();
					if (performNotch) {
						printRawBytes(PrinterTermica.POS_CMD_NOTCH);
					}
					if (performCut) {
						printRawBytes(PrinterTermica.POS_CMD_CUT2);
						pageSinceCut++;
					}
				} while (performCut);

				// Returning here stops the graphic path from also sending the raw byte flow below.
				return;

			}

				
			DocPrintJob pj = printService.createPrintJob();
			
			HashPrintRequestAttributeSet attribs = new HashPrintRequestAttributeSet();
			// The raw path sends whatever cbGetFlow builds, so it needs a subclass that overrides
			// it.
			SimpleDoc sdoc = new SimpleDoc(cbGetFlow(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
			pj.print(sdoc, attribs);
			//^stampa raw del flusso
		}
	}
	
	
	/**
	 * Routes bytes the same way cbPrintBuffer does. Each call opens and closes the device or
	 * creates a separate print job.
	 */
	public void printRawBytes(byte[] bytes) throws Exception {
		if (printerBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_SYSTEM)) {
			// scrittura diretta sul dispositivo
			FileOutputStream fos = new FileOutputStream(printerBean.getPrn_driver());
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		} else {
			PrintService printService = PrinterManager.getPrintService_cached(printerBean);
			DocPrintJob pj = printService.createPrintJob();
			HashPrintRequestAttributeSet attribs = new HashPrintRequestAttributeSet();
			SimpleDoc sdoc = new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
			pj.print(sdoc, attribs);
			//^stampa raw dei byte
		}
	}


	/**
	 * Reports whether the printer can drive a cash drawer; PrinterTermica overrides this to true.
	 */
	public boolean has_drawer_rele() {
		return false;
	}
	
	
	/**
	 * The hooks below only log; subclasses override the ones their format supports.
	 */
	protected void cbAddLogo(int logo_id) throws Exception {
		log.info("n/d");
	}

	protected void cbAddLine(String line, int fontStyle) throws Exception {
		log.info("n/d");
	}

	protected void cbAddLine(String line) throws Exception {
		cbAddLine(line, -1);
	}

	protected void cbAddFormFeed() throws Exception {
		log.info("n/d");
	}

	protected void cbAddEAN13(String ean13) throws Exception {
		log.info("n/d");
	}

	protected void cbAddImage(BufferedImage image) throws Exception {
		log.info("n/d");
	}

	
	protected byte[] cbGetFlow() throws Exception {
		throw new Exception("Not available for this printer");
	}
	
	
	protected Printable cbPrintable(int pageSinceCut) throws Exception {
		throw new Exception("Not available for this printer");
	}

	/**
	 * Restituisce a rotazione gli elementi dell'elenco, per chiave
	 */
	public static Object nextCycleItem(Object[] elenco, String cycleId) {
		// The first call for a key returns element 0, and later calls advance modulo the current
		// length, so with three elements the results run 0, 1, 2, 0. An empty array returns null
		// without touching the counter.
		if (elenco.length<=0) return null;
		Integer cycleCount = cycleMap.get(cycleId);
		log.fine("key=" + cycleId + " cur=" + cycleCount);
		if (cycleCount == null)
			cycleCount = 0;
		else
			cycleCount = (cycleCount + 1) % elenco.length;
		cycleMap.put(cycleId, cycleCount);
		return elenco[cycleCount];
	}
	
	/**
	 * Specializzo questo per evitare di stampare lo stesso logo 2 volte<br> 
	 * @param obj
	 * @param area
	 * @return
	 * @throws Exception
	 */
	private static Integer next_logo_key(JSONObject obj,String area) throws Exception {
		// Starting at 0 rather than null means the first matching logo is not taken until the last
		// printed one has been passed. Example: ids 5, 7 and 9 for area "T" with 7 printed last
		// give 9; the next call, with 9 last, finds nothing after it and falls back to 5.
		Integer logopos_id = 0; 
		Integer last_printed = last_logo_map.get(area);  
		Integer first_corresponding = null;
		// Logos are visited in whatever order obj.keys() yields. Each key must be numeric, or the
		// Integer constructor throws NumberFormatException.
		for (Iterator i = obj.keys(); i.hasNext();) {
			Integer id = new Integer("" + i.next());
			String areas = obj.getString("" + id);
			boolean isAreaPresent = false;
			for (String singleArea : DbUtils.splitString(areas, ",")) {
				if (area.equals(singleArea)) {
					isAreaPresent = true;
					break;
				}
			}
			if (isAreaPresent){
				if (first_corresponding==null){
					first_corresponding = new Integer(id); //primo logo dell'area
				}
				// Reaching the logo printed last arms the selection, so the next matching id is
				// the one returned.
				if (last_printed!=null && last_printed.equals(id)){
					//skip (contr allo stesso logo)
					logopos_id = null;
					continue;
				}
				if (logopos_id == null){
					logopos_id = id;
					break;
				}
			}
		}
		// No logo after the last printed one, or no history yet, both fall back to the area's
		// first logo. An area with no logos returns null.
		if (logopos_id==null || logopos_id.intValue()==0) logopos_id = first_corresponding;  
		//eventuale aggiornamento
		if (logopos_id!=null) last_logo_map.put(area, logopos_id);
		return logopos_id;
	}
	
}
