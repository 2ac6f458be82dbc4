/*
 * Base for beans that map one table row to an array of FieldInfo entries and write only the
 * changed columns through JDBC prepared statements. FieldInfo.set marks a field dirty when its
 * value changes. The protected insert and update then walk the same array twice: once to build the
 * SQL text and once to bind values, so the dirty flags must not change between the two passes. A
 * bean counts as new until setPrimaryKey records the key name and value, which update and delete
 * use in their where clause. Helpers format fields as XML-style attributes and parse string values
 * with a fallback.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Logger;

import obtenia.util.NetUtils;

public abstract class DaoBaseBean
{
  private static Logger log = Logger.getLogger( DaoBaseBean.class.getName() );
  
  /**
   * Null until setPrimaryKey is called, and update and delete read its name and value, so they
   * need it set first.
   */
  private FieldInfo primaryKey = null;
  
  protected void setPrimaryKey( String name, Object val )
  {
    log.fine( "name=" + name + " value=" + val );
    // A fresh FieldInfo has a null value, so set always stores val here and marks the key dirty.
    primaryKey = new FieldInfo( name );
    primaryKey.set( val );
  }
  
  /**
   * True only until setPrimaryKey has been called.
   */
  public boolean isNew()
  {
    return primaryKey == null;
  }
  
  /**
   * Clearing the flags means a following insert or update includes only fields set after this
   * call.
   */
  protected void resetDirty( FieldInfo[] fields )
  {
    for ( int i = 0; i < fields.length; ++i )
    {
      fields[ i ].dirty = false;
    }
  }
  
  /**
   * Marks every field so the next insert or update includes all columns.
   */
  protected void allsetDirty( FieldInfo[] fields )
  {
    for ( int i = 0; i < fields.length; ++i )
    {
      fields[ i ].dirty = true;
    }
  }
  
  public abstract boolean insert( Connection con ) throws Exception;
  public abstract boolean update( Connection con ) throws Exception;
  public abstract boolean delete( Connection con ) throws Exception;
  
  /**
   * Only dirty fields become columns, and false is returned without preparing anything when none
   * are dirty. For fields a (dirty), b (clean) and c (dirty) the SQL is "insert into t (a, c)
   * values (?, ?)".
   */
  protected boolean insert( Connection con, String tablename, FieldInfo[] fields ) throws Exception
  {
    String sql = null;
    PreparedStatement stm = null;
    try
    {
      StringBuffer  cols = null;
      StringBuffer  vals = null;
      
      for ( int i = 0; i < fields.length; ++i )
      {
        if ( fields[ i ].dirty )
        {
          if ( cols == null )
          {
            cols = new StringBuffer( fields[ i ].name );
            vals = new StringBuffer( "?" );
          }
          else
          {
            cols.append( ", " + fields[ i ].name );
            vals.append( ", ?" );
          }
        }
      }
      if ( cols == null )
        return false;

      sql = "insert into " + tablename + " (" + cols + ") values (" + vals + ")";
      
      log.fine( "prepare sql=" + sql );
      stm = con.prepareStatement( sql );

      // JDBC parameters are 1-based, and idx counts only dirty fields in the same order as the
      // first pass, so each value lands on its placeholder.
      int          idx  = 0;
      
      for ( int i = 0; i < fields.length; ++i )
      {
        if ( fields[ i ].dirty )
        {
          ++idx;
          stm.setObject( idx, fields[ i ].value );
        }
      }
           
      int rows = stm.executeUpdate();
      
      log.fine( "rows=" + rows );
      // Dirty flags are left as they are after a successful write.
      return rows > 0;
    }
    catch ( Exception ex )
    {
      // The error is logged with the SQL and rethrown; finally closes only the statement, and the
      // connection stays with the caller.
      log.severe( "ex=" + ex + " sql=" + sql );
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection( null, stm, null );
    }
  }

  protected boolean update( Connection con, String tablename, FieldInfo[] fields ) throws Exception
  {
    String sql = null;
    PreparedStatement stm = null;
    try
    {
      StringBuffer setvals = null;
      String       condc = primaryKey.name + "=?";
      
      for ( int i = 0; i < fields.length; ++i )
      {
        if ( fields[ i ].dirty )
        {
          // The key column is left out of the set list and its flag cleared, so the binding pass
          // skips it too and the indexes stay aligned. For id (key, dirty) and name (dirty) the
          // SQL is "update t set name=? where id=?", with name bound at 1 and the key value at 2.
          if ( fields[ i ].name.equals( primaryKey.name ) )
          {
            fields[ i ].dirty = false;
            continue;
          }
          
          if ( setvals == null )
          {
            setvals = new StringBuffer( fields[ i ].name + "=?" );
          }
          else
          {
            setvals.append( ", " + fields[ i ].name + "=?" );
          }
        }
      }
      if ( setvals == null )
        return false;

      sql = "update " + tablename + " set " + setvals + " where " + condc;
      
      log.fine( "prepare sql=" + sql );
      stm = con.prepareStatement( sql );

      int          idx  = 0;
      
      for ( int i = 0; i < fields.length; ++i )
      {
        if ( fields[ i ].dirty )
        {
          ++idx;
          stm.setObject( idx, fields[ i ].value );
        }
      }
      // primary key value for the where clause
      ++idx;
      stm.setObject( idx, primaryKey.value );
      
      int rows = stm.executeUpdate();
      
      log.fine( "rows=" + rows );
      return rows > 0;
    }
    catch ( Exception ex )
    {
      log.severe( "ex=" + ex + " sql=" + sql );
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection( null, stm, null );
    }
  }
  
  /**
   * The fields argument is not used; the row is chosen by the primary key alone.
   */
  protected boolean delete( Connection con, String tablename, FieldInfo[] fields ) throws Exception
  {
    String sql = null;
    PreparedStatement stm = null;
    try
    {
      String condc = primaryKey.name + "=?";
      
      sql = "delete from " + tablename + " where " + condc;
      
      log.fine( "prepare sql=" + sql );
      stm = con.prepareStatement( sql );
      stm.setObject( 1, primaryKey.value );

      int rows = stm.executeUpdate();
      
      log.fine( "rows=" + rows );
      return rows > 0;
    }
    catch ( Exception ex )
    {
      log.severe( "ex=" + ex + " sql=" + sql );
      throw ex;
    }
    finally
    {
      DbUtils.closeConnection( null, stm, null );
    }
  }

  /**
   * Each field becomes name="value" followed by a space. Timestamps are written as milliseconds
   * from getTime without escaping, for example created="1000", and other values go through
   * escapeXml.
   */
  public String attributesString( FieldInfo[] fields )
  {
    StringBuffer data = new StringBuffer();
    for ( FieldInfo f : fields )
    {
      if ( f.value instanceof java.sql.Timestamp )
      {
        data.append( String.format( "%s=\"%d\" ", f.name, ((java.sql.Timestamp)f.value).getTime() ) );
      }
      else
      {
        data.append( String.format( "%s=\"%s\" ", f.name, escapeXml( f.value ) ) );
      }
    }
    return data.toString();
  }
  
  public String escapeXml( Object in_str )
  {
    return NetUtils.escapeXml( in_str, true );
}

  /**
   * Parses a if it is non-null, otherwise b, otherwise returns 0; a non-numeric string throws
   * NumberFormatException.
   */
  public int int_value_alt( String a, String b )
  {
    if ( a != null )
    {
      return new Integer( a ).intValue();
    }
    if ( b != null )
    {
      return new Integer( b ).intValue();
    }
    return 0;
  }
  
  public int int_value_alt( String a )
  {
    return int_value_alt( a, null );
  }
  
  /**
   * Boolean(String) is true only for "true" in any letter case, so any other non-null text gives
   * false.
   */
  public boolean boolean_value_alt( String a, String b )
  {
    if ( a != null )
    {
      return new Boolean( a ).booleanValue();
    }
    if ( b != null )
    {
      return new Boolean( b ).booleanValue();
    }
    return false;
  }
  
  /**
   * a is taken as seconds already, while b is read as milliseconds and divided by 1000, so b =
   * "1500000" gives 1500.
   */
  public int epoch_value_alt( String a, String b )
  {
    if ( a != null )
    {
      return new Integer( a ).intValue();
    }
    if ( b != null )
    {
      return (int)(new Long( b ).longValue() / 1000L);
    }
    return 0;
  }

  
  /**
   * Non-static inner class, so instances are created through a DaoBaseBean instance.
   */
  public class FieldInfo
  {
    String  name;
    Object  value;        
    boolean dirty;
    
    public FieldInfo( String nm )
    {
      name  = nm;
      value = null;
      dirty = false;
    }
    
    /**
     * A field becomes dirty only when the new value differs by equals. Once the value is null, any
     * call, null included, marks it dirty again.
     */
    public void set( Object o )
    {
      if ( value == null || ! value.equals( o ) )
      {
        value = o;
        dirty = true;
      }
    }
    
    public Object get()
    {
      return value;
    }
  }
  
  
}

/*end of class DaoBaseBean */

/*eof*/
