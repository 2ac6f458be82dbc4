/*
 * Maps one row of the geografie table onto eight field slots kept for the DaoBaseBean parent,
 * filled either from a JDBC row or from XML attributes. Each getter and setter reads or writes one
 * fixed slot. insert, update and delete pass the whole slot list and the table name to the
 * parent's generic statements. insert and update stamp geo_mepoch with the current time before
 * writing, and insert picks a key itself when none is set.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class GeografieBean extends DaoBaseBean {
	private static Logger log=Logger.getLogger(GeografieBean.class.getName());
    public static final String[] GEOGRAFIE_LANG_LIST={"it","de","en","fr","sp"};
    /**
     * The slot order is fixed: each accessor below uses its field by index, geo_key at 0 through
     * geo_mepoch at 7. Adding or moving an entry means renumbering those accessors.
     */
    private FieldInfo[] fields = {
        new FieldInfo("geo_key"),
        new FieldInfo("geo_zona1"),
        new FieldInfo("geo_zona2"),
        new FieldInfo("geo_zona3"),
        new FieldInfo("geo_zona4"), 
        new FieldInfo("geo_lang"), 
        new FieldInfo("geo_pos"),
        new FieldInfo("geo_mepoch")
    };
    public GeografieBean() {
        setGeo_key(null);
    }
    public GeografieBean(ResultSet rs) throws Exception{
        // getInt returns 0 for a SQL NULL, so a row with a null geo_key, geo_pos or geo_mepoch
        // yields 0 here, not null.
        setGeo_key(rs.getInt("geo_key"));
        setPrimaryKey("geo_key",getGeo_key());
        setGeo_zona1(rs.getString("geo_zona1"));
        setGeo_zona2(rs.getString("geo_zona2"));
        setGeo_zona3(rs.getString("geo_zona3"));
        setGeo_zona4(rs.getString("geo_zona4"));
        setGeo_lang(rs.getString("geo_lang"));
        setGeo_pos(rs.getInt("geo_pos"));
        setGeo_mepoch(rs.getInt("geo_mepoch"));
        // Called last, after every slot has been filled from the row and the primary key recorded.
        resetDirty(fields);
    }
    public GeografieBean(Attributes atts) throws Exception{
        setGeo_key(int_value_alt(atts.getValue("geo_key")));
        setPrimaryKey("geo_key",getGeo_key());
        setGeo_zona1(atts.getValue("geo_zona1"));
        setGeo_zona2(atts.getValue("geo_zona2"));
        setGeo_zona3(atts.getValue("geo_zona3"));
        setGeo_zona4(atts.getValue("geo_zona4"));
        setGeo_lang(atts.getValue("geo_lang"));
        // new Integer throws NumberFormatException when the attribute is absent or is not a whole
        // number, so geo_pos and geo_mepoch must be present in the XML.
        setGeo_pos(new Integer(atts.getValue("geo_pos")));
        setGeo_mepoch(new Integer(atts.getValue("geo_mepoch")));
    }
    public String attributesString() {
        return attributesString(fields);
    }
    public void setGeo_key(Integer x){
        fields[0].set(x);
    }
    public Integer getGeo_key(){
        return ((Integer)fields[0].value);
    }
    public void setGeo_zona1(String x){
        fields[1].set(x);
    }
    public String getGeo_zona1(){
        return ((String)fields[1].value);
    }
    public void setGeo_zona2(String x){
        fields[2].set(x);
    }
    public String getGeo_zona2(){
        return ((String)fields[2].value);
    }
    public void setGeo_zona3(String x){
        fields[3].set(x);
    }
    public String getGeo_zona3(){
        return ((String)fields[3].value);
    }
    public void setGeo_zona4(String x){
        fields[4].set(x);
    }
    public String getGeo_zona4(){
        return ((String)fields[4].value);
    }
    public void setGeo_lang(String x){
        fields[5].set(x);
    }
    public String getGeo_lang(){
        return ((String)fields[5].value);
    }
    public void setGeo_pos(Integer x){
        fields[6].set(x);
    }
    public Integer getGeo_pos(){
        return ((Integer)fields[6].value);
    }
    public void setGeo_mepoch(Integer x){
        fields[7].set(x);
    }
    public Integer getGeo_mepoch(){
        return ((Integer)fields[7].value);
    }
    public static void createTableHsqldb(Connection dbc)
        throws Exception {
        final String sql=
            "create table geografie ("
            +"    geo_key \t\tinteger primary key,"
            +"    geo_zona1 \t\tvarchar(100),"
            +"    geo_zona2 \t\tvarchar(100),"
            +"    geo_zona3 \t\tvarchar(100),"
            +"    geo_zona4 \t\tvarchar(100),"
            +"    geo_lang \t\tvarchar(100),"
            +"    geo_pos \t\tsmallint,"
            +"    geo_mepoch \t\tinteger"
            +" )";
        DbUtils.genericUpdate(dbc,sql);
    }
    public boolean insert(Connection dbc)
        throws Exception {
        // A new key is one above the current maximum and never below 11. An empty table (the -1
        // fallback) or a maximum of 7 gives 11, and a maximum of 42 gives 43.
        if (getGeo_key() == null) {
            //metodo da usare con le tabelle senza autoincremento
            int max_pk=DbUtils.genericSelectFirstInt(dbc,
                "select max(geo_key) from geografie",-1);
            if (max_pk<10) max_pk=10;
            setGeo_key(new Integer(max_pk+1));
        }
        // Seconds since the Unix epoch, narrowed to int to fit the integer geo_mepoch column.
        long easy_epoch=System.currentTimeMillis()/1000L;
        setGeo_mepoch((int)easy_epoch);
        if (insert(dbc,"geografie",fields)==false) return false;
        // The primary key is recorded only after the row was written, so a failed insert does not
        // change it.
        setPrimaryKey("geo_key",getGeo_key());
        return true;
    }
    public boolean update(Connection dbc)
        throws Exception {
        long easy_epoch=System.currentTimeMillis()/1000L;
        setGeo_mepoch((int)easy_epoch);
        if (update(dbc,"geografie",fields)==false) return false;
        setPrimaryKey("geo_key",getGeo_key());
        return true;
    }
    public boolean delete(Connection dbc)
        throws Exception {
        return delete(dbc,"geografie",fields);
    }
}
