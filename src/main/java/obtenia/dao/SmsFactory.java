/*
 * Reads and changes rows of the smswall table, and empties smsplayer in one bulk reset. Each
 * static method takes its own connection from DbUtils and passes it to DbUtils.closeConnection in
 * a finally block, so that call happens whether the work returns or throws. Reads build one
 * SmsBean per result row. Writes either delegate to a DaoBaseBean or run state-changing SQL built
 * from SmsBean state constants. After a change, fireListeners sends a message with code 10 through
 * Helper's sender, and every failure is logged as severe and rethrown unchanged.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class SmsFactory
{ 
	static private Logger log = Logger.getLogger(SmsFactory.class.getName() );
	
	private SmsFactory() {}
	
	/**
	 * Runs the caller's SQL text exactly as given and turns each row into an SmsBean; an empty
	 * result gives an empty list, never null. The list is complete before closeConnection is
	 * called on the result set.
	 */
	public static ArrayList<SmsBean> selectSms(String sql) throws Exception
	{
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		int n=0;
		try
		{
			ArrayList<SmsBean> ret = new ArrayList<>();
		    con = DbUtils.getConnection();
			st = con.createStatement();
			log.fine("sql="+sql);
			rs=st.executeQuery(sql);
			while(rs.next())
			{ SmsBean b = new SmsBean(rs);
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
	 * isNew picks insert or update, and listeners fire only when that call returns true, so a
	 * write reported as unsuccessful sends no message.
	 */
	public static void writeSms(DaoBaseBean b) throws Exception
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
	
	/**
	 * How the row goes away depends on the delete of the bean class passed in; the message is sent
	 * only when it returns true.
	 */
	public static void removeSms(DaoBaseBean b) throws Exception
	{
		Connection con = DbUtils.getConnection();
		try
		{
		  if(b.delete(con)) fireListeners();
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}
	}
	
	/**
	 * Moves only this player's STATE_TOGIVE messages back to STATE_NOTGAVE and leaves other states
	 * untouched; listeners fire even when no row changed.
	 */
	public static void resetPlayer(int playerKey) throws Exception
	{
		Connection con = null;
		try
		{
		    con = DbUtils.getConnection();
		    String sql = String.format("update smswall set sms_state=%d where sms_state=%d and to_player=%d", 
		    		SmsBean.STATE_NOTGAVE, SmsBean.STATE_TOGIVE, playerKey);
		    log.info("sql="+sql);
			int rows = DbUtils.genericUpdate(con, sql);
			log.info("rows="+rows);
		    fireListeners();
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}		
	}
	
	/**
	 * Two separate updates on one connection with no player filter: STATE_TOGIVE rows become
	 * STATE_NOTGAVE, then STATE_TOSEND rows become STATE_NOTSENT. If the second update throws, the
	 * first has already been issued.
	 */
	public static void azzAllPrivate() throws Exception
	{
		Connection con = null;
		try
		{
		    con = DbUtils.getConnection();
		    String sql = String.format("update smswall set sms_state=%d where sms_state=%d", 
		    		SmsBean.STATE_NOTGAVE, SmsBean.STATE_TOGIVE);
		    log.info("sql="+sql);
			int rows = DbUtils.genericUpdate(con, sql);
			log.info("rows="+rows);
		    sql = String.format("update smswall set sms_state=%d where sms_state=%d", 
		    		SmsBean.STATE_NOTSENT, SmsBean.STATE_TOSEND);
		    log.info("sql="+sql);
			rows = DbUtils.genericUpdate(con, sql);
			log.info("rows="+rows);

		    fireListeners();
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}				
	}
	
	/**
	 * Deletes every row of smswall and then of smsplayer, logging each count; the tables
	 * themselves remain.
	 */
	public static void resetAllSms() throws Exception
	{
		Connection con = null;
		Statement st = null;
		try
		{
		    con = DbUtils.getConnection();
			int rows = DbUtils.genericUpdate(con, "delete from smswall");
			log.info(""+rows+" smswall deleted");
			rows = DbUtils.genericUpdate(con, "delete from smsplayer");
			log.info(""+rows+" smsplayer deleted");
		    fireListeners();
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}		
	}
	
	/**
	 * Only rows still in STATE_TOBEVALIDATED move to STATE_TOSHOW, so a key that is already shown
	 * changes nothing; listeners fire only when at least one row changed.
	 */
	public static void showGreyList(String keys) throws Exception
	{
		Connection con = null;
		try
		{
			con = DbUtils.getConnection();
			String sql = String.format("update smswall set sms_state=%d where sms_state=%d and sms_key in (%s)", 
					SmsBean.STATE_TOSHOW, SmsBean.STATE_TOBEVALIDATED, keyList(keys));
			log.info("sql="+sql);
			int rows = DbUtils.genericUpdate(con, sql);
			log.info("rows="+rows);
			if(rows>0) fireListeners();
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}
	}
	
	/**
	 * Looks for the cell's row with the highest sms_key that has a positive to_player. It returns
	 * 0 when no value or an empty value comes back.
	 */
	public static int findPlayerByCell(String cell) throws Exception
	{
		Connection con = DbUtils.getConnection();
		try
		{
			String playerK = DbUtils.genericSelectFirstString(con, 
					"select to_player from smswall where to_player is not null and to_player>0 and to_cell=" + 
							DbUtils.quoteSql(cell) + " order by sms_key desc");
			if(playerK==null || playerK.equals("")) return 0;
			return Integer.parseInt(playerK); 
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}
	}

	/**
	 * Counterpart of findPlayerByCell: the to_cell of this player's row with the highest sms_key,
	 * skipping null and empty cells, returned as read.
	 */
	public static String findCellByPlayer(int playerKey) throws Exception
	{
		Connection con = DbUtils.getConnection();
		try
		{
			return DbUtils.genericSelectFirstString(con, 
					"select to_cell from smswall where to_cell is not null and to_cell<>'' and to_player=" + 
							playerKey + " order by sms_key desc");
		}catch(Exception ex)
		{ log.severe("ex="+ex);
		  throw ex;
		}finally
		{ DbUtils.closeConnection(null, null, con);
		}
	}
	
	/**
	 * Rebuilds the comma-separated keys by parsing each trimmed part as an int, so the IN list
	 * holds only numbers; " 3, 7,12" becomes "3,7,12". An empty or non-numeric part throws
	 * NumberFormatException.
	 */
	private static String keyList(String keys)
	{
		StringBuilder sb = new StringBuilder();
		for(String k : keys.split(","))
		{ if(sb.length()>0) sb.append(',');
		  sb.append(Integer.parseInt(k.trim()));
		}
		return sb.toString();
	}
	
	private static void fireListeners() throws Exception
	{
		log.fine("fireListeners");
		Helper.singleton().sender.sendMessage((byte) 10, "smswall table changed");
	}
}
