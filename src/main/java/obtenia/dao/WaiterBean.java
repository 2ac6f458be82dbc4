/*
 * Holds one row of the waiter table, a key and a description, in a FieldInfo array handed to the
 * inherited DaoBaseBean helpers. A bean comes from a ResultSet, from SAX Attributes, or with
 * defaults of a null key and an empty description. insert fills a missing key the same way as
 * UserBean does.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class WaiterBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(WaiterBean.class.getName());

    /**
     * The accessors use indexes 0 and 1 here, and the names must match the waiter columns.
     */
    private FieldInfo fields[] = {
        new FieldInfo("waiter_key"),
        new FieldInfo("waiter_desc"),
    };

    public WaiterBean() {
        setWaiterKey(null);
        setWaiterDesc("");
    }

    public WaiterBean(ResultSet rs) throws Exception {
        // resetDirty is called after both setters have run.
        setWaiterKey(new Integer(rs.getInt("waiter_key")));
        setPrimaryKey("waiter_key", getWaiterKey());
        setWaiterDesc(rs.getString("waiter_desc"));
        resetDirty(fields);
    }

    public WaiterBean(Attributes attr) throws Exception {
        // No resetDirty call here, unlike the ResultSet constructor.
        setWaiterKey(int_value_alt(attr.getValue("waiter_key")));
        setPrimaryKey("waiter_key", getWaiterKey());
        setWaiterDesc(attr.getValue("waiter_desc"));
    }

    public String attributesString() {
        return attributesString(fields);
    }

    public void setWaiterKey(Integer value) {
        fields[0].set(value);
    }
    public Integer getWaiterKey() {
        return (Integer)fields[0].value;
    }
    public void setWaiterDesc(String value) {
        fields[1].set(value);
    }
    public String getWaiterDesc() {
        return (String)fields[1].value;
    }

    /**
     * Creates the waiter table with columns in the fields order.
     */
    public static void createTableHsqldb(Connection con) throws Exception {

        final String pp = ""+
        "create table waiter (" +
        "   waiter_key integer primary key," +
        "    waiter_desc varchar(1024)" +
        " )";

        DbUtils.genericUpdate(con, pp);
    }

    public boolean insert(Connection con) throws Exception {
        // fill-in the primary key
        if (getWaiterKey() == null) {
            // -1 is the default when the table yields nothing. Any maximum below 10 is raised to
            // 10, so keys start at 11; a maximum of 15 gives 16.
            int key = DbUtils.genericSelectFirstInt(con, "select max(waiter_key) from waiter",-1);
            if (key < 10)
                key = 10;
            setWaiterKey(new Integer(key+1));
        }
        if (!insert(con,"waiter",fields))
            return false;
        // The primary key is recorded only once the row has been written.
        setPrimaryKey("waiter_key", getWaiterKey());
        return true;
    }

    public boolean update(Connection con) throws Exception {
        if (!update(con,"waiter",fields))
            return false;
        setPrimaryKey("waiter_key", getWaiterKey());
        return true;
    }

    public boolean delete(Connection con) throws Exception {
        return delete(con,"waiter",fields);
    }
}
