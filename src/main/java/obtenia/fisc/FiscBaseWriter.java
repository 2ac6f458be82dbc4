/*
 * Contract for fiscal printer writers: each method sends one kind of document to the printer
 * described by the PrinterBean and appends any messages to output. FiscDeviceFactory counts a
 * false return as a failed print.
 */
package obtenia.fisc;

import java.util.ArrayList;

import obtenia.dao.PrinterBean;
import obtenia.dao.TicketBean;
import obtenia.fisc.FiscDeviceFactory.FiscItem;

public interface FiscBaseWriter
{
	
	public boolean print_scontrino_fiscale(PrinterBean theprn,StringBuffer output,  int pt,
			TicketBean tb, ArrayList<FiscItem> items,  
			int tot, int disc, int contanti) throws Exception;
	
	
	public boolean print_chiusura_giornaliera(PrinterBean theprn, StringBuffer output) throws Exception;
	
	public boolean print_scontrino_semplice(PrinterBean theprn, StringBuffer output, int pt, TicketBean tb,
			ArrayList<FiscItem> items, int tot, int disc, int contanti) throws Exception;
	
	

}
