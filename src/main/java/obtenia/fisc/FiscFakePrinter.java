/*
 * Prints a plain, non-fiscal courtesy summary through the generic PrinterInterface for a
 * PrinterBean. The fiscal receipt and the daily closure are not supported and report failure.
 */
package obtenia.fisc;

import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.TicketBean;
import obtenia.fisc.FiscDeviceFactory.FiscItem;
import obtenia.printer.PrinterInterface;
import obtenia.printer.PrinterManager;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

public final class FiscFakePrinter implements FiscBaseWriter
{

	private static Logger log = Logger.getLogger ( FiscFakePrinter.class.getName() );
	/**
	 * Column width the labels and descriptions are padded to; longer text is not cut, so it widens
	 * the line.
	 */
	private static final int FISC_DESC_LEN = 24;
	
	@Override
	public boolean print_scontrino_fiscale(PrinterBean theprn, StringBuffer output,
			int pt, TicketBean tb, ArrayList<FiscItem> items, int tot, int disc,
			int contanti) throws Exception {
		// Reports failure with n/d in output instead of printing.
		log.info("fake n/d");
		output.append("n/d");
		return false;
	}

	@Override
	public boolean print_chiusura_giornaliera(PrinterBean theprn,
			StringBuffer output) throws Exception {
		log.info("fake n/d");
		output.append("n/d");
		return false;
	}

	@Override
	public boolean print_scontrino_semplice(PrinterBean theprn,
			StringBuffer output, int pt, TicketBean tb,
			ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception {
		
		String valuta = Helper.singleton().obteniaCfg.getRegProperty("party.currency");
		log.info("print_scontrino_semplice on "+theprn.getPrn_driver());
		PrinterInterface pi = PrinterManager.instance_PrinterInterface(theprn);
		pi.add_standard_header("",true);
		pi.add_text("");
		pi.add_text("RIEPILOGO DI CORTESIA");
		pi.add_text("");
		if(tb!=null) 
		{
			if(!DbUtils.isnvl( tb.getTCustomer() )) pi.add_text( escape_fisc_str("Cl. "+tb.getTCustomer()) );
			if(!DbUtils.isnvl( tb.getTSeat() )) pi.add_text( escape_fisc_str("Tav. "+tb.getTSeat()) );
		}
		for(FiscItem fi : items)
		{
			pi.add_text( fmt_riga_qt(fi.fisc_qt,fi.fisc_desc,fi.fisc_unicent) );
		}
		pi.add_text("");
		if(tot>0) 
		{
			pi.add_text( fmt_riga_eu("Subtot.",tot,valuta) );
		}
		if(disc>0) 
		{
			pi.add_text( fmt_riga_eu("Sconto",disc,valuta) );
		}
		if(incassato>0) 
		{
			pi.add_text(" ");
			pi.add_text( fmt_riga_eu("Contanti",incassato,valuta) );
			
			// resto is negative when the cash exceeds the net amount due: tot 1000, disc 100 and
			// incassato 1000 give -100, printed as change of 100 cents.
			int resto = tot-disc-incassato;
			if(resto<0)
			{
				pi.add_text( fmt_riga_eu("Resto",-resto,valuta) );
			}
		}
		pi.add_standard_footer(true);
		PrinterManager.print_flow_4(theprn, pi);
		// Returns true whenever no exception is thrown; errors from the printer layer propagate
		// instead of becoming false.
		return true;
	}

	
	private String fmt_riga_eu(String riga, int cents, String valuta)
	{
		// Three-space indent, label left-aligned in 24 columns, amount right-aligned in 6 columns,
		// then the currency.
		riga = String.format("   %-"+FISC_DESC_LEN+"s %6s %s", escape_fisc_str(riga),ec_to_str(cents),valuta);
		return riga;
	}
	
	private String fmt_riga_qt(int qt, String desc, int ec)
	{
		// Quantity is zero-padded to two digits, so 3 becomes 03; it is followed by the
		// description in 24 columns and the unit price.
		String riga = String.format("%02d %-"+FISC_DESC_LEN+"s x %s",qt,escape_fisc_str(desc),ec_to_str(ec));
		return riga;
	}
	
	private String ec_to_str(int ec)
	{
		// Turns any comma in CentInteger's text into a dot.
		return CentInteger.toString(ec, false).replace(",",".");
	}
	
	private String escape_fisc_str(String riga) 
	{
		// Only maps null to an empty string; unlike the RCH1 writer, text here is neither filtered
		// nor shortened.
		if(riga==null) return "";
		
		return riga;
		
	}

	
}
