/*
 * Reads and updates rows of the tombola table, using DbSelect for queries and DbUtils for updates
 * and inserts. The lookups return a single bean or null. selectTombola_ready picks a batch of rows
 * with status 10 that all share one tomb_estraz value. reserve_tomb_key claims a row by moving it
 * from status 10 to 20.
 */
package obtenia.dao;

import java.util.ArrayList;
import java.util.logging.Logger;

public final class TombolaFactory {

    private static Logger log = Logger.getLogger(TombolaFactory.class.getName());

    /**
     * Returns null when no row matches; if several rows match, the last one read is kept.
     */
    public static TombolaBean selectTombola_key(int tomb_key) throws Exception {
        DbSelect sel = new DbSelect("select * from tombola where tomb_key="+tomb_key);
        TombolaBean bean = null;
        while (sel.rs.next())
            bean = new TombolaBean(sel.rs);
        sel.close();
        return bean;
    }

    /**
     * The value is quoted through DbUtils.quoteSql before it goes into the SQL. As with the key
     * lookup, this returns null on no match and keeps the last row read.
     */
    public static TombolaBean selectTombola_scheda64(String tomb_scheda64) throws Exception {
        DbSelect sel = new DbSelect("select * from tombola where tomb_scheda64="+DbUtils.quoteSql(tomb_scheda64));
        TombolaBean bean = null;
        while (sel.rs.next())
            bean = new TombolaBean(sel.rs);
        sel.close();
        return bean;
    }

    /**
     * Rows arrive with the highest tomb_estraz first, and the list is cleared each time the value
     * changes, so the result is the first group that reaches size rows. If no group does, it is
     * the last group read. For example, with size 3 and values 7,7,5,5,5, the two 7s are dropped
     * and the three 5s are returned.
     */
    public static ArrayList<TombolaBean> selectTombola_ready(int size) throws Exception {
        ArrayList<TombolaBean> a = new ArrayList<TombolaBean>();
        DbSelect sel = new DbSelect("select * from tombola where tomb_stus=10 order by tomb_estraz desc");
        int last = -1;
        while (sel.rs.next()) {
            final int estraz = sel.rs.getInt("tomb_estraz");
            if (estraz !=last) {
                a.clear();
                last = estraz;
            }
            a.add(new TombolaBean(sel.rs));
            if (a.size()>=size)
                break;
        }
        sel.close();
        log.info("found tombole ready nr="+a.size());
        return a;
    }

    public static int countSchede() throws Exception {
        DbSelect sel = new DbSelect("select count(*) from tombola");
        // Stays 0 if the query yields no row.
        int cou = 0;
        while (sel.rs.next())
            cou = sel.rs.getInt(1);
        sel.close();
        return cou;
    }

    public static boolean reserve_tomb_key(Integer scheda) throws Exception {
        // The status-10 condition makes this a claim: once a row is at 20, another call for the
        // same key changes nothing and returns false.
        String sql = String.format("update tombola set tomb_stus=20,tomb_ptime=now() where tomb_key=%d and tomb_stus=10",
                scheda);
        final int chg = DbUtils.genericUpdate(DbUtils.getConnection(), sql);
        return (chg == 1);
    }

    public static void writeTombola(TombolaBean bean) throws Exception {
        bean.insert(DbUtils.getConnection());
    }

}
