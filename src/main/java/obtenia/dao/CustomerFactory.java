/*
 * Static helpers for the customer table: selectAll returns every row as a CustomerBean sorted by
 * description. The write and remove methods each run one bean operation on their own connection. A
 * successful change broadcasts message type 6, and failures are logged and rethrown. In both cases
 * the connection is closed.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class CustomerFactory
{

  private static Logger log = Logger.getLogger(CustomerFactory.class.getName());

  ///////////////////////////////////////

  private CustomerFactory()
  {
  }

  public static ArrayList selectAll()
          throws Exception
  {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;

    String sql = null;

    try
    {
      // oggetto da ritornare
      ArrayList list = new ArrayList();

      conn = DbUtils.getConnection();

      sql = "select * from customer order by customer_desc";

      stmt = conn.createStatement();
      log.fine("sql=" + sql);

      rs = stmt.executeQuery(sql);

      while (rs.next())
      {
        CustomerBean entry = new CustomerBean(rs);
        list.add(entry);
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

  ////////////////////////////////////

  public static void writeCustomer(DaoBaseBean selRecord)
          throws Exception
  {
    Connection conn = DbUtils.getConnection();

    try
    {

      // Insert or update is chosen by the bean's isNew; any DaoBaseBean is accepted, not only
      // customers.
      if (selRecord.isNew())
      {
        if (selRecord.insert(conn))
          fireListeners();
      }
      else
      {
        if (selRecord.update(conn))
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

// =============================================
// removeCustomer
//
// Vai a cancellare un record
//
// --> selRecord (record da cancellare)
//
// =============================================

  public static void removeCustomer(DaoBaseBean selRecord)
          throws Exception
  {

    Connection conn = DbUtils.getConnection();

    try
    {
      // The notification goes out only when delete returns true.
      if (selRecord.delete(conn))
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
   * Called only after an insert, update or delete that returned true.
   */
  private static void fireListeners() throws Exception
  {
    Helper.singleton().sender.sendMessage((byte) 6,
            "customer table changed");
  }


}
