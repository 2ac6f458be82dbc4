/*
 * Keeps an in-memory copy of the article rows visible to the current user and answers lookups from
 * it. The rows are held as a key-to-bean map plus a key array in area and weight order. The single
 * instance loads on creation and then subscribes to message types 9, 8, 3 and 19. Each such
 * message re-reads the table only when the highest art_mepoch differs from the one seen at the
 * last load. Writes and deletes go through an ArticleFactory instance, whose type 9 notifications
 * come back here and trigger that reload. Lookups scan article_keys, so they return the first
 * match in that order.
 */
package obtenia.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.msg.MessageListener;
import obtenia.util.Helper;

// cache degli articoli

public final class ArticleCache implements MessageListener
{

  private static Logger log = Logger.getLogger(ArticleCache.class.getName());
  private static ArticleCache thesingleton = null;


  ArticleFactory articleFactory = null;
  Map<Integer, ArticleBean> article_map = null;

  /**
   * Same keys as article_map, in the query's area_weight, area_key, art_weight, art_key order; a
   * new array replaces it on each real reload.
   */
  Integer[] article_keys = null;
  public int menu_pricelist_current = 0;
  /**
   * Highest art_mepoch seen at the last load; setting it to -1 makes the next refresh read the
   * table whatever the stamp is.
   */
  long last_art_mepoch = 0;


  // senza parametri
  public static ArticleCache singleton() throws Exception
  {

    // The instance is created on the first call; if its initial load throws, the exception reaches
    // the caller, the field stays null and the next call tries again.
    if (thesingleton == null)
      thesingleton = new ArticleCache();

    return thesingleton;

  }

  ///////////////////////

// costruttore senza parametri

  private ArticleCache() throws Exception
  {


    // The cache is filled before the listeners are registered, so messages only start arriving
    // after the first load.
    refresh_article_cache();


    Helper.singleton().receiver.addListener((byte) 9, this);

    Helper.singleton().receiver.addListener((byte) 8, this);
    Helper.singleton().receiver.addListener((byte) 3, this);
    Helper.singleton().receiver.addListener((byte) 19, this);

  }


  //////////////////////////////////////////////////


  public Integer[] articleKeys()
  {
    return article_keys;
  }

  /**
   * Answers from the cache only, giving null for keys outside the loaded areas.
   */
  public ArticleBean articleData(Integer artKey) throws Exception
  {
    return (ArticleBean) article_map.get(artKey);
  }

  /**
   * Tries the cache first; on a miss it reads the row directly without the area filter, so
   * articles outside the current user's areas are still found, and null means the row does not
   * exist.
   */
  public ArticleBean selectArticleData(Integer artKey) throws Exception
  {
    ArticleBean art = article_map.get(artKey);
    if (art != null)
      return art;
    // forza la lettura diretta
    ArrayList lst = ArticleFactory.selectArticle("select * from article where art_key=" + artKey);
    if (lst.size() < 1)
      return null;

    return (ArticleBean) lst.get(0);
  }

  ////////////////////////////////////////


  public Integer[] modifierKeys(Integer area)
          throws Exception
  {

    // Keeps only articles of type 30, 35 or 37 whose area equals the argument, in cached order;
    // area must not be null.
    ArrayList artKeys = new ArrayList();

    for (Integer artKey : article_keys)
    {
      ArticleBean art = article_map.get(artKey);

      if (art.getArtType().intValue() != 30
              && art.getArtType().intValue() != 35
              && art.getArtType().intValue() != 37)
        continue;

      if (area.equals(art.getArtArea()))
        artKeys.add(art.getArt_key());

    }

    return (Integer[]) artKeys.toArray(new Integer[artKeys.size()]);
  }

  ////////////////////////////////////

  public ArrayList<Integer> findArticleByAccKey2(String word)
  {
    if (word == null)
      return null;

    ArrayList artEqual = new ArrayList();
    ArrayList artStart = new ArrayList();

    String lowerWord = null;

    // Only a single lowercase letter matches this pattern and is switched to upper case; any other
    // word is lowered, e.g. "a" gives "A" and "Pizza" gives "pizza".
    if (word.matches("[a-z]"))
      lowerWord = word.toUpperCase();
    else
      lowerWord = word.toLowerCase();

    boolean oneEqual = false;

    for (ArticleBean art : article_map.values())
    {
      String artAccKey = art.getAccKey();

      if (artAccKey == null || artAccKey.equals(""))
        continue;

      // Hits on the word as given take priority; oneEqual is set even for unavailable articles, so
      // such a hit also suppresses the case-changed results.
      if (artAccKey.indexOf(word) != -1)
      {
        if (art.isAvaiable())
          artEqual.add(art.getArt_key());

        oneEqual = true;

        continue;
      }

      if (artAccKey.indexOf(lowerWord) != -1)
        if (art.isAvaiable())
          artStart.add(art.getArt_key());

    }

    // Never returns an empty list: if "Pi" only appears as "pi" in available articles, artStart is
    // returned, but if "Pi" also appeared in an unavailable article the result is null.
    if (artEqual.size() > 0)
      return artEqual;

    if (!oneEqual && artStart.size() > 0)
      return artStart;

    return null;
  }

  public Integer find_article_by_ean13(String val)
          throws Exception
  {

    // Returns the key of the first available article, not of type 30, 35 or 37, whose EAN-13
    // string equals val exactly; null otherwise.
    for (Integer artKey : article_keys)
    {
      String art_barcode_ean13 = article_map.get(artKey).getArt_barcode_ean13();

      if (art_barcode_ean13 == null)
        continue;

      if (!art_barcode_ean13.equals(val))
        continue;

      if (article_map.get(artKey).getArtType().intValue() == 30
              || article_map.get(artKey).getArtType().intValue() == 35
              || article_map.get(artKey).getArtType().intValue() == 37)
        continue;

      if (!article_map.get(artKey).isAvaiable())
        continue;

      return article_map.get(artKey).getArt_key();
    }

    return null;
  }

  public ArticleBean find_article_by_coupon(String val)
          throws Exception
  {

    for (Integer artKey : article_keys)
    {
      String art_coupon_crlf = article_map.get(artKey).getArt_coupon_crlf();

      if (art_coupon_crlf == null || art_coupon_crlf.equals(""))
        continue;

      // Coupons are newline-separated, whitespace around each newline is dropped and the
      // comparison ignores case, so "ab12 \n CD34" matches "cd34".
      String[] lst = art_coupon_crlf.split("\\s*\\n\\s*");
      for (String coupon : lst)
        if (coupon.compareToIgnoreCase(val) == 0)
          return article_map.get(artKey);
    }

    return null;
  }


  public ArrayList<ArticleBean> find_article_by_pasta_pizza(Integer artRelQt)
          throws Exception
  {

    ArrayList artBeanList = new ArrayList();

    // Collects every article whose art_rel_qt equals the argument; the result is an empty list,
    // not null, when none match.
    for (Integer artKey : article_keys)
    {
      Integer art_rel_qt = article_map.get(artKey).getArt_rel_qt();

      if (art_rel_qt == null)
        continue;

      if (!art_rel_qt.equals(artRelQt))
        continue;

      artBeanList.add(article_map.get(artKey));

    }

    return artBeanList;
  }


  /////////////////////////////

  public void saveBean(ArticleBean bean) throws Exception
  {

    articleFactory.writeArticle((ArticleBean) bean);
  }

  public void saveBeans(ArrayList<ArticleBean> lst) throws Exception
  {

    articleFactory.writeArticles(lst);
  }

  ///////////////////////////////

  public int delete_article_list(Integer artKeys[])
          throws Exception
  {

    // Keys missing from the cache are skipped and not deleted; the return value counts only the
    // articles handed to the factory.
    ArrayList artBeans = new ArrayList();
    for (Integer artKey : artKeys)
    {
      ArticleBean article = articleData(artKey);
      if (article != null)
        artBeans.add(article);
    }
    if (artBeans.size() > 0)
      articleFactory.remove_article_list(artBeans);

    return artBeans.size();
  }

  ///////////////////////////////////////


  public static ArrayList<ArticleBean> selectArticlesByUser(String userLogin)
          throws Exception
  {
    // Exactly one user must match the login, otherwise this throws.
    ArrayList lst = UserFactory.selectLogin(userLogin);
    if (lst.size() != 1)
      throw new Exception("User " + userLogin + " not found");
    String inArea = (String) ((UserBean) lst.get(0)).getInArea();

    String sql = "select * from article,area where art_area=area_key ";
    // inArea is spliced into an SQL in list as written; null or empty means no area filter.
    if (inArea != null && !inArea.equals(""))
      sql += "and area_key in (" + inArea + ") ";
    sql += " order by area_weight, area_key, art_weight, art_key";

    log.fine("filter " + sql + " userLogin=" + userLogin + " " + inArea);

    return ArticleFactory.selectArticle(sql);
  }

  ////////////////////////////////////////////////////////

  public static ArrayList<ArticleBean> selectArticlesNormal(boolean menuPricelist)
          throws Exception
  {

    String sql = "select * from article,area where art_area=area_key ";

    // true selects article types 10, 20, 40 and 50, false only type 10; both are sorted like the
    // cache.
    if (menuPricelist)
    {
      sql += "and art_type in(10,20,40,50)";
    }
    else
    {
      sql += "and art_type in (10)";
    }

    sql += " order by area_weight, area_key, art_weight, art_key";

    return ArticleFactory.selectArticle(sql);
  }


  ////////////////////////////////////////////////////////
  // questo è privato
  private void refresh_article_cache() throws Exception
  {

    try
    {

      // An unchanged maximum means no article row was stamped since the last load, so the current
      // cache is kept.
      int art_mepoch = ArticleFactory.max_art_mepoch();

      // nessuna modifica dall'ultima lettura
      if (art_mepoch == last_art_mepoch)
      {
        return;
      }

      // The stamp is stored before the load that follows it; a failed load clears it below, so
      // the next refresh retries.
      last_art_mepoch = art_mepoch;



      log.info("ArticleCache.refresh_article_cache");


      // Re-read from configuration on every real reload, defaulting to 0.
      menu_pricelist_current
              = Helper.singleton().obteniaCfg.intRegProperty("menu.pricelist.current", 0);

      articleFactory = new ArticleFactory();

      String inArea = null;

      // The area filter follows the current user at reload time; with no user or an empty area
      // list, every area is loaded.
      if (Helper.singleton().currentUserBean != null)
        inArea = Helper.singleton().currentUserBean.getInArea();

      String sql = "select * from article,area where art_area=area_key ";

      if (inArea != null && !inArea.equals(""))
        sql += "and area_key in (" + inArea + ") ";

      sql += " order by area_weight, area_key, art_weight, art_key";

      ArrayList<ArticleBean> list = ((ArticleFactory) articleFactory).selectArticle(sql);

      // The map and the array are new objects on each load, so a caller still holding an earlier
      // article_keys array keeps the old keys.
      article_map = new HashMap<Integer, ArticleBean>(list.size());
      article_keys = new Integer[list.size()];

      int index = 0;
      for (ArticleBean art : list)
      {
        article_map.put(art.getArt_key(), art);
        article_keys[index++] = art.getArt_key();
      }
    }
    catch (Exception e)
    {
      // Setting the stamp to -1 and dropping the connection makes the next message retry a full
      // load; the exception still reaches the caller.
      last_art_mepoch = -1;
      DbUtils.invalidateConnection();
      throw e;
    }

  }


  // ascolta gli eventi

  @Override
  public void manageMessage(byte msgType, String fromHost, String msgText)
  {
    // Errors are logged here and never passed back to the message receiver.
    try
    {
      log.fine("ArticleCache.manageMessage msgtype=" + msgType);
      // An area change (8) reorders the articles without touching art_mepoch.
      if (msgType == 8)
        last_art_mepoch = -1;
      refresh_article_cache();

    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "failure", e);
    }
  }



  ////////////////////////////
}
