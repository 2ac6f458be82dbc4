/*
 * Maps one row of the seat table, a key and a description, onto two FieldInfo slots and saves it
 * through the inherited insert, update and delete helpers. Beans come from the default
 * constructor, a JDBC row or XML attributes. insert assigns the next key above the table maximum
 * when none is set.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class SeatBean extends DaoBaseBean {
    private static Logger log = Logger.getLogger(SeatBean.class.getName());
    
    /**
     * Accessors use these positions, so index 0 must stay seat_key and index 1 seat_desc.
     */
    private FieldInfo [] fields = new FieldInfo [] {
        new FieldInfo("seat_key"),
        new FieldInfo("seat_desc"),
    };
    
    public SeatBean() {
        setSeatKey(null);
        // A new seat starts with an empty description rather than null.
        setSeatDesc("");
    }
    
    public SeatBean(ResultSet rs)
    throws Exception {
        // getInt maps a SQL NULL key to 0.
        setSeatKey(new Integer(rs.getInt("seat_key")));
        setPrimaryKey("seat_key", getSeatKey());
        setSeatDesc(rs.getString("seat_desc"));
        resetDirty(fields);
    }
    
    public SeatBean(Attributes attributes)
    throws Exception {
        // new Integer(String) throws NumberFormatException when seat_key is missing or not
        // numeric, so the constructor fails instead of leaving the key null.
        setSeatKey(new Integer(attributes.getValue("seat_key")));
        setPrimaryKey("seat_key", getSeatKey());
        setSeatDesc(attributes.getValue("seat_desc"));
    }
    
    public String attributesString() {
        return attributesString(fields);
    }
    
    public void setSeatKey(Integer seat_key) {
        fields[0].set(seat_key);
    }
    
    public Integer getSeatKey() {
        return (Integer) fields[0].value;
    }
    
    public void setSeatDesc(String seat_desc) {
        fields[1].set(seat_desc);
    }
    
    public String getSeatDesc() {
        return (String) fields[1].value;
    }
    
    public static void createTableHsqldb(Connection con)
    throws Exception {
        String sql = null;
        sql  = "create table seat (";
        sql += "   seat_key integer primary key,";
        sql += "    seat_desc varchar(1024)";
        sql += " )";
        DbUtils.genericUpdate(con, sql);
    }
    
    public boolean insert(Connection con)
    throws Exception {
        if (getSeatKey() == null) {
            // Same rule as the other beans: the maximum key, raised to at least 10, plus one. An
            // empty table gets 11.
            int cd = DbUtils.genericSelectFirstInt(con, "select max(seat_key) from seat", -1);
            if (cd < 10) cd = 10;
            setSeatKey(new Integer(cd + 1));
        }
        if (!insert(con, "seat", fields)) return false;
        setPrimaryKey("seat_key", getSeatKey());
        return true;
    }
    
    public boolean update(Connection con)
    throws Exception {
        if (!update(con, "seat", fields)) return false;
        setPrimaryKey("seat_key", getSeatKey());
        return true;
    }
    
    public boolean delete(Connection con)
    throws Exception {
        return delete(con, "seat", fields);
    }
}
