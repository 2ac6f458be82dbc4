/*
 * Static entry points for the registry table. selectAll loads every row as a RegistryBean in key
 * order. The write, remove and bulk rewrite methods each open their own connection, pass it to the
 * bean's insert, update or delete, and close it in finally. After a change, fireListeners sends a
 * byte 15 message through the shared Helper sender. Every failure is logged at severe level and
 * then rethrown to the caller.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class RegistryFactory {
    
    private static Logger log = Logger.getLogger(RegistryFactory.class.getName());
    
    protected RegistryFactory() {
    }
    
    public static ArrayList<RegistryBean> selectAll()
    throws Exception {
        String sql = null;
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        int i=0;
        
        try {
            sql = "select * from registry order by reg_key";
            ArrayList<RegistryBean> ll = new ArrayList<RegistryBean>();
            
            con = DbUtils.getConnection();
            stmt = con.createStatement();
            
            log.fine("sql="+sql);
            
            rs = stmt.executeQuery(sql);
            
            // Each row goes through the ResultSet constructor, which also records the key and
            // resets dirty state; an empty table gives an empty list, never null.
            while (rs.next()) {
                RegistryBean oo = new RegistryBean(rs);
                ll.add(oo);
            }
            
            return ll;
            
        } catch (Exception e) {
            log.severe("sql="+sql+" "+"ex="+e);
            throw e;
        } finally {
            // Runs on both the normal return and the rethrow, closing result set, statement and
            // connection together.
            DbUtils.closeConnection(rs, stmt, con);
        }
    }
    
    // --------------------------------------------------------------------
    // insert, update, delete
    // --------------------------------------------------------------------
    
    public static void writeRegistry(DaoBaseBean elem)
    throws Exception {
        Connection con = DbUtils.getConnection();
        try {
            // isNew decides between insert and update. Listeners are notified only when that call
            // returns true, so a false result is silent.
            if (elem.isNew()) {
                if (elem.insert(con)) {
                    fireListeners();
                }
            } else {
                if (elem.update(con)) {
                    fireListeners();
                }
            }
        } catch (Exception e) {
            log.severe("ex="+e);
            throw e;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }
    
    public static void removeRegistry(DaoBaseBean elem)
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
    
    public static void rewriteRegistryList(ArrayList<RegistryBean> lst, String whereCondition)
    throws Exception {
        String sql = null;
        Connection con = DbUtils.getConnection();
        try {
            // whereCondition is placed verbatim after "where", so it must be a complete SQL
            // condition. All matching rows are deleted before any bean from lst is inserted.
            sql = "delete from registry where "+whereCondition;
            DbUtils.genericUpdate(con, sql);
            Iterator<RegistryBean> it = lst.iterator();
            while (it.hasNext()){
                RegistryBean elem = it.next();
                // The boolean from insert is not checked here. Beans without a key each get max
                // plus one at the moment of their own insert.
                elem.insert(con);
            }
            // Sent once for the whole batch, even when lst is empty; an exception from the delete
            // or from any insert skips it and propagates.
            fireListeners();
        } catch (Exception e) {
            log.severe("sql="+sql+" "+"ex="+e);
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
        Helper.singleton().sender.sendMessage((byte) 15, "registry table changed");
    }
    
}
