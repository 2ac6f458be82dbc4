/*
 * Prints SMS game tickets: a welcome ticket with a player's number, the rules, the configured SMS
 * phone number and login data, and a ticket carrying one private message with reply instructions
 * and an optional hint about the sender. Both methods read the phone number from the registry once
 * and then loop over this host's printers. For each enabled, non-fiscal printer that takes other
 * documents, they build a fresh flow framed by the standard header and footer and send it. Every
 * matching printer gets its own copy; with no matching printer nothing is printed and no error is
 * raised.
 */
package obtenia.biz;

import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.SmsBean;
import obtenia.dao.SmsPlayerBean;
import obtenia.printer.PrinterInterface;
import obtenia.printer.PrinterManager;
import obtenia.util.Helper;

/************** PrintSmsPlayer **************
 * stampa dei tagliandi del gioco Cupido SMS:
 * dati del giocatore e messaggi privati
***/
public final class PrintSmsPlayer
{
	private static Logger log = Logger.getLogger( PrintSmsPlayer.class.getName() );

	private PrintSmsPlayer() {}

	/**
	 * The player key is printed both as the number other players write to and as the login, beside
	 * the stored password.
	 */
	public static void printPlayer(SmsPlayerBean pl) throws Exception 
	{
		// riferimento telefonico
		String smsph = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.nr");
		
		// The phone number was read before this loop, so every copy shows the same value.
		ArrayList un_printers=PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName());
		for(int i=0; i<un_printers.size(); i++) 
		{
			// ciclo sulle stampanti escludendo:
			PrinterBean pb=(PrinterBean)un_printers.get(i);
			// Fiscal printers and printers not set for other documents are skipped, the same
			// filter PrintMiniMenu uses.
			if (pb.isPrn_Enabled() 	&& 
				!pb.isPrn_fiscale() && 
				pb.isPrn_docs_altro() )
			{
				log.fine(""+pb.getPrn_driver());
				PrinterInterface physicalprinter = PrinterManager.instance_PrinterInterface(pb);			

				physicalprinter.add_standard_header("",true);
			
				physicalprinter.add_text_ife("Benvenuto giocatore", -3);
				physicalprinter.add_text_ife("numero "+pl.getPlayerKey()+",", -3);			
				physicalprinter.add_text("");
				physicalprinter.add_text("con questo numero partecipi al gioco");
				physicalprinter.add_text("Cupido SMS:");
				physicalprinter.add_text("- puoi ricevere messaggi privati da un");
				physicalprinter.add_text("  giocatore assolutamente ANONIMO");
				physicalprinter.add_text("- su maxivideo vedi se hai messaggi");
				physicalprinter.add_text("  privati e vieni a stamparli alla CASSA");
				physicalprinter.add_text("- Cupido ti aiuta ad individuare il");
				physicalprinter.add_text("  giocatore ANONIMO: ogni volta che leggi");
				physicalprinter.add_text("  i tuoi messaggi avrai qualche");
				physicalprinter.add_text("  suggerimento");
				physicalprinter.add_text("- puoi rispondere privatamente ai messaggi");
				physicalprinter.add_text("  ricevuti");
				physicalprinter.add_text("");
				physicalprinter.add_text("Invia i messaggi agli altri giocatori");
				physicalprinter.add_text("scrivendone il numero davanti al messaggio");
				physicalprinter.add_text("esempio:");
				physicalprinter.add_text("");
				physicalprinter.add_text("    12 ciao, indovina chi sono :-)");
				physicalprinter.add_text("");				
				physicalprinter.add_text("al numero di cellulare:");
				physicalprinter.add_text("");
				physicalprinter.add_text("    "+smsph+"");				
				physicalprinter.add_text("");
				physicalprinter.add_text("");
				physicalprinter.add_text("Conserva questo tagliando, i dati sono:");
				physicalprinter.add_text("");	
				physicalprinter.add_text_ife("    login "+pl.getPlayerKey(), -3);
				physicalprinter.add_text_ife("    password "+pl.getPlayerPassword(), -3);
				physicalprinter.add_text("");
				physicalprinter.add_text("");
				physicalprinter.add_text("Rispetta le altre persone e...");
				physicalprinter.add_text("Buon divertimento!!");
				physicalprinter.add_standard_footer(true);
												
				PrinterManager.print_flow_4(pb, physicalprinter);
			}
		}
	}

	/**
	 * The hint comes from CupidoSms for the sender's cell and the receiving player, and is fetched
	 * once, before the printers are listed, even when none qualifies.
	 */
	public static void printPrivateMessage(SmsBean sb) throws Exception 
	{
		// sistemo l'indicazione sul potenziale mittente
		String predpl = CupidoSms.singleton().getCellInfo(sb.getFromCell(),sb.getToPlayer());
		
		// riferimento telefonico
		String smsph = Helper.singleton().obteniaCfg.getRegProperty("sms.phone.nr");
		
		ArrayList un_printers=PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName());
		for(int i=0; i<un_printers.size(); i++) 
		{
			// ciclo sulle stampanti escludendo:
			PrinterBean pb=(PrinterBean)un_printers.get(i);
			if (pb.isPrn_Enabled() 	&& 
				!pb.isPrn_fiscale() && 
				pb.isPrn_docs_altro() )
			{
				log.fine(""+pb.getPrn_driver());
				PrinterInterface physicalprinter = PrinterManager.instance_PrinterInterface(pb);			

				physicalprinter.add_standard_header("",true);
			
				physicalprinter.add_text_ife("Messaggio privato per", -3);
				physicalprinter.add_text_ife("il numero "+sb.getToPlayer()+":", -3);			
				physicalprinter.add_text("");
				physicalprinter.add_text("");
				// The message text is printed as one line; the reply is to start with this
				// message's SMS code, which is shown again in the sample line below.
				physicalprinter.add_text(""+sb.getSmsOutbox());				
				physicalprinter.add_text("");
				physicalprinter.add_text("");
				physicalprinter.add_text("------------------------------------------");
				physicalprinter.add_text("Per rispondere a questo messaggio scrivi");
				physicalprinter.add_text("un sms al "+smsph+" specificando il");
				physicalprinter.add_text("codice "+sb.getSmsCode()+" all'inizio");
				physicalprinter.add_text("del messaggio, ad esempio:");
				physicalprinter.add_text("");				
				physicalprinter.add_text(""+sb.getSmsCode()+" chi sei?");
				physicalprinter.add_text("");
				physicalprinter.add_text("------------------------------------------");
				// informazioni sul potenziale mittente
				if (predpl != null)
				{
					physicalprinter.add_text("** Cupido suggerisce:");
					physicalprinter.add_text("");
					physicalprinter.add_text(predpl);
					physicalprinter.add_text("");
				}
				physicalprinter.add_text("");
				physicalprinter.add_text("Rispetta le altre persone e...");
				physicalprinter.add_text("Buon divertimento!!");
				// The footer is added last, just before print_flow_4 sends the composed flow to
				// this printer.
				physicalprinter.add_standard_footer(true);
												
				PrinterManager.print_flow_4(pb, physicalprinter);
			}
		}
	}


	
}
