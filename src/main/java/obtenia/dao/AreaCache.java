package obtenia.dao;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.gui.ColorHelper;
import obtenia.msg.MessageListener;
import obtenia.util.Helper;

/** Manage cache and retrieval of area information.
 */
public final class AreaCache implements MessageListener {
  private static Logger log = Logger.getLogger(AreaCache.class.getName());
  private static AreaCache thesingleton = null;
  
  AreaFactory areaFactory = null;  
  
  volatile Map<Integer, AreaBean> area_map = null;
  volatile Integer[] areaKeys = null;
  
  /** AreaCache is a singleton, access to the only instance with this method */
  public static AreaCache singleton() throws Exception {
    if (thesingleton == null) 
      thesingleton = new AreaCache();    
    return thesingleton;
  }
  
  private AreaCache() throws Exception {    
    // The cache is filled before the listener is added, so a message can never reach a half-built
    // instance.
    reload();
    // listen for area table change messages
    Helper.singleton().receiver. addListener((byte) 8, this ) ;
  }

  /** return array of area keys in weight order */
  public Integer[] areaKeys() { return areaKeys; }
  /** return area bean with the given key (or null) */
  public AreaBean areaData(Integer areakey) { return area_map.get(areakey); }
  
  public void saveBean(AreaBean data) throws Exception {
    areaFactory.writeArea(data);
  }
  
  /** Delete a list of rows (areas).
   ** The list must contain full primary keys of rows to be deleted
   ** @return number of deleted records */
  public int delete_area_list(Integer[] alist) throws Exception {             
    ArrayList<AreaBean> list = new ArrayList<AreaBean>();
    // Keys missing from the cache are skipped. The count returned is the number of areas found,
    // and an empty result makes no database call.
    for (Integer ans : alist) {
      AreaBean one = areaData(ans);
      if (one != null)
        list.add(one);
    }
    if (list.size() > 0)      
      areaFactory.remove_area_list(list);
    return list.size();
  }       
    
  /** Return a map of area colors */
  public synchronized Map<Integer,String> area_colorhtml_map() {
    Map<Integer,String> color_map = new HashMap <Integer,String> ();
    for (Integer area : areaKeys) {
       int bgcol = area_map.get(area).getArea_bgcolor();
       // A stored color of -2 means the area takes its background color from ColorHelper.
       if (bgcol    == -2)    
            bgcol    = ColorHelper.getBgColor(area).getRGB();
       // The mask drops the alpha byte, so an opaque red 0xFFFF0000 becomes "#ff0000".
       String ahtml = String.format("#%06x",bgcol & 0x00ffffff);             
       color_map.put(area,ahtml);        
    } 
    return color_map;
  } 
  
  /** Return a map of area colors */
  public synchronized Map<Integer,Color> area_colorgui_map() {
    Map<Integer,Color> color_map = new HashMap <Integer,Color> ();
    for (Integer area : areaKeys) {
       int bgcol = area_map.get(area).getArea_bgcolor();
       if (bgcol    == -2)
            bgcol    = ColorHelper.getBgColor(area).getRGB();
       // The single-int Color constructor ignores the alpha bits, so the result is always opaque.
       color_map.put(area,new Color(bgcol));        
    } 
    return color_map;
  }   
  
  /**
   * Read from DB list of visible areas for given user.   
   */
  public static ArrayList<AreaBean> selectAreasByUser(String uname) throws Exception {
      ArrayList<UserBean> ulist = UserFactory.selectLogin(uname);
      if (ulist.size() != 1) throw new Exception("User "+uname +" not found");
      String areastr = ulist.get(0).getInArea();
      String cfe = null;
      if (areastr!=null && !"".equals(areastr)) {
          cfe = ","+areastr+",";
      }
      ArrayList<AreaBean> all = AreaFactory.selectAll();
      ArrayList<AreaBean> ret = new ArrayList<AreaBean>();
      for (AreaBean a: all) {
          if (cfe != null && cfe.indexOf(","+a.getAreaKey()+",")==-1) {
              continue;
          }
          ret.add(a);
      }
      return ret;
  }
  
  /** (re)fill the cache */
  private void reload() throws Exception {    
    log.info("refresh: areas reloading");
    areaFactory = new AreaFactory();
    ArrayList<AreaBean> list = AreaFactory.selectAll();
    // prepare hash map fast access
    Map<Integer, AreaBean> new_map = new HashMap <Integer,AreaBean> (list.size());     
    Integer[] new_keys    = new Integer[list.size()];
    int i = 0;
    for (AreaBean area : list) {
      new_map.put(area.getAreaKey(), area);   
      // The keys keep the order returned by selectAll, which is area_weight and then area_key.
      new_keys [i++] = area.getAreaKey();
      log.fine("area.getAreaKey()="+area.getAreaKey());
    }
    synchronized (this) {
      area_map = new_map;
      areaKeys = new_keys;
    }
  }

  @Override
  public void manageMessage(byte ev, String source, String details) {       
      try {
        log.fine ("data changed");
        // Any message registered for type 8 triggers a full reload; ev, source and details are not
        // inspected. If selectAll fails, the previous map and keys stay in place.
        reload ();
      } catch (Exception e) {
        log.log (Level.SEVERE,"failure",e);
      }
  }
    
}
