/*
 * Decides whether a customer key wins the lucky ticket, using registry values for the interval
 * size, the current winning key, the start of its range and a minimum payment. isLucky asks
 * my_isLucky whether the key is the winner, which may draw and store a new winner first. It then
 * refuses the win unless exactly one clone was ordered and the total reaches the minimum.
 * getFreeArticles reads the prize article keys from a comma list.
 */
package obtenia.biz;

import java.util.Random;
import java.util.logging.Logger;

import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.util.CommaField;
import obtenia.util.Helper;

public class LuckyTicket 
{
	private static Logger log = Logger.getLogger(LuckyTicket.class.getName());
	
	public static boolean isLucky(int customerKey,int total,int clones) throws Exception
	{
		if (!my_isLucky(customerKey))
			return false;
		
		int mintotal = Helper.singleton().obteniaCfg.intRegProperty("ticket.lucky.minpay");
		
		log.info("LuckyTicket.isLucky clones="+clones+" total="+total);
		
		// A winner that fails these checks loses the prize and passes it forward, e.g. key 130
		// with 3 clones makes 133 the next winner.
		if (clones != 1 || total <mintotal )
		{
			reLucky(customerKey,clones);
			return false;
		}
		else
		{
			return true;	
		}		
	}
	private static boolean my_isLucky(int customerKey) throws Exception
	{
		int every = Helper.singleton().obteniaCfg.intRegProperty("ticket.lucky.every");
		if (every <= 0)
			return false;
		
		// extract lukey customer
		int lukykey = Helper.singleton().obteniaCfg.intRegProperty("ticket.lucky.lukykey");
		if (lukykey == customerKey)
		{
			log.info("luky customer lukykey="+lukykey);
			return true;	
		}
		else 
		{
			// extract range start
			int fromlukykey = Helper.singleton().obteniaCfg.intRegProperty("ticket.lucky.fromkey");
			// While the stored winner lies strictly inside the current range, keys strictly inside
			// that range get false without a new draw, e.g. fromkey 100, every 50, winner 130: key
			// 120 is refused.
			if (fromlukykey < lukykey && lukykey < fromlukykey+every)
			{
				if (fromlukykey < customerKey && customerKey < fromlukykey+every)
					return false; // not me!
			}
			
			// at this point calculate random lukykey customer
			int fromkey = customerKey;
			// Otherwise a new range starts at this key, and the winner is this key plus a draw in
			// 0..every-1, so only a draw of 0 makes this key win.
			int dokey = fromkey + (new Random( System.currentTimeMillis() ).nextInt(every));
			log.info("random fromkey="+fromkey+" every="+every+" ex-lukykey="+lukykey+" new-lukykey="+dokey);

			// inserisco il nuovo dokey sul db
        	RegistryBean regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.lucky.lukykey");
        	regBean.setRegValue(""+dokey);
	    	RegistryFactory.writeRegistry(regBean);
	    	// inserisco anche il fromlukykey
        	RegistryBean regBean2 = Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.lucky.fromkey");
        	regBean2.setRegValue(""+fromkey);
	    	RegistryFactory.writeRegistry(regBean2);
			
			if (dokey == customerKey)
			{
				log.info("luky customer lukykey="+lukykey);
				return true;	
			}
			else 
			{
				return false;
			}
		}
	}
	private static void reLucky(int customerKey,int clones) throws Exception
	{
		int dokey = customerKey + clones;
		log.info("reLucky new-lukykey="+dokey);
    	RegistryBean regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("ticket.lucky.lukykey");
    	regBean.setRegValue(""+dokey);
    	RegistryFactory.writeRegistry(regBean);		
	}
	public static Integer[] getFreeArticles() throws Exception
	{
		return new CommaField( Helper.singleton().obteniaCfg.getRegProperty("ticket.lucky.artcsv","") ).getIntegerList();		
	}
}
