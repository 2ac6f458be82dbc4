/*
 * Reads waiters as WaiterBean objects and writes or removes them through each bean's DaoBaseBean
 * methods. After a successful insert, update or delete, a message of type 4 is sent through
 * Helper's sender. Every method that opens a connection or query closes it in finally.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class WaiterFactory {
    private static Logger log = Logger.getLogger(WaiterFactory.class.getName());

    private WaiterFactory() { }

    /**
     * Returns waiters sorted by description. The result set, statement and connection are always
     * closed, and errors are logged and rethrown.
     */
    public static ArrayList selectAll() throws Exception {

        String sql = null;
        Connection con=null;
        Statement st = null;
        ResultSet rs = null;
        int count = 0;

        try {
            ArrayList<WaiterBean> a = new ArrayList<WaiterBean>();
            con = DbUtils.getConnection();
            // sql is set inside the try, so if getConnection throws, the log shows sql=null.
            sql = "select * from waiter order by waiter_desc";
            st = con.createStatement();
            log.fine("sql=" + sql);
            rs = st.executeQuery(sql);
            while (rs.next())
                a.add(new WaiterBean(rs));
            return a;
        } catch (Exception ex) {
            log.severe("sql=" + sql + " ex=" + ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, st, con);
        }
    }

    /**
     * Returns null when no waiter has this key. The query is closed in finally even if building
     * the bean throws.
     */
    public static WaiterBean getWaiter(int waiterKey) throws Exception {
        DbSelect sel = new DbSelect("select * from waiter where waiter_key="+waiterKey);
        WaiterBean bean = null;
        try {
            if (sel.rs.next())
                bean = new WaiterBean(sel.rs);
        } finally {
            sel.close();
        }
        return bean;
    }

    public static void writeWaiter(DaoBaseBean bean) throws Exception {

        java.sql.Connection con = DbUtils.getConnection();
        try {
            // isNew chooses insert or update; listeners fire only when that call returns true.
            if (bean.isNew()) {
                if (bean.insert(con)) {
                    fireListeners();
                }
            } else {
                if (bean.update(con)) {
                    fireListeners();
                }
            }
        } catch (Exception ex) {
            log.severe("ex=" + ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }

    public static void removeWaiter(DaoBaseBean bean) throws Exception {

        java.sql.Connection con = DbUtils.getConnection();
        try {
            // Listeners are told only when delete reports success.
            if (bean.delete(con)) {
                fireListeners();
            }
        } catch (Exception ex) {
            log.severe("ex=" + ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(null, null, con);
        }
    }

    private static void fireListeners() throws Exception {
        // Type 4 marks waiter table changes, distinct from the type 3 used for users.
        Helper.singleton().sender.sendMessage((byte) 4, "waiter table changed");
    }

}
