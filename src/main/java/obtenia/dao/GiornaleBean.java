/*
 * Maps one row of the giornale_cassa table onto six field slots held for the DaoBaseBean parent,
 * filled from a JDBC row or from XML attributes. Accessors read and write fixed slot indexes.
 * insert, update and delete pass the slot list and table name to the parent's generic statements.
 * New rows get their key from the giornale_cassa_seq sequence, which is created alongside the
 * table.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class GiornaleBean extends DaoBaseBean {
	private static Logger log=Logger.getLogger(GiornaleBean.class.getName());
    /**
     * Slot order matches the accessor indexes below, gc_giornale_key at 0 through gc_prel_price at
     * 5.
     */
    private FieldInfo[] fields = {
        new FieldInfo("gc_giornale_key"),
        new FieldInfo("gc_crea_epoch"),
        new FieldInfo("gc_cassa"),
        new FieldInfo("gc_causale"),
        new FieldInfo("gc_versa_price"),
        new FieldInfo("gc_prel_price")
    };
    public GiornaleBean() {
        setGc_giornale_key(null);
    }
    public GiornaleBean(ResultSet rs) throws Exception{
        // getInt yields 0 for a SQL NULL, so null key, epoch or amount columns load as 0 rather
        // than null.
        setGc_giornale_key(rs.getInt("gc_giornale_key"));
        setPrimaryKey("gc_giornale_key",getGc_giornale_key());
        setGc_crea_epoch(rs.getInt("gc_crea_epoch"));
        setGc_cassa(rs.getString("gc_cassa"));
        setGc_causale(rs.getString("gc_causale"));
        setGc_versa_price(rs.getInt("gc_versa_price"));
        setGc_prel_price(rs.getInt("gc_prel_price"));
        resetDirty(fields);
    }
    public GiornaleBean(Attributes atts) throws Exception {
        setGc_giornale_key(int_value_alt(atts.getValue("gc_giornale_key")));
        setPrimaryKey("gc_giornale_key",getGc_giornale_key());
        // new Integer fails with NumberFormatException if gc_crea_epoch, gc_versa_price or
        // gc_prel_price is missing or is not a whole number.
        setGc_crea_epoch(new Integer(atts.getValue("gc_crea_epoch")));
        setGc_cassa(atts.getValue("gc_cassa"));
        setGc_causale(atts.getValue("gc_causale"));
        setGc_versa_price(new Integer(atts.getValue("gc_versa_price")));
        setGc_prel_price(new Integer(atts.getValue("gc_prel_price")));
    }
    public String attributesString() {
        return attributesString(fields);
    }
    public void setGc_giornale_key(Integer x){
        fields[0].set(x);
    }
    public Integer getGc_giornale_key(){
        return ((Integer)fields[0].value);
    }
    public void setGc_crea_epoch(Integer x){
        fields[1].set(x);
    }
    public Integer getGc_crea_epoch(){
        return ((Integer)fields[1].value);
    }
    public void setGc_cassa(String x){
        fields[2].set(x);
    }
    public String getGc_cassa(){
        return ((String)fields[2].value);
    }
    public void setGc_causale(String x){
        fields[3].set(x);
    }
    public String getGc_causale(){
        return ((String)fields[3].value);
    }
    public void setGc_versa_price(Integer x){
        fields[4].set(x);
    }
    public Integer getGc_versa_price(){
        return ((Integer)fields[4].value);
    }
    public void setGc_prel_price(Integer x){
        fields[5].set(x);
    }
    public Integer getGc_prel_price(){
        return ((Integer)fields[5].value);
    }
    public static void createTableHsqldb(Connection dbc)
        throws Exception {
        final String sql=
            "create cached table giornale_cassa ("
        	+"   gc_giornale_key integer not null,"
            +"    gc_crea_epoch integer,"
            +"    gc_cassa varchar(1024),"
            +"    gc_causale varchar(1024),"
            +"    gc_versa_price integer,"
            +"    gc_prel_price integer"
            +" )";
        DbUtils.genericUpdate(dbc,sql);
        // The sequence must exist before the first insert without a key, because insert asks it
        // for the next value. Its first value is 10.
        DbUtils.genericUpdate(dbc,"create sequence giornale_cassa_seq start with 10");
    }
    public boolean insert(Connection dbc)
        throws Exception {
        if (getGc_giornale_key() == null) { 
        	// The 1 is the fallback value handed to genericSelectFirstInt. A key that is already
        	// set, for example one read from XML, is kept, and the sequence is not advanced.
        	int next_pk = DbUtils.genericSelectFirstInt(dbc, "call next value for giornale_cassa_seq", 1);
        	setGc_giornale_key(next_pk); 
        }
        if (insert(dbc,"giornale_cassa",fields)==false) return false;
        setPrimaryKey("gc_giornale_key",getGc_giornale_key());
        return true;
    }
    public boolean update(Connection dbc)
        throws Exception {
        // Unlike GeografieBean, no timestamp is refreshed here; gc_crea_epoch keeps whatever the
        // caller set.
        if (update(dbc,"giornale_cassa",fields)==false) return false;
        setPrimaryKey("gc_giornale_key",getGc_giornale_key());
        return true;
    }
    public boolean delete(Connection dbc)
        throws Exception {
        return delete(dbc,"giornale_cassa",fields);
    }
}
