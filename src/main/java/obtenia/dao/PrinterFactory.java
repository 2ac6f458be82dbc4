/*
 * Runs static reads and writes against the printer table for PrinterBean. The two select methods
 * build a list from a query, one bean per row or one hostname string per row, and release their
 * resources in a finally block. The write methods choose insert or update through isNew, or call
 * delete, and call fireListeners only when that call returns true; fireListeners currently has an
 * empty body.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

/** crea oggetti PrinterBean */
public final class PrinterFactory {
	private static Logger log = Logger.getLogger(PrinterFactory.class.getName());
	
	/** solo metodi statici */
	private PrinterFactory() {
	}

	/** torna le stampanti dell'host indicato, tutte se null */
	public static ArrayList<PrinterBean> selectByHostname(String hostname) throws Exception {
		Connection conn=null;
		Statement st=null;
		ResultSet rs=null;
		String sql=null;
		int count=0;
		try {
			ArrayList<PrinterBean> list=new ArrayList<PrinterBean>();
			conn=DbUtils.getConnection();
			// A null hostname selects every printer; an empty string matches only rows whose
			// hostname equals the empty string.
			if (hostname==null) {
				sql="select * from printer order by prn_namedesc";
			}
			else {
				// The hostname is inserted into the SQL text through DbUtils.quoteSql.
				sql="select * from printer where prn_hostname=" + DbUtils.quoteSql(hostname) + " order by prn_namedesc";
			}
			st=conn.createStatement();
			log.fine("sql=" + sql);
			rs=st.executeQuery(sql);
			while(rs.next()) {
				list.add(new PrinterBean(rs));
			}
			return list;
		}
		catch(Exception ex) {
			// On any failure the connection is invalidated and the exception is rethrown, and the
			// finally block still runs closeConnection.
			DbUtils.invalidateConnection();
			log.severe("sql=" + sql + " ex=" + ex);
			throw ex;
		}
		finally {
			DbUtils.closeConnection(rs, st, conn);
		}
	}

	/** torna gli hostname distinti delle stampanti */
	public static ArrayList<String> selectDistinctHostname() throws Exception {
		DbSelect db=null;
		String sql=null;
		try {
			// A printer with a null hostname adds one null entry, because DISTINCT groups nulls
			// together.
			sql="select distinct prn_hostname from printer order by prn_hostname";
			db=new DbSelect(sql);
			ArrayList<String> list=new ArrayList<String>();
			while(db.rs.next()) {
				list.add(db.rs.getString("prn_hostname"));
			}
			// close is called here and again in the finally block, so DbSelect.close must tolerate
			// a second call.
			db.close();
			return list;
		}
		catch(Exception ex) {
			log.severe("sql=" + sql + " ex=" + ex);
			throw ex;
		}
		finally {
			if (db!=null) db.close();
		}
	}

	/** inserisce o aggiorna la stampante nel database */
	public static void writePrinter(DaoBaseBean pb) throws Exception {
		Connection conn=DbUtils.getConnection();
		try {
			// isNew alone decides between insert and update.
			if (pb.isNew()) {
				if (pb.insert(conn)) {
					fireListeners();
				}
			}
			else if (pb.update(conn)) {
				fireListeners();
			}
		}
		catch(Exception ex) {
			log.severe("ex=" + ex);
			throw ex;
		}
		finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}

	/** cancella la stampante dal database */
	public static void removePrinter(DaoBaseBean pb) throws Exception {
		Connection conn=DbUtils.getConnection();
		try {
			if (pb.delete(conn)) {
				fireListeners();
			}
		}
		catch(Exception ex) {
			log.severe("ex=" + ex);
			throw ex;
		}
		finally {
			DbUtils.closeConnection(null, null, conn);
		}
	}
	
	/** nessun listener registrato: non fa nulla */
	private static void fireListeners() throws Exception {
	}
}
