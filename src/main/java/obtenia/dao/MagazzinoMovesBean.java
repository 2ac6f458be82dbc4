/*
 * Maps one row of the magazzino_moves table, four integer columns, onto field slots held for the
 * DaoBaseBean parent, filled from a JDBC row or from XML attributes. Accessors use fixed slot
 * indexes. insert, update and delete pass the slot list and table name to the parent's generic
 * statements. Keys for new rows come from magazzino_moves_seq, which starts at 11.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class	MagazzinoMovesBean extends DaoBaseBean {
	private static Logger log=Logger.getLogger(MagazzinoMovesBean.class.getName());
	  /**
	   * Slot order matches the accessor indexes, mv_move_key at 0 through mv_qt at 3.
	   */
	  private FieldInfo[] fields = {
	    new FieldInfo("mv_move_key"),
	    new FieldInfo("mv_crea_epoch"),
	    new FieldInfo("mv_articolo_fk"),
	    new FieldInfo("mv_qt")
	  };
	  public MagazzinoMovesBean() {
	    setMv_move_key(null);
	  }
	  public MagazzinoMovesBean(ResultSet rs) throws Exception{
	    setMv_move_key(rs.getInt("mv_move_key"));
	    setPrimaryKey("mv_move_key",getMv_move_key());
	    setMv_crea_epoch(rs.getInt("mv_crea_epoch"));
	    // getInt returns 0 for a SQL NULL, so a null mv_articolo_fk or mv_qt loads as 0.
	    setMv_articolo_fk(rs.getInt("mv_articolo_fk"));
	    setMv_qt(rs.getInt("mv_qt"));
	    resetDirty(fields);
	  }
	  public MagazzinoMovesBean(Attributes atts) throws Exception{
	    setMv_move_key(int_value_alt(atts.getValue("mv_move_key")));
	    setPrimaryKey("mv_move_key",getMv_move_key());
	    // Each numeric attribute must be present and be a whole number, or new Integer throws
	    // NumberFormatException.
	    setMv_crea_epoch(new Integer(atts.getValue("mv_crea_epoch")));
	    setMv_articolo_fk(new Integer(atts.getValue("mv_articolo_fk")));
	    setMv_qt(new Integer(atts.getValue("mv_qt")));
	  }
	  public String attributesString() {
	    return attributesString(fields);
	  }
	  public void setMv_move_key(Integer x){
	    fields[0].set(x);
	  }
	  public Integer getMv_move_key(){
	    return ((Integer)fields[0].value);
	  }
	  public void setMv_crea_epoch(Integer x){
	    fields[1].set(x);
	  }
	  public Integer getMv_crea_epoch(){
	    return ((Integer)fields[1].value);
	  }
	  public void setMv_articolo_fk(Integer x){
	    fields[2].set(x);
	  }
	  public Integer getMv_articolo_fk(){
	    return ((Integer)fields[2].value);
	  }
	  public void setMv_qt(Integer x){
		    fields[3].set(x);
	  }
	  public Integer getMv_qt(){
	    return ((Integer)fields[3].value);
	  }
	  public static void createTableHsqldb(Connection dbc)
	    throws Exception {
	    final String sql=
	      "create table magazzino_moves ("
	      +"   mv_move_key integer not null,"
	      +"    mv_crea_epoch integer,"
	      +"    mv_articolo_fk integer,"
	      +"    mv_qt integer"
	      +" )";
	    DbUtils.genericUpdate(dbc,sql);
	    DbUtils.genericUpdate(dbc, "create sequence magazzino_moves_seq start with 11");
	  }
	  public boolean insert(Connection dbc)
	    throws Exception {
	    if (getMv_move_key() == null) { 
	    	// Only a bean without a key draws from the sequence. The 1 is the fallback passed to
	    	// genericSelectFirstInt.
	    	int next_pk = DbUtils.genericSelectFirstInt(dbc, "call next value for magazzino_moves_seq", 1);
	    	setMv_move_key(next_pk); 
	    }
	    if (insert(dbc,"magazzino_moves",fields)==false) return false;
	    setPrimaryKey("mv_move_key",getMv_move_key());
	    return true;
	  }
	  public boolean update(Connection dbc)
	    throws Exception {
	    if (update(dbc,"magazzino_moves",fields)==false) return false;
	    setPrimaryKey("mv_move_key",getMv_move_key());
	    return true;
	  }
	  public boolean delete(Connection dbc)
	    throws Exception {
	    return delete(dbc,"magazzino_moves",fields);
	  }
}
