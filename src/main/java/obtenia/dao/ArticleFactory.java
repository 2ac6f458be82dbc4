/*
 * Reads and writes article rows on connections from DbUtils, each method closing its connection in
 * finally. Each successful write, delete or quantity change ends in fireListeners, which
 * broadcasts message type 9 so that ArticleCache reloads. Deletions also raise the top art_mepoch
 * so that the reload notices them. Display order lives in art_weight: writeArticle shifts the
 * weights when it inserts. reweight_one and doMove reload the whole table by weight, renumber it
 * 0..n-1, reposition one article and write every row back through writeArticles.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class ArticleFactory
{

  private static Logger log = Logger.getLogger(ArticleFactory.class.getName());

  public static ArrayList<ArticleBean> selectAll() throws Exception
  {

    String sql = "select * from article,area where art_area=area_key order by art_weight, art_weight";
    return selectArticle(sql);
  }

  /**
   * Runs any query whose rows carry the article columns, building one ArticleBean per row;
   * failures are logged with the SQL and rethrown, and the resources are closed either way.
   */
  public static ArrayList<ArticleBean> selectArticle(String sql)
          throws Exception
  {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    int nrec = 0;

    try
    {
      ArrayList<ArticleBean> list = new ArrayList();

      conn = DbUtils.getConnection();
      stmt = conn.createStatement();
      log.fine("sql=" + sql);
      rs = stmt.executeQuery(sql);
      while (rs.next())
      {
        ArticleBean art = new ArticleBean(rs);
        list.add(art);
      }

      return list;
    }
    catch (Exception ex)
    {
      log.severe("sql=" + sql + " ex=" + ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(rs, stmt, conn);
    }
  }

  public void writeArticle(ArticleBean art) throws Exception
  {

    Connection conn = DbUtils.getConnection();

    try
    {
      if (art.isNew())
      {
        if (art.insert(conn))
        {
          // Makes room for the new article: every other row with a weight at or above its weight
          // moves down one, so inserting at 3 turns existing weights 3 and 4 into 4 and 5.
          String sql = "update article set art_weight=art_weight+1"
                  + " where art_weight>=" + art.getArtWeight()
                  + " and art_key!=" + art.getArt_key();
          DbUtils.genericUpdate(conn, sql);
          fireListeners();
        }
      }
      else
      {
        if (art.update(conn))
          fireListeners();
      }
    }
    catch (Exception ex)
    {
      log.severe("ex=" + ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(null, null, conn);
    }

  }

  /**
   * Items are cast to DaoBaseBean, so any bean type can be written; one notification covers the
   * whole batch, and none is sent if no insert or update returned true.
   */
  public void writeArticles(ArrayList lst) throws Exception
  {

    Connection conn = DbUtils.getConnection();

    try
    {
      int countInsert = 0;
      int countUpdate = 0;
      for (int i = 0; i < lst.size(); i++)
      {
        DaoBaseBean bean = (DaoBaseBean) lst.get(i);
        if (bean.isNew())
        {
          if (bean.insert(conn))
            countInsert++;
        }
        else
        {
          if (bean.update(conn))
            countUpdate++;
        }
      }
      if (countInsert + countUpdate > 0)
        fireListeners();
    }
    catch (Exception ex)
    {
      log.severe("ex=" + ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(null, null, conn);
    }
  }

  public void remove_article_list(ArrayList<ArticleBean> articles)
          throws Exception
  {

    Connection conn = DbUtils.getConnection();

    try
    {

      for (ArticleBean art : articles)
      {
        art.delete(conn);
      }

      // Deleting a row that does not hold the top art_mepoch leaves the maximum unchanged, and the
      // cache would then skip its reload; bumping the rows at the maximum, e.g. from 7 to 8,
      // changes it. At 0 or -1 nothing is bumped.
      int max_art_mepoch
              = DbUtils.genericSelectFirstInt(conn, "select max(art_mepoch) from article", -1);
      if (max_art_mepoch > 0)
      {
        String sql = "update article set art_mepoch=art_mepoch+1 where art_mepoch=" + max_art_mepoch;
        int rows = DbUtils.genericUpdate(conn, sql);
        log.fine("remove_article_list " + rows + " " + sql);
      }
      fireListeners();
    }
    catch (Exception ex)
    {
      log.severe("ex=" + ex);
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection(null, null, conn);
    }
  }

  /**
   * Type 9 is one of the message types ArticleCache subscribes to, so each call leads to a cache
   * refresh.
   */
  public static void fireListeners() throws Exception
  {
    String msg = "article table changed";
    log.fine(msg);
    Helper.singleton().sender.sendMessage((byte) 9, msg);
  }

  ////////////////////////////

  public static int max_art_mepoch() throws Exception
  {

    Connection conn = DbUtils.getConnection();

    try
    {
      // -1 is the fallback value passed to DbUtils for when the query yields no number.
      return DbUtils.genericSelectFirstInt(conn, "select max(art_mepoch) from article", -1);
    }
    catch (Exception exc)
    {
      log.severe("exc=" + exc);
      throw exc;
    }
    finally
    {
      DbUtils.closeConnection(null, null, conn);
    }
  }

  ///////////////

  public static String[] select_all_art_ctag(boolean includeEmpty)
          throws Exception
  {

    ArrayList list = new ArrayList();
    String sql = "select distinct art_ctag from article order by art_ctag";
    DbSelect db = new DbSelect(sql);

    // The optional empty entry goes first, and empty or null tags from the table are skipped, so
    // "" appears at most once.
    if (includeEmpty)
      list.add("");

    while (db.rs.next())
    {
      String art_ctag = db.rs.getString(1);
      if (art_ctag == null || art_ctag.equals(""))
        continue;
      list.add(art_ctag);
    }
    db.close();

    String elements[] = (String[]) list.toArray(new String[list.size()]);

    return elements;
  }

  ////////////////////

  public static boolean write_incdec_art_qt(
          Connection conn,
          ArticleBean art,
          int increment)
          throws Exception
  {

    if (art.getArt_real_qt() < 0)
      return true;		// infinita

    // The available quantity is refreshed from the table before the bean is written back, while
    // the real quantity is taken from the bean as passed.
    String sql = "select art_avail_qt from article where art_key=" + art.getArt_key();
    art.setArt_avail_qt(DbUtils.genericSelectFirstInt(conn, sql, -1));

    int realQt = art.getArt_real_qt();

    // A decrement may reach zero but not go below it: real 2 with increment -2 writes 0, while -3
    // returns false and writes nothing. Increments are always applied.
    if (increment < 0 && realQt + increment < 0)		// negativa
      return false;

    art.setArt_real_qt(realQt + increment);

    if (art.update(conn))
      fireListeners();

    return true;
  }

  //////////////////////////////////////////

  public void reweight_articles(int increment, Integer artKeyList[])
          throws Exception
  {

    // Each key triggers a full reload, so later keys see the weights already written for earlier
    // ones.
    for (Integer artKey : artKeyList)
    {
      reweight_one(increment, artKey);
    }
  }

  private void reweight_one(int increment, Integer art_key)
          throws Exception
  {

    ArrayList<ArticleBean> articles = selectAll();

    // The loop first renumbers weights to list positions, so gaps or duplicates in art_weight are
    // repaired and seq becomes the article's position.
    int seq = -1;

// risistema i pesi degli articoli
    for (int i = 0; i < articles.size(); i++)
    {
      ArticleBean a = articles.get(i);
      if (i != a.getArtWeight())
        a.setArtWeight(i);
      if (a.getArt_key().equals(art_key))
        seq = i;
    }

    if (seq != -1)
    {
      ArticleBean a = articles.get(seq);
      int xseq = seq + increment;
      log.fine("swap xpos=" + xseq + " selpos=" + seq);
      // Swaps only when the position increment places away exists: at position 1 with increment -1
      // the article trades with position 0, but at position 0 nothing moves. A missing key writes
      // just the renumbering.
      if (xseq >= 0 && xseq < articles.size())
      {
        ArticleBean other = (ArticleBean) articles.get(xseq);
        a.setArtWeight(xseq);
        other.setArtWeight(seq);
      }
    }

    writeArticles(articles);

  }

  ////////////////////////////

  public void move(Integer srcArtKey, Integer dstArtKey, Integer dstArtArea)
          throws Exception
  {
    doMove(srcArtKey, dstArtKey, dstArtArea, 0);
  }

  public void moveAfter(Integer srcArtKey, Integer dstArtKey, Integer dstArtArea)
          throws Exception
  {
    doMove(srcArtKey, dstArtKey, dstArtArea, 1);
  }

  private void doMove(Integer srcArtKey, Integer dstArtKey, Integer dstArtArea, int after)
          throws Exception
  {
    ArrayList<ArticleBean> artlist = selectAll();
    ArticleBean src = artlist.remove(getIndex(srcArtKey, artlist).intValue());
    src.setArtArea(dstArtArea);
    // The target index is looked up after src is removed, so moving A after C in A,B,C gives
    // B,C,A. Both keys must be in the table; after is 0 for move and 1 for moveAfter.
    artlist.add(getIndex(dstArtKey, artlist) + after, src);
    adjustWeight(artlist);
    writeArticles(artlist);
  }

  /**
   * Returns null when no article has the key.
   */
  private Integer getIndex(Integer artKey, ArrayList<ArticleBean> artList)
  {
    for (int i = 0; i < artList.size(); i++)
    {
      ArticleBean art = artList.get(i);
      if (art.getArt_key().equals(artKey))
      {
        return i;
      }
    }
    return null;
  }

  private void adjustWeight(ArrayList<ArticleBean> list)
  {
    for (int i = 0; i < list.size(); i++)
    {
      ArticleBean a = list.get(i);
      a.setArtWeight(i);
    }
  }

  ////////////////////////////////////

}
