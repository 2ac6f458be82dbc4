/*
 * Drives an RCH1 cash register through a file exchange. Each document is built as a script of
 * lines starting with "=", written as a .txt file into the printer's exchange directory, and its
 * outcome is read from a matching .ok or .ko file. The public methods only assemble the script;
 * write_rch1_file handles file naming, waiting and the result.
 */
package obtenia.fisc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.DbUtils;
import obtenia.dao.PrinterBean;
import obtenia.dao.TicketBean;
import obtenia.fisc.FiscDeviceFactory.FiscItem;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

public final class FiscRch1Writer implements FiscBaseWriter
{
	
	private static Logger log = Logger.getLogger ( FiscRch1Writer.class.getName() );
	private static final String NEWLINE = System.getProperty("line.separator");
	private static final int FISC_DESC_LEN = 20;
	private static final boolean FISC_IS_DEV = false;
	
    /**
     * Substitutions applied before the ASCII filter. Parentheses enclose text fields in the
     * commands built here, so they become dashes, and newlines become spaces so that a value stays
     * on one command line.
     */
    private static 	final String[][] ESC_REPLACEMENT = 
    	{
    		new String[]{"\u20ac","e"},new String[]{"\u00e0","a"},new String[]{"\u00e8","e"},new String[]{"\u00ec","i"},
    		new String[]{"\u00f2","o"},new String[]{"\u00f9","u"},new String[]{";",":"},new String[]{",","."},
    		new String[]{"(","-"},new String[]{")","-"},new String[]{ "\n"," " }
    	};
    	
	
	@Override
	public boolean print_scontrino_fiscale(PrinterBean theprn,
			StringBuffer output, int pt, TicketBean tb,
			ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception {
		
		StringBuffer trace = new StringBuffer();
		
		trace.append("=K"+NEWLINE);
		trace.append("=C1"+NEWLINE);
		
		// carico item con prezzo scontato
		for(FiscItem fi : items)
		{
			// =<nRep>/$EuroCent/*<nQt>/(Desc1)
			trace.append( String.format("=R%d/$%d/*%d/(%s)"+NEWLINE, fi.fisc_rep,fi.fisc_unicent,fi.fisc_qt,escape_fisc_str(fi.fisc_desc) ) );
		}
		
		// forzo sconto
		if(disc>0 && tot>0)
		{
			// Sent only when disc and tot are both positive. The amount written is disc, in cents.
			trace.append( String.format("=V-/$%d"+NEWLINE, disc) );
		}
		
		// descrizione agg.
		if(tb!=null) 
		{
			if(!DbUtils.isnvl( tb.getTCustomer() )) 
			{
				trace.append( String.format("=\"/(%s)"+NEWLINE, escape_fisc_str("Cl. "+tb.getTCustomer())) );
			}
			if(!DbUtils.isnvl( tb.getTSeat() )) 
			{
				trace.append( String.format("=\"/(%s)"+NEWLINE, escape_fisc_str("Tav. "+tb.getTSeat())) );
			}
		}
		

		// chiusura
		int payrp=theprn.getPrn_rch1_paga_contanti();
		// The payment code defaults to the cash one: pt 22 selects the electronic code, pt 25 the
		// nonrisc code, and any other pt keeps cash. The =T line carries the amount only when
		// incassato is positive.
		if(pt==22) payrp=theprn.getPrn_rch1_paga_elettro();
		if(pt==25) payrp=theprn.getPrn_rch1_paga_nonrisc();
		// importo o null
		if(incassato>0) trace.append( String.format("=T%d/$%d"+NEWLINE, payrp, incassato) );
		  else  trace.append( String.format("=T%d"+NEWLINE, payrp) );
		
		/// finito qua, dato minimo.
		return write_rch1_file(theprn,output,trace.toString());
	}
	
	@Override
	public boolean print_chiusura_giornaliera(PrinterBean theprn,
			StringBuffer output) throws Exception {
		
		log.info("print_chiusura_giornaliera");
		
		// The closure script is =K, =C3, =C10, sent through the same file exchange as receipts.
		StringBuffer trace = new StringBuffer();
		// prepaRiga
		trace.append("=K"+NEWLINE);
		// vedo comando
		trace.append("=C3"+NEWLINE);
		// chiudo con 0 ?
		trace.append("=C10"+NEWLINE);
		
		return write_rch1_file(theprn,output,trace.toString());
	}

	@Override
	public boolean print_scontrino_semplice(PrinterBean theprn,
			StringBuffer output, int pt, TicketBean tb,
			ArrayList<FiscItem> items, int tot, int disc, int incassato) throws Exception {
		String valuta = Helper.singleton().obteniaCfg.getRegProperty("party.currency");
		// Builds a non-fiscal summary wrapped between two =o lines, with each line sent as a
		// quoted text command. Descriptions pass through escape_fisc_str, so text over 20
		// characters is shortened.
		StringBuffer trace = new StringBuffer();
		trace.append("=K"+NEWLINE);
		// aperto non fiscale
		trace.append("=o"+NEWLINE);
		
		trace.append( String.format("=\"/(   RIEPILOGO)"+NEWLINE) );
		
		// descrizione agg.
		if(tb!=null) 
		{
			if(!DbUtils.isnvl( tb.getTCustomer() )) 
			{
				trace.append( String.format("=\"/(%s)"+NEWLINE, escape_fisc_str("Cl. "+tb.getTCustomer())) );
			}
			if(!DbUtils.isnvl( tb.getTSeat() )) 
			{
				trace.append( String.format("=\"/(%s)"+NEWLINE, escape_fisc_str("Tav. "+tb.getTSeat())) );
			}
		}
		
		// righe item come testo
		for(FiscItem fi : items)
		{
			trace.append( String.format("=\"/(%02d %s x %s)"+NEWLINE, fi.fisc_qt,escape_fisc_str(fi.fisc_desc),ec_to_str(fi.fisc_unicent) ) );
		}
		
		trace.append("=\"/( )"+NEWLINE);
		if(tot>0) 
		{
			trace.append( String.format("=\"/(   Subtot.   %6s %s)"+NEWLINE, ec_to_str(tot),valuta) );
		}
		if(disc>0) 
		{
			trace.append( String.format("=\"/(   Sconto    %6s %s)"+NEWLINE, ec_to_str(disc),valuta) );
		}
		if(incassato>0) 
		{
			trace.append("=\"/( )"+NEWLINE);
			trace.append( String.format("=\"/(   Contanti  %6s %s)"+NEWLINE, ec_to_str(incassato),valuta) );
			
			// The change is worked out as in the courtesy summary: tot 1000, disc 100 and
			// incassato 1000 give resto -100, printed as a positive Resto line.
			int resto = tot-disc-incassato;
			if(resto<0)
			{
				trace.append( String.format("=\"/(   Resto     %6s %s)"+NEWLINE, ec_to_str(-resto),valuta) );
			}
		}
		

		// chiudo non fiscale
		trace.append("=o"+NEWLINE);
				
		/// finito qua
		return write_rch1_file(theprn,output,trace.toString());
	}
	
	private String ec_to_str(int ec)
	{
		return CentInteger.toString(ec, false).replace(",",".");
	}
	
	private String escape_fisc_str(String riga) 
	{
		if(riga==null) return "";
		// Named substitutions run first, so the euro sign and accented vowels become letters
		// rather than blanks in the non-ASCII pass below.
		for( String[] rep : ESC_REPLACEMENT)
		{
			riga = riga.replace( rep[0], rep[1] );
		}
		// tutti i caratteri non ascii sono blank
		riga = riga.replaceAll("[^\\x20-\\x7F]", " ");
		// ok normalizzo lunghezza
		if(riga.length()>FISC_DESC_LEN) 
		{
			// Text over 20 characters keeps its first 18 plus a dot, 19 characters in all; the
			// trim then strips outer spaces.
			riga = riga.substring(0,FISC_DESC_LEN-2) + ".";
		}
		return riga.trim();
		
	}


	private boolean write_rch1_file(PrinterBean theprn, StringBuffer errore, String data_file) throws Exception 
	{
		// The exchange directory and wait time come from the printer. The id joins the printer key
		// with the current milliseconds, so the .txt, .ok and .ko files of one call share a name.
		String scambio = theprn.getPrn_rch1_tosend();
		int secs = theprn.getPrn_rch1_retry_secs();
		String id = String.format("ECR%d-TT%d", theprn.getPrn_key(),System.currentTimeMillis());
		File fScambioInput = new File(scambio, id+".txt");
		File fScambioOk = new File(scambio, id+".ok");
		File fScambioKo = new File(scambio, id+".ko");
		
		// An existing request file only adds a message; the write below still goes ahead.
		if(fScambioInput.exists()) errore.append("ERR: riavviare il driver di cassa rch1 oppure ripulire il file di dati "+fScambioInput);
		
		if(fScambioInput!=null)
		{
			log.info("write "+fScambioInput);
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fScambioInput), "CP1252"));
			out.write( data_file );
			out.close();
		}
		
		// 0 = dispara e vai
		if(secs<=0) 
		{
			// With secs zero or negative the reply is not awaited, and success is returned with
			// Salta risposta in output.
			errore.append("Salta risposta");
			return true;
		}
		
		// Checks once per second, at most secs times, so secs 5 means about 5 seconds. .ok is
		// tested before .ko, and the reply file's text is appended to the caller's buffer.
		for(int i=0;i<secs;i++)
		{
			if(fScambioOk.exists()) // e' girato ed e' andata bene
			{
				log.fine("read "+fScambioOk);
				errore.append( read_rch1_file(fScambioOk) );
				return true;
			}
			else if(fScambioKo.exists()) // e' girato male
			{
				log.fine("read "+fScambioKo);
				errore.append( read_rch1_file(fScambioKo) );
				return false;
			}
			
			// attendo per un secondo
			log.info("wait output files "+scambio+" ["+(i+1)+"/"+secs+"]");
			Thread.sleep(1000L);
		}
		
		// aggiungo errore se output_file non esistesse
		errore.append("ERR: riavviare il driver di cassa rch1 oppure controllare il file "+fScambioKo);
		log.severe("timeout "+errore);
		return false;
	}
	
	private String read_rch1_file(File what) throws Exception
	{
		// Joins the reply file's lines with single spaces and trims the ends, reading in CP1252
		// like the request.
		StringBuffer tmp = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(what), "CP1252"));
		String nline = null;
		while ((nline = br.readLine()) != null) 
		{
			tmp.append(nline);
			tmp.append(" ");
		}
		br.close();
		return tmp.toString().trim();        
	}
	


	
}
