/*
 * Prints a menu of the sellable articles of chosen areas on each enabled, non-fiscal printer of
 * this host that takes other documents. print_menu builds one flow per such printer and sends it,
 * wrapping the text from makeFlow between the standard header and footer. makeFlow walks the
 * current user's article list in its given order and prints an area heading whenever the area
 * changes. It then prints each article's names, descriptions, price and deposit.
 */
package obtenia.biz;

import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.dao.PrinterBean;
import obtenia.dao.PrinterFactory;
import obtenia.printer.PrinterInterface;
import obtenia.printer.PrinterManager;
import obtenia.util.CentInteger;
import obtenia.util.Helper;

/************** PrintMiniMenu **************
 * questa classe fornisce un metodo statico
 * print_menu per stampare il menu' delle aree
 * espresse in input.
 */

public final class PrintMiniMenu
{	 
	private static Logger log = Logger.getLogger( PrintMiniMenu.class.getName() );

	private PrintMiniMenu() {}

	/**
	 * stampa il menu' sulle aree indicate
     * @param prx_area_key aree (csv)
	 * @throws Exception
	 */
	public static void print_menu(final String prx_area_key) throws Exception 
	{
		ArrayList prx_printers=PrinterFactory.selectByHostname(Helper.singleton().obteniaCfg.getHostName());
		for(int i=0; i<prx_printers.size(); i++) 
		{
			// vedo che stampanti ho configurato
			PrinterBean pb=(PrinterBean)prx_printers.get(i);
			if (pb.isPrn_Enabled() 	&& 
				!pb.isPrn_fiscale() && 
				pb.isPrn_docs_altro() )
			{
				log.info(""+pb.getPrn_driver());
								
				// creo il flow
				PrinterInterface physicalprinter = PrinterManager.instance_PrinterInterface(pb);			
				physicalprinter.add_standard_header("",true);
				
				// e ora faccio il menu'
				makeFlow(physicalprinter,prx_area_key);
				
				physicalprinter.add_standard_footer(true);
				// stampo il flow
				PrinterManager.print_flow_4(pb, physicalprinter);
			}
		}
	}

	/**
	 * creo il flow dei dati
	 */
	private static void makeFlow(PrinterInterface physicalprinter,String prx_area_csv) throws Exception
	{
		// Commas at both ends let each area match as a whole token: with input "2,5" the string is
		// ",2,5,", so area 5 matches but area 25 does not.
		prx_area_csv = ","+prx_area_csv+",";
		
		Integer oldartarea = null;
		ArticleCache.singleton();
		ArrayList articlelist=ArticleCache.selectArticlesByUser(
				Helper.singleton().currentUserBean.getLoginId());		

		for(int inx=0;inx<articlelist.size();inx++)
		{
	    	ArticleBean articleBean = (ArticleBean) articlelist.get(inx);
			if (articleBean.isAvaiable() && 
				articleBean.getArtType().intValue() == 10)
			{
				// The area filter runs only here; an excluded area never becomes oldartarea, so
				// each of its articles is checked again and skipped, while an area that comes back
				// after another area gets a new heading.
				if (oldartarea == null || !oldartarea.equals(articleBean.getArtArea()))
				{	
					// deve essere nell'area desiderata
					if (prx_area_csv.indexOf(","+articleBean.getArtArea()+",") == -1)
						continue;					
					
					oldartarea = articleBean.getArtArea();
					AreaBean areabean = AreaCache.singleton().areaData(articleBean.getArtArea());
					physicalprinter.add_text(""); 
					physicalprinter.add_text_ife(areabean.getAreaDesc(),-5); 
					physicalprinter.add_text("");
				}
	
				// A star is appended for hot-star articles, and later a dollar sign after the
				// price for hot-sale articles, both read from bits of the article options.
				physicalprinter.add_text_ife(String.format("__ %s%s",
							articleBean.getShort_Desc(),
							(articleBean.getArt_Bitopt().intValue()& ArticleBean.ART_BITOPT_HOT_STAR) > 0 ? " *" : ""),
								 -3);
					// se presenza stampo seconda descrizione
					String art_second_desc = articleBean.getArt_second_desc(); 
					if (art_second_desc != null && !art_second_desc.equals(""))
						physicalprinter.add_text(art_second_desc); 
									
					String artdesc = articleBean.getLong_Desc();
					if (artdesc != null && !artdesc.equals(""))
						physicalprinter.add_text(artdesc); 
					
				physicalprinter.add_text_ife(String.format("x %s%s",
							 				CentInteger.toString(articleBean.getArt_sell_priceX(), true),
											(articleBean.getArt_Bitopt().intValue()& ArticleBean.ART_BITOPT_HOT_SALE) > 0 ? " $" : ""),
											 -4);
				
				// The deposit line appears only for a non-zero deposit.
				if (articleBean.getArt_cauz_price().intValue() != 0)
				{
					physicalprinter.add_text_ife(String.format("(cauz. %s)",
							CentInteger.toString(articleBean.getArt_cauz_price(), true) ),					
							-4);				
				}
			}
		}
	}
	
}
