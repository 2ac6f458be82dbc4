/*
 * Runs one query when constructed and exposes the open connection, statement and result set; rows
 * are then read one at a time as maps keyed by lowercase column names. When no connection is given
 * it opens its own and releases it on close, while a caller's connection is left open. Callers
 * call close when done, and finalize calls it as well.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Select a list of database rows.
 * 
 */
public final class DbSelect
{
  private static Logger log = Logger.getLogger( DbSelect.class.getName() );

  /**
   * True only when doSelect fetched the connection itself, so close releases the connection only
   * in that case.
   */
  private boolean             mycon = false;

  public Connection           conn = null;
  public PreparedStatement    stm  = null;
  public ResultSet            rs   = null;

  public static final boolean is_dev = false;
  public static int           my_cnt = 0;
  public static int           my_pending = 0;
  
  /**
   * Create db-select object with own db-con
   * 
   * @param sql
   *          statement to select
   * @exception Exception
   *              from DbUtils.getConnection() and doSelect()
   */
  public DbSelect( String sql ) throws Exception
  {
    doSelect( null, sql );
  }

  /**
   * Create db-select object with provided db-con
   * 
   * @param con
   *          db-con
   * @param sql
   *          statement to select
   */
  public DbSelect( Connection con, String sql ) throws Exception
  {
    doSelect( con, sql );
  }

  /**
   * On any failure the error is logged, whatever was opened so far is closed, including an owned
   * connection, and the exception is rethrown to the constructor.
   */
  private void doSelect( Connection con, String sql ) throws Exception
  {
    try
    {
      if ( con == null )
      {
        conn = DbUtils.getConnection();
        mycon = true;
      }
      else
      {
        conn = con;
        mycon = false;
      }
      
      stm = conn.prepareStatement( sql );

      log.fine( "sql=" + sql );
      rs = stm.executeQuery();
    }
    catch ( Exception ex )
    {
      log.severe( "ex=" + ex + " sql=" + sql );
      close();
      throw ex;
    }
  }
  
  /**
   * Each call moves the cursor one row and returns null once rows run out. SQL NULL becomes a null
   * value, and columns whose lowercased names collide keep the last one. For "select ID, Name" a
   * row may give {id=7, name=null}.
   */
  public HashMap<String, String> fetch_row_map() throws Exception
  {
    HashMap<String, String> m;
    String                  colname, colval;
    int                     maxcol;
    
    if ( rs.next() )
    {
      ResultSetMetaData metadata = rs.getMetaData();
  
      maxcol = metadata.getColumnCount();
      m = new HashMap<String, String>();
      for ( int i = 0; i < maxcol; ++i )
      {
        colname = metadata.getColumnName( i + 1 ).toLowerCase();
        colval = rs.getString( i + 1 );
        if ( rs.wasNull() )
          colval = null;
        
        m.put( colname, colval );
      }
      return m;
    }
    return null;
  }
  
  public void close()
  {
    // The connection is passed only when owned. The fields are set to null afterwards, so a later
    // call, such as from finalize, passes nulls.
    DbUtils.closeConnection( rs, stm, (mycon) ? conn : null );
    rs   = null;
    stm  = null;
    conn = null;
  }
  
  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }
  
}

/* end-of-file */
