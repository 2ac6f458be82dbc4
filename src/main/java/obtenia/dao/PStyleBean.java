/*
 * Holds one row of the pstyles table as four FieldInfo entries: key, name, CSS text and the
 * ps_mepoch value. A bean is filled from a JDBC ResultSet, from SAX XML attributes or from
 * explicit values, and the typed getters and setters read and write those entries by index.
 * insert, update and delete hand the table name and the whole fields array to DaoBaseBean.
 * createTableHsqldb builds the table and the sequence that insert draws new keys from.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class PStyleBean extends DaoBaseBean
{
    private static Logger log = Logger.getLogger(PStyleBean.class.getName());
    /**
     * The array order fixes the indexes the accessors use: 0 key, 1 name, 2 css, 3 mepoch.
     */
    private FieldInfo[] fields = new FieldInfo[] {
        new FieldInfo("ps_pstyle_key"),
        new FieldInfo("ps_name"),
        new FieldInfo("ps_css_def"),
        new FieldInfo("ps_mepoch")
    };
    public PStyleBean()
    {
        // A null key makes insert draw a fresh key from pstyles_seq.
        setPS_pstyle_key(null);
	}
    public PStyleBean(ResultSet rs) throws Exception
    {
        setPS_pstyle_key(Integer.valueOf(rs.getInt("ps_pstyle_key")));
        super.setPrimaryKey("ps_pstyle_key",getPS_pstyle_key());
        setPS_name(rs.getString("ps_name"));
        setPS_css_def(rs.getString("ps_css_def"));
        setPS_mepoch(rs.getInt("ps_mepoch"));
        // Called after all four setters, so values loaded from the database start with their dirty
        // state reset.
        resetDirty(fields);
	}
    public PStyleBean(Attributes atts) throws Exception
    {
        setPS_pstyle_key(int_value_alt(atts.getValue("ps_pstyle_key")));
        super.setPrimaryKey("ps_pstyle_key",getPS_pstyle_key());
        setPS_name(atts.getValue("ps_name"));
        setPS_css_def(atts.getValue("ps_css_def"));
        // If the ps_mepoch attribute is absent, Integer.valueOf receives null and throws
        // NumberFormatException.
        setPS_mepoch(Integer.valueOf(atts.getValue("ps_mepoch")));
    }
    /**
     * Used for the built-in styles, which are never stored; ps_mepoch is left unset here.
     */
    protected PStyleBean(int ps_pstyle_key,String ps_name,String ps_css_def) throws Exception
    {
        setPS_pstyle_key(Integer.valueOf(ps_pstyle_key));
        super.setPrimaryKey("ps_pstyle_key",getPS_pstyle_key());
        setPS_name(ps_name);
        setPS_css_def(ps_css_def);
	}
    public String attributesString()
    {
        return attributesString(fields);
    }
    public void setPS_pstyle_key(Integer ps_pstyle_key) { fields[0].set(ps_pstyle_key); }
    public Integer getPS_pstyle_key() { return (Integer)fields[0].value; }
    public void setPS_name(String ps_name) { fields[1].set(ps_name); }
    public String getPS_name() { return (String)fields[1].value; }
    public void setPS_css_def(String ps_css_def) { fields[2].set(ps_css_def); }
    public String getPS_css_def() { return (String)fields[2].value; }
    public void setPS_mepoch(Integer ps_mepoch) { fields[3].set(ps_mepoch); }
    public Integer getPS_mepoch() { return (Integer)fields[3].value; }
    public static void createTableHsqldb(Connection con) throws Exception
    {
        DbUtils.genericUpdate(con,
              "create table pstyles (" +
              "   ps_pstyle_key integer not null," +
              "   ps_name varchar(1024)," +
              "   ps_css_def varchar(1024)," +
              "   ps_mepoch integer " +
              ")");
        // Starting at 11 keeps generated keys positive, apart from the built-in keys 0 to -5.
        DbUtils.genericUpdate(con,"create sequence pstyles_seq start with 11");
    }
    public boolean insert(Connection con) throws Exception
    {
        // With a null key, the next sequence value is taken first, for example 11 on a fresh
        // table.
        if (getPS_pstyle_key()==null)
            setPS_pstyle_key(Integer.valueOf(DbUtils.genericSelectFirstInt(con,"call next value for pstyles_seq",1)));
        if (!super.insert(con,"pstyles",fields))
            return false;
        // The key, possibly just assigned, is recorded as primary key only after the base insert
        // reports success.
        super.setPrimaryKey("ps_pstyle_key",getPS_pstyle_key());
        return true;
    }
    public boolean update(Connection con) throws Exception
    {
        if (!super.update(con,"pstyles",fields))
            return false;
        super.setPrimaryKey("ps_pstyle_key",getPS_pstyle_key());
        return true;
    }
    public boolean delete(Connection con) throws Exception
    {
        return super.delete(con,"pstyles",fields);
    }
}
