/*
 * Loads users from the user table into UserBean lists with plain JDBC statements. It also inserts,
 * updates or deletes a bean through its own DaoBaseBean methods. After each change that reports
 * success, a message of type 3 is sent through Helper's sender.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class UserFactory {
    private static Logger log = Logger.getLogger(UserFactory.class.getName());

    private UserFactory() { }

    public static ArrayList<UserBean> selectAll() throws Exception {
        return selectUser("select * from user order by login_id");
    }

    public static ArrayList<UserBean> selectLogin(String login_id) throws Exception {
        // login_id is passed through DbUtils.quoteSql before it is concatenated into the SQL.
        return selectUser("select * from user where login_id="+DbUtils.quoteSql(login_id));
    }

    /**
     * Runs any query whose rows fit the UserBean ResultSet constructor. The result set, statement
     * and connection are closed in finally, whether the query succeeds or fails. Exceptions are
     * logged with the SQL and rethrown.
     */
    public static ArrayList<UserBean> selectUser(String sql) throws Exception {

        Connection con=null;
        Statement st = null;
        ResultSet rs = null;
        int count = 0;

        try {
            ArrayList<UserBean> a = new ArrayList<UserBean>();
            con = DbUtils.getConnection();
            st = con.createStatement();
            log.fine("sql=" + sql);
            rs = st.executeQuery(sql);
            while (rs.next())
                a.add(new UserBean(rs));
            return a;
        } catch (Exception ex) {
            log.severe("sql=" + sql + " ex=" + ex);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, st, con);
        }
    }

    public static void writeUser(DaoBaseBean bean) throws Exception {

        java.sql.Connection con = DbUtils.getConnection();
        try {
            // isNew chooses between insert and update. Listeners fire only when that call returns
            // true, so a false result changes nothing visible to them.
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
            // The connection is closed even when the write throws.
            DbUtils.closeConnection(null, null, con);
        }
    }

    public static void removeUser(DaoBaseBean bean) throws Exception {

        java.sql.Connection con = DbUtils.getConnection();
        try {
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
        // Type 3 marks user table changes; WaiterFactory uses 4 for its own table.
        Helper.singleton().sender.sendMessage((byte) 3, "user table changed");
    }

}
