/*
 * Sends receipts and daily closures to the printers configured for this host, choosing a
 * FiscBaseWriter from each printer's type flags. Each entry point reads the printer list through
 * PrinterFactory using the host name from the configuration. It then calls the chosen writers with
 * one shared StringBuffer, so messages from every printer build up in it. Failures become a single
 * Exception whose text is that buffer prefixed with Attenzione.
 */
package obtenia.fisc;

import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.TicketBean;
import obtenia.util.Helper;

public final class FiscDeviceFactory 
{
	
	/**
	 * One receipt line as passed to the writers: fisc_rep is the department number sent in RCH1
	 * sale commands, fisc_qt the quantity and fisc_unicent the unit price in cents.
	 */
	public static class FiscItem
	{
		public int fisc_rep=0;
		public int fisc_codart=0;
		public int fisc_qt=0,fisc_unicent=0;
		public String fisc_desc=null;
		
	}

	/** Head of a fiscal document: the ticket whose customer and seat are printed above the items; null for none. */
	public static class FiscHead { public TicketBean ticket=null; }

	/**
	 * Overloads taking a FiscHead unwrap its ticket, passing null when the head itself is null.
	 */
	public void stampa_fiscale_doc(int pt, FiscHead head, ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception
	{ stampa_fiscale_doc(pt, head==null ? null : head.ticket, items, tot, disc, incassato); }

	public void stampa_non_fiscale(int pt, FiscHead head, ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception
	{ stampa_non_fiscale(pt, head==null ? null : head.ticket, items, tot, disc, incassato); }
	
	private static Logger log = Logger.getLogger ( FiscDeviceFactory.class.getName() );   
	private static FiscDeviceFactory thesingleton = null;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static FiscDeviceFactory singleton_fisc() throws Exception 
	{
		if(thesingleton==null) thesingleton = new FiscDeviceFactory();		 	
		return thesingleton;		
	}

	/**
	 * stampa scontrino fiscale. vedo cosa e' stato configurato in prn
	 * 
	 * @param disc = sconto
	 */
	public void stampa_fiscale_doc(int pt, TicketBean tb, ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception
	{
		log.info("stampa_fiscale_doc "+pt+ " euro "+tot);
		ArrayList prnlist = null;
		StringBuffer output = new StringBuffer();
		int prn_configurate=0, prn_con_errore=0;
		prnlist = PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName() );
		// The writer comes from the first matching flag, checked in the order Wpos1, Rch1,
		// Xonxoff; printers matching none are ignored.
		for(Object o : prnlist )
		{
		  PrinterBean pb = (PrinterBean) o;
		  FiscBaseWriter fw = null;
		  if(pb.isPrnWpos1()) 
		  {
			  fw = new FiscWpos1Writer();
		  }
		  else if(pb.isPrnRch1()) 
		  {
			  fw = new FiscRch1Writer();
		  }
		  else if(pb.isPrnXonxoff_mf()) 
		  {
			  fw = new FiscXonxoff();
		  }
		  if(fw!=null) 
		  {
			  // Disabled printers still count as configured, so when every fiscal printer is
			  // disabled nothing prints and no exception is raised.
			  ++prn_configurate;
			  if(pb.isPrn_Enabled()) 
			  {
				  boolean ris = fw.print_scontrino_fiscale(pb, output, pt, tb, items, tot, disc, incassato);
				  if(!ris) ++prn_con_errore;  
			  }
		  }
		}
		if(prn_configurate==0) output.append("Stampate fiscale non configurata");
		// Throws when any enabled printer failed or none was configured; with one printer failing
		// and another succeeding, the exception still fires.
		if(prn_con_errore>0 || prn_configurate==0) throw new Exception("Attenzione "+output.toString());
	}
	
	/**
	 * stampa non fiscale = scontrino di cortesia.
	 */
	public void stampa_non_fiscale(int pt, TicketBean tb, ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception
	{
		log.info("stampa_non_fiscale "+pt+ " euro "+tot);
		ArrayList prnlist = null;
		StringBuffer output = new StringBuffer();
		int prn_con_errore=0;
		prnlist = PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName() );
		for(Object o : prnlist )
		{
		  PrinterBean pb = (PrinterBean) o;
		  if(!pb.isPrn_Enabled()) continue;
		  FiscBaseWriter fw = null;
		  // Printers of any fiscal type get no writer, so they print nothing; every other enabled
		  // printer prints the courtesy summary through FiscFakePrinter.
		  if(pb.isPrnWpos1()) ;
		  else if(pb.isPrnRch1()) ;
		  else if(pb.isPrnXonxoff_mf()) ;
		  else if(pb.isPrn_fiscale()) ;
		  else fw = new FiscFakePrinter(); // simulo la stampa non fiscale
		  if(fw!=null) 
		  {
			  boolean ris = fw.print_scontrino_semplice(pb, output, pt, tb, items, tot, disc, incassato);
			  if(!ris) ++prn_con_errore;
		  }
		}
		// Only a failed print raises; an empty list, or one holding only fiscal printers, returns
		// silently.
		if(prn_con_errore>0) throw new Exception("Attenzione "+output.toString());
	}
	
	
	
	/**
	 * stampa chiusura giornaliera
	 */
	public void stampa_chiusura_giornaliera_fiscale() throws Exception
	{
		log.info("stampa_chiusura_giornaliera_fiscale");
		ArrayList prnlist = null;
		StringBuffer output = new StringBuffer();
		int prn_configurate=0;
		prnlist = PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName() );
		// Tries fiscal printers in list order and stops at the first closure that succeeds; a
		// failed one leaves its messages in output and the loop moves on.
		for(Object o : prnlist )
		{
		  PrinterBean pb = (PrinterBean) o;
		  FiscBaseWriter fw = null;
		  if(pb.isPrnWpos1()) 
		  {
			  fw = new FiscWpos1Writer();
			  prn_configurate++;
			  if(!pb.isPrn_Enabled()) continue;
			  boolean ris = fw.print_chiusura_giornaliera(pb, output);
			  if(ris) // ok finito
			  {
				  log.info("OK output:\n"+output);
				  return;
			  }
		  }
		  else if(pb.isPrnRch1()) 
		  {
			  fw = new FiscRch1Writer();
			  prn_configurate++;
			  if(!pb.isPrn_Enabled()) continue;
			  boolean ris = fw.print_chiusura_giornaliera(pb, output);
			  if(ris) // ok finito
			  {
				  log.info("OK output:\n"+output);
				  return;
			  }
		  }
		  else if(pb.isPrnXonxoff_mf()) 
		  {
			  fw = new FiscXonxoff();
			  prn_configurate++;
			  if(!pb.isPrn_Enabled()) continue;
			  boolean ris = fw.print_chiusura_giornaliera(pb, output);
			  if(ris) // ok finito
			  {
				  log.info("OK output:\n"+output);
				  return;
			  }
		  }
		  
		}
		if(prn_configurate==0) output.append("Stampate fiscale non configurata");
		// Reached only when no closure succeeded; if every fiscal printer is disabled, output
		// stays empty and the method returns without error.
		if(output.length()>0) throw new Exception("Attenzione "+output.toString());
	}
	
	
	

}
