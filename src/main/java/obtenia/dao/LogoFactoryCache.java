/*
 * Caches LogoBean objects by key and empties the cache whenever a type 16 message arrives, the
 * type that LogoBean writes send through fireListeners. The single instance is created on the
 * first call to singleton(), and its constructor registers it with the shared receiver.
 */
package obtenia.dao;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.msg.MessageListener;
import obtenia.util.Helper;

public final class LogoFactoryCache  implements MessageListener {
    private static Logger log=Logger.getLogger(LogoFactoryCache.class.getName());
    private static LogoFactoryCache thesingleton=null;
    Map<Integer,LogoBean> logoList = new HashMap<Integer,LogoBean>();
    public static LogoFactoryCache singleton() {
	if (thesingleton==null) {
	    thesingleton=new LogoFactoryCache();
	}
	return thesingleton;
    }
    private LogoFactoryCache() {
    	//ascolta i messaggi di modifica della tabella logo
    	//per svuotare la cache
    	Helper.singleton().receiver.addListener((byte) 16,this);
    }
    public LogoBean getLogoBean(Integer logokey)
	throws Exception {
	// Keys that are null, zero or negative return null without touching the cache or the database.
	if (logokey==null || logokey<=0) return null;
	LogoBean e=logoList.get(logokey);
	if (e!=null) {
	    log.fine("fact/cache ok logokey="+logokey+" "+e.getLogo_Name());
	    return e;
	}
	log.fine("no fact/cache logokey="+logokey);
	Connection dbc=DbUtils.getConnection();
	DbSelect load=new DbSelect(dbc,"select * from logo where logo_key="+logokey);
	try {
	if (load.rs.next()) {
	    e=new LogoBean(load.rs);
	}
	} finally {
	    load.close();
	}
	/*anche se e' null lo metto in cache*/
	logoList.put(logokey,e);
	return e;
    }
    public void fireListeners()
	throws Exception {
	log.fine("fireListeners");
	Helper.singleton().sender.sendMessage((byte) 16,"logo table changed");
    }
    public void manageMessage(byte msgtype,String topic,String message) {
	try {
	    log.fine("msg: "+message);
	    if (msgtype==16) {
		// Clearing the whole map makes every later getLogoBean call reload from the database,
		// including keys cached as null.
		logoList.clear();
	    }
	    else {
		log.warning("ignore: "+msgtype);
	    }
	}
	catch(Exception ex) {
	    log.log(Level.SEVERE,"failure",ex);
	}
    }		
}
