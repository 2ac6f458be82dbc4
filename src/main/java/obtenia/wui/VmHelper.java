/*
 * Static helpers called from pages: date formatting, the registration notice, rotating banner
 * images read from a directory, HTML escaping with emoticon images, lists from the area and
 * article caches, and an XML export written into a jssp response and output. Banner rotation keeps
 * its state per directory path in a static map shared by all callers, and configuration is read
 * through Helper.singleton().
 */
package obtenia.wui;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import obtenia.biz.AuthAndAcl;
import obtenia.biz.FileImpExp;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class VmHelper 
{
    
    private static Logger log=Logger.getLogger(VmHelper.class.getName()) ;
    public static final String ICONS_URL = "/sms/icons";
    /**
     * Holds the banner file names of one directory and the index of the last one served. The value
     * -1 means none has been served yet, so the first call returns index 0.
     */
    private static class BanData {
            String blist [] = new String[0]; 
            int bseq=-1;
    }
    /**
     * Rotation state keyed by the muro_path passed to nextImageBanner.
     */
    private static HashMap<String,BanData> banmap = new  HashMap<String,BanData>(); 
    
    /**
     * Maps emoticon text to an icon file under ICONS_URL. No key is a prefix of another, so the
     * unordered HashMap iteration in quoteHtmlAndIcons finds the same match whatever the order.
     */
    private static final HashMap emotIcons = new HashMap(); 
    
    
    static {
        emotIcons.put(":-)", "smile.gif");
        emotIcons.put(":)", "smile.gif");
        emotIcons.put(";-)", "secret.gif");
        emotIcons.put(";)", "secret.gif");
        emotIcons.put(":-D", "bigsmile.gif");
        emotIcons.put(":-d", "bigsmile.gif");
        emotIcons.put(":-(", "sad.gif");
        emotIcons.put(":(", "sad.gif");
        emotIcons.put(":-P", "tongue.gif");
        emotIcons.put(":P", "tongue.gif");
        emotIcons.put(":-p", "tongue.gif");
        emotIcons.put(":-O", "baby.gif");
        emotIcons.put(":-*", "kiss.gif");
        emotIcons.put(":*", "kiss.gif");
        emotIcons.put(":-x", "kiss.gif");
        emotIcons.put("(b)", "beer.gif");
        emotIcons.put("(B)", "beer.gif");
        emotIcons.put("***", "censored.gif");
    }
    
    public long timestamp() {
        return System.currentTimeMillis();
    }
    /**
     * Formats the current time as short day name, day of month and 24-hour time, such as "Mon 5
     * 14:03", in the default locale and time zone. A new formatter is built per call, so no
     * SimpleDateFormat is shared between threads.
     */
    public static String nowaday() 
    {
        SimpleDateFormat df=null;
        df= new SimpleDateFormat("EEE d HH:mm" );
        return df.format(new Date());
    }    
    public static String nowaday(java.util.Date d) 
    {
        SimpleDateFormat df=null;
        df= new SimpleDateFormat("EEE d HH:mm" );
        return df.format(d);
    }
    
    public static String partyName() throws Exception
    {
        return Helper.singleton().obteniaCfg.getRegProperty("party.name");
    }
    /**
     * Appends a registration notice to html. When unregistered, the notice is the not-registered
     * text plus the site text, and a null html counts as "", so null gives " " followed by the
     * notice. When registered, the notice is the registration name, and a null html returns "" at
     * once. In rental mode (isNoleggio) the result is "" whatever the html.
     */
    public static String page_registration_html(final String html) throws Exception
    {
            
            String ret = null;
            
            String sr = Helper.singleton().obteniaCfg.getRegistrationName();
            if(sr==null) {
                sr = I18n.OBTENIA_NOT_REGISTRED+" "+I18n.OBTENIA_WWW_VISIT;
                ret = html;
                if( ret == null) ret = "" ; 
            } else {
                ret = html;
                if( ret == null) return "" ;                 
            }
    
            // a noleggio ritorno vuoto
            if(  Helper.singleton().obteniaCfg.isNoleggio() ) ret = "" ;
            else ret += " " + sr ;
            
            return ret;
    }
    /**
     * quando ci sono rotate dell'immaginette sotto a uno specifico muro per fare adv tipo google
     * @return
     */
    public static String nextImageBanner(String muro_path)
    {
            // The list is read again when the path has no entry yet or the last index has been
            // served, so a directory is rescanned once per full cycle and new files appear in the
            // next round. With three files, bseq goes 0, 1, 2, and then a fresh BanData starts
            // again at 0. An empty directory keeps bseq at -1, which equals length-1, so it is
            // rescanned on every call.
            BanData bandata = banmap.get(muro_path);
            if(bandata==null || bandata.bseq>=(bandata.blist.length-1) ) 
            {
                File fdata=new File( Helper.singleton().obteniaCfg.data_dir + muro_path );
                log.info("loading banner from "+fdata);
                // A missing directory is created and null is returned without storing an entry, so
                // the next call checks again.
                if(!fdata.exists()) {
                        log.info("mkdirs "+fdata);
                        fdata.mkdirs();
                        return null;
                }
                
                bandata = new BanData();
                banmap.put(muro_path,bandata);
                // Keeps .jpg, .jpeg, .gif and .png names in any letter case. File.list guarantees
                // no order, and the order it returns is the rotation order.
                bandata.blist  = fdata.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String fname) {
                        String efname = fname.toUpperCase() ;
                        return efname.endsWith(".JPG") || efname.endsWith(".JPEG") || efname.endsWith(".GIF") || efname.endsWith(".PNG"); 
                    }
                });
                // File.list returns null on an I/O error; an empty array keeps the length checks
                // below valid.
                if(bandata.blist==null) bandata.blist = new String[0];
                log.fine("found banners "+bandata.blist.length);
            }
            
            // se sono riuscito a caricarmi immagini ...
            if(bandata.blist!=null && bandata.blist.length>0)
            {
                // Advances and wraps around. The modulo keeps bseq inside the array even though
                // the reload check above already caps it.
                bandata.bseq = (bandata.bseq+1) % bandata.blist.length ; 
                return  bandata.blist[bandata.bseq] ;
            }
            
            // niente banner !!
            return null;
    }

    /**
     * Escapes &, <, > and " to HTML entities and replaces emoticons with img tags pointing at
     * ICONS_URL. For example, "a<b :-)" becomes "a&lt;b " followed by an img for smile.gif with
     * alt ":-)". A null input gives null.
     */
    public static String quoteHtmlAndIcons(String s)
    {
        String r=null ; 
        
        if(s == null) return null;
        StringBuffer sb = new StringBuffer(s.length() * 2) ; 
        
        for(int i=0;i<s.length();i++)
        {
            char c = s.charAt(i);
            if      (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            // emoticons 
            else if (  c == ':' || c == ';' || c == '(' || c == '*' )
            {
                // Only ':', ';', '(' and '*' can start an emoticon key, so the table is scanned
                // only at those characters.
                boolean sub_sub=false ;
                String subs = s.substring(i);
                Iterator it = emotIcons.entrySet().iterator();
                while(it.hasNext())
                {
                    Map.Entry data = (Map.Entry) it.next() ;
                    if(subs.startsWith( (String)data.getKey() ))
                    {
                        sub_sub=true;
                        sb.append( "<img src=\"" + ICONS_URL + "/"+ data.getValue() +"\" alt=\""+ data.getKey() + "\" />") ;
                        // Skips the rest of the matched key, and the loop's i++ covers its last
                        // character. For ":-)" at i=4, i becomes 6 and the next character read is
                        // at 7.
                        i+= ((String)data.getKey()).length()-1 ;
                        break ; 
                    } 
                }
                // No key matched, so the character is kept as it is.
                if(!sub_sub) sb.append(c) ;
            }
            else
            {
                sb.append(c);
            }
        }

        r= sb.toString();
        
        return r;
    }
    
    /**
     * Holds one cache entry per key returned by areaKeys, in that order, in an untyped list.
     */
    public static ArrayList getAreaBeanList() throws Exception {

        Integer akeys [] = obtenia.dao.AreaCache.singleton().areaKeys() ; 

        ArrayList la = new ArrayList();
        for(int i=0 ; i<akeys.length;i++)  {
             Object areabean = obtenia.dao.AreaCache.singleton().areaData(akeys[i]);
             la.add( areabean );
        }
         
        return la;
    }
    
    public static ArrayList<ArticleBean> getArticleBeanList() throws Exception
    {
        ArticleCache.singleton();
        ArrayList<ArticleBean> la = ArticleCache.selectArticlesNormal(false);
        return la;
    }
 
    // impostiamo quantita gradini
    public static void set_article_qt(int art_key,int qt) throws Exception {
        log.info("set_article_qt(art_key="+art_key+",qt="+qt+")");
        // Unknown article keys are ignored; for a known key the quantity is set on the bean and
        // saved through the cache.
        ArticleBean ABean = ArticleCache.singleton().articleData(art_key);
        if(ABean!=null) {
            ABean.setArt_real_qt(qt);
            ArticleCache.singleton().saveBean(ABean) ;
        }
    }
    /**
     * An interrupt ends the sleep early and is swallowed, so the caller cannot tell it happened.
     */
    public static void sleep_msecs(long msecs) {
        log.info("sleep_msecs "+msecs);
        try { Thread.sleep(msecs); } catch(Exception ex){}
    }
    
    
    /**
     * Exports data as XML into the jssp response. It throws in demo mode (no registration for 1)
     * and downgrades done to false when the current user lacks GUI permission "A". It then sets
     * text/xml and an attachment header and prints the export text to out.
     */
    public static void db_export_to_xml(final JabaWebApp.MyResponse resp,final JabaWebApp.MyOut out,boolean milkapp,boolean files,boolean done) throws Exception {
        
        if(!Helper.singleton().obteniaCfg.hasRegistrationFor(1)) { 
            throw new Exception("DEMO MODE");
        }
        
        
        if(!AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) done=false ;
        
        // \W strips every non-word character, hyphens included: party "My Party!" and host "pos-1"
        // give "MyParty-pos1.obtenia.xml". The quoted header filename therefore contains only
        // word characters, dots and one hyphen.
        String fn = Helper.singleton().obteniaCfg.getPartyName().replaceAll("\\W","")+"-"+
                        Helper.singleton().obteniaCfg.getHostName().replaceAll("\\W","")+".obtenia.xml" ;
        
        
        String data=obtenia.biz.FileImpExp.exportFile(fn,milkapp,files,done);

        resp.setContentType("text/xml");
        resp.setHeader("Content-Disposition", "attachment; filename=\""+fn+"\"");
        out.print(data);
        
    }
}
