/*
 * Base for message transports: subclasses implement sendMessage, and articleQtAlert builds a stock
 * text alert on top of it.
 */
package obtenia.msg;

import obtenia.dao.ArticleBean;

public abstract class Sender {
    /**
     * Codes 0 to 20 double as indexes into LocalReceiver's per-type listener lists.
     */
    public static final byte TYPE_SYS=0;
    public static final byte TYPE_TEXT=1;
    public static final byte TYPE_DB=2;
    public static final byte TYPE_DBUSER=3;
    public static final byte TYPE_DBWAITER=4;
    public static final byte TYPE_DBSEAT=5;
    public static final byte TYPE_DBCUSTOMER=6;
    public static final byte TYPE_DBGEOGRAFIE=7;
    public static final byte TYPE_DBAREA=8;
    public static final byte TYPE_DBARTICLE=9;
    public static final byte TYPE_DBSMSWALL=10;
    public static final byte TYPE_DBSMSPLAYER=11;
    public static final byte TYPE_DBTICKET_NEW=12;
    public static final byte TYPE_DBTICKET_UPD=13;
    public static final byte TYPE_READY_DISH=14;  
    public static final byte TYPE_DBREGISTRY=15;
    public static final byte TYPE_DBLOGO=16;
    public static final byte TYPE_SMSINFO=17;  
    public static final byte TYPE_TWEETINFO=18;  
    public static final byte TYPE_CACHEDOG=19;  
    public static final byte TYPE_WATCHDOG=20;
    /**
     * Number of real codes, which sizes those lists. TYPE_ALL lies outside that range and serves
     * only as a wildcard when adding or removing listeners.
     */
    public static final byte TYPE_LENGHT=21;
    public static final byte TYPE_ALL=127;
    
    
    abstract public void sendMessage(byte code, String msg) throws Exception;
    
    public void articleQtAlert(ArticleBean article) throws Exception {
        String msg = ""+article.getShort_Desc();
        // For an article "Pizza", quantity 0 gives "Pizza FINITO", 3 gives "Pizza 3 pezzi", and
        // any negative quantity gives "Pizza disponibile".
        if (article.getArt_real_qt() == 0)
            msg+=" FINITO";
        else if (article.getArt_real_qt() > 0)
            msg+=" "+article.getArt_real_qt()+" pezzi";
        else
            msg+=(" disponibile");

        sendMessage(TYPE_TEXT, msg);
    }
}
