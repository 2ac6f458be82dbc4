/*
 * Maps one row of the registry table, a numbered property and value pair, onto three FieldInfo
 * slots and saves it through the inherited insert, update and delete helpers. A bean can be built
 * empty, from a JDBC row or from XML attributes. The row form records reg_key as the primary key
 * and resets the dirty state. insert gives the bean a key first if it has none.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class RegistryBean extends DaoBaseBean {
    private static Logger log = Logger.getLogger(RegistryBean.class.getName());
    
    /**
     * Getters and setters reach these slots by position, so this order fixes index 0 as reg_key, 1
     * as reg_prop and 2 as reg_value; reordering the array silently swaps columns.
     */
    private FieldInfo [] fields = new FieldInfo [] {
        new FieldInfo("reg_key"),
        new FieldInfo("reg_prop"),
        new FieldInfo("reg_value"),
    };
    
    public RegistryBean() {
        setRegKey(null);
        setRegProp(null);
        setRegValue(null);
    }
    
    public RegistryBean(ResultSet rs)
    throws Exception {
        // getInt returns 0 for a SQL NULL, so a row with no key loads as key 0 rather than null.
        setRegKey(new Integer(rs.getInt("reg_key")));
        setPrimaryKey("reg_key", getRegKey());
        setRegProp(rs.getString("reg_prop"));
        setRegValue(rs.getString("reg_value"));
        // Called after every setter so that it covers all three values just loaded from the row.
        resetDirty(fields);
    }
    
    public RegistryBean(Attributes attributes)
    throws Exception {
        setRegKey(int_value_alt(attributes.getValue("reg_key")));
        setPrimaryKey("reg_key", getRegKey());
        setRegProp(attributes.getValue("reg_prop"));
        setRegValue(attributes.getValue("reg_value"));
    }
    
    public String attributesString() {
        return attributesString(fields);
    }
    
    public void setRegKey(Integer reg_key) {
        fields[0].set(reg_key);
    }
    
    public Integer getRegKey() {
        return (Integer) fields[0].value;
    }
    
    public void setRegProp(String reg_prop) {
        fields[1].set(reg_prop);
    }
    
    public String getRegProp() {
        return (String) fields[1].value;
    }
    
    public void setRegValue(String reg_value) {
        fields[2].set(reg_value);
    }
    
    public String getRegValue() {
        return (String) fields[2].value;
    }
    
    public static void createTableHsqldb(Connection con)
    throws Exception {
        String sql = null;
        sql  = "create table registry (";
        sql += "   reg_key integer primary key,";
        sql += "    reg_prop varchar(1024),";
        sql += "    reg_value varchar(4096)";
        sql += " )";
        DbUtils.genericUpdate(con, sql);
    }
    
    public boolean insert(Connection con)
    throws Exception {
        if (getRegKey() == null) {
            // The new key is the highest existing key, raised to at least 10, plus one. An empty
            // table falls back to -1, is lifted to 10 and gets 11; a table whose maximum is 25
            // gets 26. Keys 0 to 10 are therefore never generated here.
            int cd = DbUtils.genericSelectFirstInt(con, "select max(reg_key) from registry", -1);
            if (cd < 10) cd = 10;
            setRegKey(cd + 1);
        }
        if (!insert(con, "registry", fields)) return false;
        // The primary key is recorded only after the insert reports success, so a failed insert
        // returns false without recording it.
        setPrimaryKey("reg_key", getRegKey());
        return true;
    }
    
    public boolean update(Connection con)
    throws Exception {
        if (!update(con, "registry", fields)) return false;
        setPrimaryKey("reg_key", getRegKey());
        return true;
    }
    
    public boolean delete(Connection con)
    throws Exception {
        return delete(con, "registry", fields);
    }
}
