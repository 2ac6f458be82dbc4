/*
 * Static access to the seat table. It loads all seats sorted by description, writes or removes one
 * seat, or clears the whole table. Each method opens its own connection and closes it in finally.
 * A successful change sends a byte 5 message through the shared Helper sender. Errors are logged
 * at severe level and rethrown.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class SeatFactory {
    
    private static Logger log = Logger.getLogger(SeatFactory.class.getName());
    
    /**
     * The private constructor blocks instantiation from outside; every member is static.
     */
    private SeatFactory() {
    }
    
    public static ArrayList<SeatBean> selectAll()
    throws Exception {
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        int i=0;
        
        try {
            ArrayList<SeatBean> ll = new ArrayList<SeatBean>();
            
            con = DbUtils.getConnection();
            
            // Sorted by description, not by key, so the list order changes when a seat is renamed.
            sql = "select * from seat order by seat_desc";
            
            stmt = con.createStatement();
            
            log.fine("sql="+sql);
            
            rs = stmt.executeQuery(sql);
            
            while (rs.next()) {
                // An empty table returns an empty list; a failure in any row's constructor aborts
                // the whole load and is rethrown.
                SeatBean oo = new SeatBean(rs);
                ll.add(oo);
            }
            
            return ll;
            
        } catch (Exception e) {
            log.severe("sql="+sql+" "+"ex="+e);
            throw e;
        } finally {
            DbUtils.closeConnection(rs, stmt, con);
        }
    }
    
    // --------------------------------------------------------------------
    // insert, update, delete
    // --------------------------------------------------------------------
    
    public static void writeSeat(DaoBaseBean elem)
    throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            // Whether the bean is new picks insert or update; the message is sent only when that
            // call returns true.
            if (elem.isNew()) {
                if (elem.insert(con)) fireListeners();
            } else {
                if (elem.update(con)) fireListeners();
            }
        } catch (Exception e) {
            log.severe("ex="+e);
            throw e;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }
    
    public static void removeSeat(DaoBaseBean elem)
    throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            if (elem.delete(con)) fireListeners();
        } catch (Exception e) {
            log.severe("ex="+e);
            throw e;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }
    
    public static void resetAllSeat()
    throws Exception {
        Connection con = null;
        Statement stmt = null;
        try {
            con = DbUtils.getConnection();
            // Removes every seat row without a condition. The count is logged, and listeners are
            // notified even when 0 rows were deleted.
            int ret = DbUtils.genericUpdate(con, "delete from seat");
            log.info(""+ret+" seat deleted");
            fireListeners();
        } catch (Exception e) {
            log.severe("ex="+e);
            throw e;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }
    
    // --------------------------------------------------------------------
    // SYNCH
    // --------------------------------------------------------------------
    
    private static void fireListeners()
    throws Exception {
        Helper.singleton().sender.sendMessage((byte) 5, "seat table changed");
    }
    
}
