/*
 * Holds one customer row as two FieldInfo entries, customer_key and customer_desc, which the
 * accessors read and write by position. It hands SQL insert, update and delete to DaoBaseBean
 * together with the table name and that array. It can be built empty, from a ResultSet row or from
 * SAX attributes, and it can create its own HSQLDB table.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class CustomerBean extends DaoBaseBean
{

  private static Logger log = Logger.getLogger(CustomerBean.class.getName());

  ///////////////////////////////

  private FieldInfo fields[] =
  {
    new FieldInfo("customer_key"),
    new FieldInfo("customer_desc"),
  };

/////////////////////////////////////////////

  public CustomerBean()
  {
    setCustomerKey(null);
    setCustomerDesc("");
  }

  public CustomerBean(ResultSet rs)
          throws Exception
  {
    setCustomerKey(new Integer(rs.getInt("customer_key")));
    setPrimaryKey("customer_key", getCustomerKey());
    setCustomerDesc(rs.getString("customer_desc"));
    // Called only after loading from the database; the attribute constructor does not call it.
    resetDirty(fields);
  }

  public CustomerBean(Attributes attrs)
          throws Exception
  {
    setCustomerKey(int_value_alt(attrs.getValue("customer_key")));
    setPrimaryKey("customer_key", getCustomerKey());
    setCustomerDesc(attrs.getValue("customer_desc"));
  }

  ///////////////////////////////

  public String attributesString()
  {
    return super.attributesString(fields);
  }

  public void setCustomerKey(Integer val)
  {
    fields[0].set(val);
  }

  public Integer getCustomerKey()
  {
    return (Integer) fields[0].value;
  }

  public void setCustomerDesc(String val)
  {
    fields[1].set(val);
  }

  public String getCustomerDesc()
  {
    return (String) fields[1].value;
  }

  /////////////////////////////////////////

  static public void createTableHsqldb(Connection conn)
          throws Exception
  {
    String sql = "create table customer (  "
            + " customer_key integer primary key,   "
            + " customer_desc varchar(1024) "
            + ")";
    DbUtils.genericUpdate(conn, sql);

  }

  ///////////////////////////////////////////////////////////

  @Override
  public boolean insert(Connection conn)
          throws Exception
  {
    if (getCustomerKey() == null)
    {
      // A missing key becomes the table maximum plus one, but never below 11: an empty table or a
      // maximum under 10 gives 11, while a maximum of 25 gives 26.
      int customer_key = DbUtils.genericSelectFirstInt(conn, "select max(customer_key) from customer", -1);
      if (customer_key < 10)
        customer_key = 10;
      setCustomerKey(new Integer(customer_key + 1));
    }

    if (!super.insert(conn, "customer", fields))
      return false;

    // Repeated after each successful write so that the recorded primary key matches the key just
    // written, including one generated above.
    setPrimaryKey("customer_key", getCustomerKey());

    return true;
  }

  @Override
  public boolean update(Connection conn)
          throws Exception
  {

    if (!super.update(conn, "customer", fields))
      return false;

    setPrimaryKey("customer_key", getCustomerKey());

    return true;
  }

  @Override
  public boolean delete(Connection conn)
          throws Exception
  {
    return super.delete(conn, "customer", fields);
  }

  //////////////////////////////////////
}
