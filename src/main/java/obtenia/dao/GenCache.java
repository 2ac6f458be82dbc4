/*
 * Caches seats, waiters and registry entries in memory, each behind a volatile dirty flag that
 * starts true. A read reloads the whole set from its factory's selectAll when the flag is set, and
 * otherwise serves the cached arrays and maps. The constructor registers the instance for message
 * kinds 5, 4 and 15, and manageMessage marks seats, waiters or the registry dirty respectively, so
 * announced changes are picked up on the next read.
 */
package obtenia.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.msg.MessageListener;
import obtenia.util.Helper;

// singleton accessed via static, implementation not Serializable !
public final class GenCache implements MessageListener   {
	private static Logger log=Logger.getLogger(GenCache.class.getName());

	private static GenCache thesingleton=null; // lazy
	
	/**
	 * Each key array keeps the order that selectAll returned, while the map gives lookup by key.
	 */
	volatile boolean seatDirty=true; Integer seatKeys[]=null; Map<Integer,SeatBean> seatHash=null;
	volatile boolean waiterDirty=true; Integer waiterKeys[]=null; Map<Integer,WaiterBean> waiterHash=null;
	volatile boolean regDirty=true; Map<String,RegistryBean> regHash=null;

    /**
     * Creates the instance on the first call, which also registers it as a message listener; later
     * calls return the same instance.
     */
    public static GenCache singleton() {
		if (thesingleton==null) {
	        thesingleton=new GenCache();
		}
        return thesingleton;
    }

	private GenCache() {
	            // refresh messages for seats, waiters and registry
	            Helper.singleton().receiver.addListener((byte)5,this);
	            Helper.singleton().receiver.addListener((byte)4,this);
	            Helper.singleton().receiver.addListener((byte)15,this);
	}
	
	/**
	 * Returns the cached array itself, which the next reload replaces rather than modifies.
	 */
	public Integer[] seatKeys() throws Exception {
		if (seatDirty) loadSeats();
		return seatKeys;
	}
	/**
	 * Returns null for a key absent after the load.
	 */
	public SeatBean seatData(Integer key) throws Exception {
		if (seatDirty) loadSeats();
		return seatHash.get(key);
	}
	public Integer[] waiterKeys() throws Exception {
		if (waiterDirty) loadWaiters();
		return waiterKeys;
	}
	public WaiterBean waiterData(Integer key) throws Exception {
		if (waiterDirty) loadWaiters();
		return waiterHash.get(key);
	}
	public RegistryBean regDataByProp(String prop) throws Exception {
		if (regDirty) loadRegs();
		return regHash.get(prop);
	}
	
	
	private void loadSeats() throws Exception {
		log.info("seats reloading");
		// The flag is cleared before the load, so a message arriving meanwhile sets it again;
		// an exception sets it back and the next read retries.
		seatDirty=false;
		try {
		ArrayList selsBeans_x=SeatFactory.selectAll();
		seatKeys=new Integer[selsBeans_x.size()];
		seatHash=new HashMap<Integer,SeatBean>(selsBeans_x.size());
		int i=0;
		for (Iterator it=selsBeans_x.iterator();it.hasNext();) {
			SeatBean sb=(SeatBean)it.next();
			// With duplicate keys from selectAll, the array keeps both entries while the map keeps
			// only the last bean.
			seatKeys[i++]=sb.getSeatKey();
			seatHash.put(sb.getSeatKey(), sb);
		}
		} catch (Exception ex) {
			seatDirty=true;
			throw ex;
		}
	}
	private void loadWaiters() throws Exception {
		log.info("waiters reloading");
		waiterDirty=false;
		try {
		ArrayList selsBeans_x=WaiterFactory.selectAll();
		waiterKeys=new Integer[selsBeans_x.size()];
		waiterHash=new HashMap<Integer,WaiterBean>(selsBeans_x.size());
		int i=0;
		for (Iterator it=selsBeans_x.iterator();it.hasNext();) {
			WaiterBean sb=(WaiterBean)it.next();
			waiterKeys[i++]=sb.getWaiterKey();
			waiterHash.put(sb.getWaiterKey(), sb);
		}
		} catch (Exception ex) {
			waiterDirty=true;
			throw ex;
		}
	}
	private void loadRegs() throws Exception {
		log.fine("regs reloading");
		regDirty=false;
		try {
		ArrayList selsBeans_x=RegistryFactory.selectAll();
		regHash=new HashMap<String,RegistryBean>(selsBeans_x.size());
		for (Iterator it=selsBeans_x.iterator();it.hasNext();) {
			RegistryBean sb=(RegistryBean)it.next();
			// When props are duplicated, the last bean read wins.
			regHash.put(sb.getRegProp(), sb);
		}
		} catch (Exception ex) {
			regDirty=true;
			throw ex;
		}
	}
	
	
	@Override
	public void manageMessage(byte kind, String from, String msg) {
		try {
			log.fine("msg: "+msg);
	    	// Only flips a flag, so handling a message never touches the database, and the reload
	    	// waits for the next read.
	    	if (kind==5) seatDirty=true;
	    	else if (kind==4) waiterDirty=true;
	    	else if (kind==15) regDirty=true;
	    	else {
	    		log.warning("ignore: "+kind);
	    	}
		}
		catch (Exception ex) {
			log.log(Level.SEVERE,"failure",ex);
		}
    }

}
