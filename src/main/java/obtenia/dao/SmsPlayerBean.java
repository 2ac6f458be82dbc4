/*
 * Holds one smsplayer row as eight FieldInfo entries, with typed getters and setters bound to
 * fixed array indexes. It writes itself back through the DaoBaseBean insert, update and delete
 * helpers, using a connection the caller supplies. A bean built from a ResultSet records its
 * primary key and resets its dirty flags. A new bean starts with a null key, and insert replaces
 * that key with a generated one.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

public final class SmsPlayerBean extends DaoBaseBean
{
	static private Logger log = Logger.getLogger(SmsPlayerBean.class.getName() );

	/**
	 * Every accessor below reads a hard-coded index, so an entry moved here must be matched by its
	 * getter and setter.
	 */
	private FieldInfo fields[] = new FieldInfo[]
    {
		new FieldInfo("player_key"),       //0
		new FieldInfo("player_password"),      //1
		new FieldInfo("player_ctag"),         //2
		new FieldInfo("player_sex"),         //3
		new FieldInfo("astro_sign"),       //4
		new FieldInfo("eyes_suggest"),         //5
		new FieldInfo("hairs_suggest"),         //6
		new FieldInfo("special_suggest"),         //7
	};
	public SmsPlayerBean()
	{ setPlayerKey(null);
	}
	
	public SmsPlayerBean(ResultSet rs) throws Exception
	{ setPlayerKey(new Integer(rs.getInt("player_key")));
	  setPrimaryKey("player_key", getPlayerKey());
	  setPlayerPassword(rs.getString("player_password"));
	  setPlayerCtag(rs.getString("player_ctag"));
	  setPlayerSex(rs.getString("player_sex"));
	  setAstroSign(rs.getString("astro_sign"));
	  setEyesSuggest(rs.getString("eyes_suggest"));
	  setHairsSuggest(rs.getString("hairs_suggest"));
	  setSpecialSuggest(rs.getString("special_suggest"));
	  // Runs after every setter, so it covers all eight loaded fields.
	  resetDirty(fields);
	}

	public void setPlayerKey(Integer v) { fields[0].set(v); }
	public Integer getPlayerKey() { return (Integer)fields[0].value; }
	
	public void setPlayerPassword(String v) { fields[1].set(v); }
	public String getPlayerPassword() { return (String)fields[1].value; }

	public void setPlayerCtag(String v) { fields[2].set(v); }
	public String getPlayerCtag() { return (String)fields[2].value; }

	public void setPlayerSex(String v) { fields[3].set(v); }
	public String getPlayerSex() { return (String)fields[3].value; }

	public void setAstroSign(String v) { fields[4].set(v); }
	public String getAstroSign() { return (String)fields[4].value; }
	
	public void setEyesSuggest(String v) { fields[5].set(v); }
	public String getEyesSuggest() { return (String)fields[5].value; }
	
	public void setHairsSuggest(String v) { fields[6].set(v); }
	public String getHairsSuggest() { return (String)fields[6].value; }
	
	public void setSpecialSuggest(String v) { fields[7].set(v); }
	public String getSpecialSuggest() { return (String)fields[7].value; }
	
    static public void createTableHsqldb(Connection con) throws Exception
    {
    	// Creates an HSQLDB cached table whose columns match the fields array one to one, with
    	// player_key as primary key.
    	DbUtils.genericUpdate(con,
    			"create cached table smsplayer ("+
    	   		"   player_key integer primary key,"+
    	   		"    player_password varchar(1024),"+
    	   		"    player_ctag varchar(1024),"+
    	   		"    player_sex varchar(1024),"+
    	   		"    astro_sign varchar(1024),"+
    	   		"    eyes_suggest varchar(1024),"+
    	   		"    hairs_suggest varchar(1024),"+
    	   		"    special_suggest varchar(1024) "+
    			")");
    }

	//INSERT
	public boolean insert(Connection con) throws Exception
	{ if(getPlayerKey()==null)
	  { int newMax = DbUtils.genericSelectFirstInt(con, "select max(player_key) from smsplayer", -1);
	    // A generated key is the maximum plus one, with a floor. An empty table gives the default
	    // -1, which is raised to 10 and then becomes 11; a maximum of 42 gives 43. A generated key
	    // is therefore at least 11.
	    if(newMax<10) newMax=10;
	    newMax++;
	    setPlayerKey(new Integer(newMax));
	  }
	  if(!insert(con, "smsplayer", fields)) return false;
	  // Reached only when the row was written, so an insert that returns false leaves the recorded
	  // primary key as it was.
	  setPrimaryKey("player_key", getPlayerKey());
	  return true; 
	}
	
	//UPDATE
	public boolean update(Connection con) throws Exception
	{ if(!update(con, "smsplayer", fields)) return false;
	  setPrimaryKey("player_key", getPlayerKey());
	  return true; 
	}
	
	//DELETE
	public boolean delete(Connection con) throws Exception
	{ return delete(con, "smsplayer", fields);
	}
}
