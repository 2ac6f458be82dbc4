package obtenia.biz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.dao.TicketBean;
import obtenia.dao.TicketFactory;
import obtenia.dao.TicketItemBean;
import obtenia.fisc.FiscDeviceFactory;
import obtenia.printer.PrinterInterface;
import obtenia.printer.PrinterManager;
import obtenia.util.Helper;
import obtenia.util.I18n;

/************** PrintTicket **************
 * questa classe fornisce un metodo statico
 * print_comande_to_printers che stampa le
 * comande di TicketBak sulle stampanti comande
 * filtrando solo quelle in cui ci sono delle aree
 */

public final class PrintTicket
{
	private static Logger log = Logger.getLogger( PrintTicket.class.getName() );

	// no static
	private PrintTicket() {}

	/**
	 * Scrivo i dati delle comande sulle stampanti ordinarie
     * @param dest destinatario stampe
     * @param prx_forhostname hostname 
     * @param ticket ticket 
	 * @throws Exception
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public synchronized static void print_comande_to_printers(String prx_forhostname, TicketBak ticket, String dest) throws Exception
	{
		// 1 - ciclo sulle stampanti di comande
		ArrayList prx_printers=PrinterFactory.selectByHostname(prx_forhostname);
		// An empty printer list for the host throws; a list where no printer qualifies, or no line
		// matches, prints nothing.
		if (prx_printers.size() > 0)
		{			
			for(int i=0; i<prx_printers.size(); i++) 
			{
				// ciclo sulle stampanti escludendo:
				PrinterBean pb=(PrinterBean)prx_printers.get(i);
				// Printers flagged isPrnWpos1 or isPrnRch1 are skipped along with fiscal ones;
				// only comande printers qualify.
				if (pb.isPrn_Enabled() 	&& 
					!pb.isPrnWpos1() 	&& 
					!pb.isPrnRch1() 	&& 
					!pb.isPrn_fiscale() && 
					pb.isPrn_docs_comande() )
				{
					log.fine("print to "+pb.getPrn_driver());
					
					// 2 filtro le aree di competenza
					// in questa mappa abbiamo i collegamenti tra aree ed elementi ordinati
					@SuppressWarnings({"unchecked", "rawtypes" })
					HashMap prx_area_list=new HashMap();
					// False when the table is not served by this printer or no line falls in its
					// areas; no flow is built then.
					if (!filter_and_compose_print_map(pb, prx_area_list,ticket))
					{
						continue;
					}
					
					// 3 creo il flow
					PrinterInterface physicalprinter = PrinterManager.instance_PrinterInterface(pb);			
					
					// 4 compongo le righe, passando anche il ticket
					PrintTicketTemplates.make_ticket_lines(pb, physicalprinter, prx_area_list,ticket.ticketBean_wk, dest);
					
					// 5 stampo il flow
					PrinterManager.print_flow_4(pb, physicalprinter);
				}
			}
		}
		else
		{
			throw new Exception(I18n.s("Non trovo nessuna stampante, utilizzare il menu' impostazione stampanti"));			
		}
	}
	
	/**
	 * True when registration 8 is absent or a fiscal document was printed; false for other
	 * statuses or when no line has a fiscal department.
	 */
	public synchronized static boolean print_fiscale_to_registratore_ife(TicketBean ticregbean) throws Exception
	{
		int ticket_key = ticregbean.getTicketKey();
			
		if (ticregbean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_PAID || 
			ticregbean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_ELETTRO ||
			ticregbean.getTicket_stus().intValue() == TicketBean.TICKET_STUS_CNR)
		{
			if (!Helper.singleton().obteniaCfg.hasRegistrationFor(8))
				return true;
			
			log.info("print_fiscale_to_registratore_ife "+ticregbean.getTicket_stus());
			
			// compilo array di elementi fiscali di ogni gruppo
			// estraggo i dati dal ticket
			ArrayList ticitemlist = TicketFactory.selectTicketItem_by_key(ticket_key);
			ArrayList fisc_list = new ArrayList();
			for(int g=0;g<ticitemlist.size();g++)
			{
				TicketItemBean ticitembean = (TicketItemBean)ticitemlist.get(g);
				ArticleBean articleBean = ArticleCache.singleton().
							selectArticleData(ticitembean.getItemArt());
				if (articleBean != null)
				{					
					// Only type-10 articles with a positive fiscal department are sent; lines with
					// no article data are dropped.
					if (articleBean.getArtType().intValue() == 10 &&
						articleBean.getArt_rep_fisc().intValue() > 0)
					{
						int fisc_qt = ticitembean.getItem_qt();
						String fisc_desc = ticitembean.getItemArtDesc();
						if (ticitembean.getModifierDesc() != null)
							fisc_desc += ", "+ticitembean.getModifierDesc();
						// Discount spread over the quantity in integer cents, remainder dropped:
						// qty 3 at 250 with discount 31 gives (750-31)/3 = 239. A quantity of 0
						// throws ArithmeticException.
						int fisc_unicent = ((fisc_qt*ticitembean.getsold_price().intValue()) - ticitembean.getItemDiscount().intValue()) / fisc_qt;
						
						FiscDeviceFactory.FiscItem fisc = new FiscDeviceFactory.FiscItem();
						fisc.fisc_rep = articleBean.getArt_rep_fisc();
						fisc.fisc_codart = articleBean.getArt_key();
						fisc.fisc_qt = fisc_qt;
						fisc.fisc_unicent =  fisc_unicent;
						fisc.fisc_desc = fisc_desc;
						fisc_list.add(fisc);
					}
				}
			}
			// Cover count and price are always passed as 0.
			if (fisc_list.size() > 0)
			{
				//  coperti
				int ncoperti=0;
				int pcoperti=0;
				
				// stampa fiscale effettiva
				FiscDeviceFactory.singleton_fisc().stampa_fiscale_doc(
					ticregbean.getTicket_stus(),						
					ticregbean,
					fisc_list,
					ncoperti,
					pcoperti,0);
				
				return true;
			}
		}
		// dato che non ho mai stampato fiscale, allora la transazione e' da effettuare				
		return false;			
	}


	
	/**
	 * Each qualifying printer receives the kill document at most once, even when several listed
	 * areas route to it.
	 */
	public synchronized static void ticketKiller(String prx_forhostname, TicketBean timovbean, ArrayList<Integer> killerareas) throws Exception
	{
		ArrayList prx_printers=PrinterFactory.selectByHostname(prx_forhostname);
		@SuppressWarnings({"rawtypes", "unchecked"})
		HashMap did_the_area=new HashMap();
		
		for(int i=0;i<killerareas.size();i++) 
		{
			Integer whicharea = (Integer)killerareas.get(i);
			
			for(int d=0; d<prx_printers.size(); d++) 
			{
				// ciclo sulle stampanti escludendo:
				PrinterBean pb=(PrinterBean)prx_printers.get(d);
				if (pb.isPrn_Enabled() 	&& 
					!pb.isPrn_fiscale() &&  
					pb.isPrn_docs_comande() )
				{
					// filtro le aree della stampante (lista vuota = tutte)
					String solonumeri = ","+pb.getPrn_areas()+",";
					// A list that is empty or has an empty entry (",," present) accepts every
					// area.
					if (solonumeri.indexOf(",,") == -1)
					{ 
						log.fine(""+solonumeri+" / "+whicharea);
						if (solonumeri.indexOf(","+whicharea+",") == -1)
							continue;
					}
					// una sola volta per stampante
					if (did_the_area.get(pb) != null)
						continue;
				
					log.info("send killer to "+pb.getPrn_driver());
												
					// 2 creo il flow
					PrinterInterface physicalprinter = PrinterManager.instance_PrinterInterface(pb);			
					
					PrintTicketTemplates.make_ticketkiller_lines(pb, physicalprinter, timovbean);
					
					PrinterManager.print_flow_4(pb, physicalprinter);
					
					did_the_area.put(pb, 1);
				} // fine ciclo stampanti
			}			
		}
	}	
	
	
	
	// apro il cassetto su ogni stampante comande abilitata
	public synchronized static void openDrawer(String prx_forhostname) throws Exception
	{
		ArrayList prx_printers=PrinterFactory.selectByHostname(prx_forhostname);
		@SuppressWarnings({"rawtypes", "unchecked"})
		HashMap did_the_open=new HashMap();
		for(int i=0; i<prx_printers.size(); i++) 
		{
			// ciclo sulle stampanti escludendo:
			PrinterBean pb=(PrinterBean)prx_printers.get(i);
			if (pb.isPrn_Enabled() 	&& 
				!pb.isPrn_fiscale() && 
				pb.isPrn_docs_comande() )
			{
				if (did_the_open.get(pb) != null)
					continue;
				log.fine("open drawer on "+pb.getPrn_driver());
				
				PrinterManager.printOpenDrawer(pb);
				
				did_the_open.put(pb,1);				
			}						
		}
	}

	
	/**
	 * Cerco di capire cosa stampare sulla stampante e cosa lasciare
     * @param pb stampante 
     * @return true se c'e' qualcosa da stampare
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static boolean filter_and_compose_print_map(PrinterBean pb, HashMap prx_area_list, TicketBak ticket) throws Exception
	{
		// Fills prx_area_list with "prx_sez_map" (section key to a map holding "prx_area_bean" and
		// "prx_titem_list") and "tags"; true only if at least one line passes the area filter.
		boolean nothingtoprint = true;
		
		// filtro i numeri tavolo
		if (!match_prn_seats(ticket.getTicketSeat(), pb.getPrn_seats()))
			return false;
		
		// controllo se la riga e' da passare o no
		ArticleCache.singleton();
		// LinkedHashMap keeps sections in order of first appearance on the ticket.
		Map prx_sez_map = new LinkedHashMap();
		prx_area_list.put("prx_sez_map", prx_sez_map);					

		String prn_areas = ","+pb.getPrn_areas()+",";
		// le tags che devo stampare
		String tag_present = null;
		int keypref_cnt = 10; // inizio a mettere numerello da 10 in su nella chiave
		
		for(int z=0; z<ticket.ticketItemBeans_wk.size(); z++) 
		{
			TicketItemBean tb = (TicketItemBean)ticket.ticketItemBeans_wk.get(z);
			
			ArticleBean articleBean = ArticleCache.singleton().
					selectArticleData(tb.getItemArt());
			
			AreaBean areabean = AreaCache.singleton().areaData(tb.getItemArea());
			if (articleBean != null)
			{
				// inizializzo le TAG
				if (articleBean.getArtType().intValue() == 80)
				{
					// Type-80 articles are never printed as lines: their short descriptions are
					// joined as "A,B" into the tags, from every area, and alone they do not make
					// the ticket printable.
					if (tag_present == null)
						tag_present = articleBean.getShort_Desc();
					else
						tag_present += ","+articleBean.getShort_Desc();
					continue;
				}	
				else if (articleBean.getArtType().intValue() != 10)
					continue;
			}
			
			// deve essere nell'area desiderata della stampante
			if (prn_areas.indexOf(",,") == -1) 
			{
				log.fine(""+prn_areas+" / "+tb.getItemArea());
				if (prn_areas.indexOf(","+tb.getItemArea()+",") == -1)
					continue;
			}
			// al primo le cose sono sempre da mandare
			nothingtoprint = false;
				
			Object prx_area = null;
			//   inizio a creare la key corretta per la mappa
			String key = ""+tb.getItemArea();
			// A modifier containing "mcd" gets a separate section, e.g. area 5 becomes "5#37".
			if (tb.getModifierDesc() != null && tb.getModifierDesc().indexOf("mcd") != -1)
			{
				key += "#"+37;
			}
			
			prx_area=(LinkedHashMap)prx_sez_map.get(key);
			
			// devo sdoppiare l'articolo? 
			boolean autodupl = false;
			if (articleBean != null && (articleBean.getArt_Bitopt().intValue() & ArticleBean.ART_BITOPT_UNO) > 0)
				autodupl = true;
					
			// Each unit becomes its own section with a quantity-1 copy. The counter is shared
			// across lines and the key grows in the loop: area 5, qty 2 gives "5#10", then
			// "5#10#11".
			if (autodupl)
			{
				// devo ciclare sulla quantita' e creare da capo le righe con un numerello nella chiave 
				for(int pz=0; pz<tb.getItem_qt(); pz++) 
				{
					// creo il numerello nella chiave
					key = key+"#"+(keypref_cnt++);
					
					prx_area=new LinkedHashMap();				
					((LinkedHashMap)prx_area).put("prx_area_bean",areabean);			
					ArrayList prx_titem_list=new ArrayList();
					((LinkedHashMap)prx_area).put("prx_titem_list",prx_titem_list);
					
					// uso una copia dell'oggetto attuale della lista
					TicketItemBean newtb = tb.item_dupl_me();
					// forzo la quantità a 1
					newtb.setItem_qt(1);  
					prx_titem_list.add(newtb);
				
					prx_sez_map.put(key,prx_area);	
				}							
			}
			else
			{
				// se non e' stato creato creo la sezione
				if (prx_area == null)
				{
					// Lines with the same key share a section even when not adjacent on the
					// ticket.
					prx_area=new LinkedHashMap();				
					((LinkedHashMap)prx_area).put("prx_area_bean",areabean);			
					ArrayList prx_titem_list=new ArrayList();
					((LinkedHashMap)prx_area).put("prx_titem_list",prx_titem_list);
					
					prx_titem_list.add(tb);
					
					prx_sez_map.put(key,prx_area);
				}
				else 
				{
					((ArrayList)((LinkedHashMap)prx_area)
						.get("prx_titem_list")).add(tb);
				}
			}
		} // fine for
		
		prx_area_list.put("tags", tag_present);

		return !nothingtoprint;
	}
	
	
	/**
	 * Empty list or entry accepts any table; seat 0 or less needs "!", a positive seat needs "*"
	 * or its own number: with "3,7", 7 passes, 17 and 0 do not.
	 */
	private static boolean match_prn_seats(int ticket_seat, String prn_seats)
	{
		// controllo se il tavolo codesto appartiene a questa stampante
		String par_left_set = ","+prn_seats+",";
		
		if (par_left_set.indexOf(",,") >= 0)
			return true; // l'insieme vuoto e' accettato di default
		
		if (ticket_seat <= 0)
		{
			// domicilio
			if (par_left_set.indexOf(",!,") >= 0)
				return true;
		}
		else 
		{
			// stelletta accetta di default sempre
			if (par_left_set.indexOf(",*,") >= 0)
				return true;

			// se questo e' compreso nella lista dei numeri tavolo allora ok
			if (par_left_set.indexOf(","+ticket_seat+",") >= 0)
				return true;			
		}
		
		return false;
	}	
}
