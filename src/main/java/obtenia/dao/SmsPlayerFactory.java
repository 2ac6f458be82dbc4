/*
 * Loads and saves SmsPlayerBean rows with one connection per call, and after a successful save
 * sends a message with code 11 through Helper's sender.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class SmsPlayerFactory
{ 
	static private Logger log = Logger.getLogger(SmsPlayerFactory.class.getName() );
	
	private SmsPlayerFactory() {}

	
	public static SmsPlayerBean selectSmsPlayerByKey(Integer playerKey) throws Exception
	{
		// The key is appended as text, so a null key yields "player_key=null", which matches no
		// row and makes this return null.
		ArrayList<SmsPlayerBean> ret = selectSmsPlayer("select * from smsplayer where player_key="+playerKey);
		if(ret.size()<=0) return null;
		return ret.get(0);
	}
	
	/**
	 * Builds one SmsPlayerBean per row in a raw list, which is empty when nothing matches; errors
	 * are logged with the SQL and rethrown.
	 */
	public static ArrayList selectSmsPlayer(String sql) throws Exception
	{
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		int n=0;
		try
		{
			ArrayList ret = new ArrayList();
		    con = DbUtils.getConnection();
			st = con.createStatement();
			log.fine("sql="+sql);
			rs=st.executeQuery(sql);
			while(rs.next())
			{ SmsPlayerBean b = new SmsPlayerBean(rs);
			  ret.add(b);
			}
			return ret; 
		}catch(Exception ex)
		{ log.severe("sql="+sql+" ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(rs, st, con);
		}
	}
	
	/**
	 * isNew picks insert or update, and listeners fire only when that call returns true.
	 */
	public static void writeSmsPlayer(DaoBaseBean b) throws Exception
	{
		Connection con = DbUtils.getConnection();
		try
		{ if(b.isNew())
		  { if(b.insert(con)) fireListeners();
		  }else
		  { if(b.update(con)) fireListeners();
		  }
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}
	}
	
	
	private static void fireListeners() throws Exception
	{
		Helper.singleton().sender.sendMessage((byte) 11, "smsplayer table changed");
	}
}
