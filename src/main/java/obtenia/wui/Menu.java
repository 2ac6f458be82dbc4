/*
 * Builds the data map for the menu page. compose reads the request parameters, turns the area ids
 * into a comma list and saves the excluded-article list as a registry preference.
 * composeContextMenu then queries the available articles and groups them by area into dmap. The
 * grouping relies on the query ordering rows by area, so all rows of one area arrive together.
 * compose never throws: errors are stored in dmap under "result", so the page script can still
 * run.
 */
package obtenia.wui;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.DbUtils;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.util.CommaField;
import obtenia.util.Helper;

public final class Menu {

    private static Logger log = Logger.getLogger(Menu.class.getName());

    // @param dmap (OUTPUT) HashMap 
    public void compose(HashMap dmap, Map<String, String> pmap) throws Exception {
        // Reads area_csv, longdesc and evita_art_csv from pmap; everything produced, including
        // errors, goes into dmap.
        try {
            // area_csv: comma-delimited list of area-id
            String area_csv = null;
            // area_list
            CommaField area_cf = new CommaField(pmap.get("area_csv"));
            Integer[] area_list = area_cf.getIntegerList();
            log.info("area_list=" + area_list);
            // Rebuilds the list from the parsed integers, so parameter "3,5" gives "3,5". When no
            // ids are parsed, area_csv stays null and the query applies no area filter.
            for (int i = 0; area_list != null && i < area_list.length; i++) {
                if (area_csv == null) {
                    area_csv = "" + area_list[i];
                } else {
                    area_csv = area_csv + "," + area_list[i];
                }
            }
            // @param longdesc
            String lds = pmap.get("longdesc");
            // Only the exact value "1" turns long descriptions on; an absent or any other value
            // leaves them off.
            boolean longdesc = ("1".equals(lds));
            //
            // evita_art_csv
            String evita_art_csv = pmap.get("evita_art_csv");
            // evita_art_csv_list (!note! given as csv-list, joined to final sql statement)
            CommaField evita_art_cs = new CommaField(evita_art_csv);
            // The exclusion list is written to the registry before the query runs, so the
            // preference is saved even if composing the menu then fails.
            RegistryBean rb = Helper.singleton().obteniaCfg.getRegBeanXorNew("menu.print.evita_art_csv");
            rb.setRegValue(evita_art_cs.getCsv());
            RegistryFactory.writeRegistry(rb);
            composeContextMenu(dmap, area_csv, evita_art_cs.getCsv());
            // dopo avere salvato nella reg delle preferenze
            if (longdesc) {
                // Set only after the menu data is composed and the preference saved; an exception
                // earlier skips this step.
                dmap.put("longdesc", "1");
            }
        } catch (Exception ex) {
            // Covers failures from parsing, the registry write and the SQL rethrown by
            // composeContextMenu; the error text goes under "result" as ERROR followed by the
            // exception.
            log.log(Level.SEVERE, "failure", ex);
            dmap.put("result", "ERROR " + ex);
        }
    }

    /**
     * @param dmap (OUTPUT) receives areaMetaList and cnt
     * @param area_csv (INPUT)  comma-delimited list of area-id, or null for all areas
     * @param evita_art_csv (INPUT)  comma-delimited list of article keys to exclude
     * @throws Exception
     */
    private void composeContextMenu(HashMap dmap, String area_csv, String evita_art_csv) throws Exception {
        // All three JDBC handles start as null, so the finally block can close whatever was opened
        // before a failure.
        Connection con = null;
        Statement statement = null;
        ResultSet rs = null;
        String sql = null;
        try {
            // connection
            con = DbUtils.getConnection();
            statement = con.createStatement();

            // query
            sql = "select * from area, article where area_key=art_area and art_avail_qt<>0 and art_stus in (10,20) and art_type=10 and bitand(art_bitopt,1)>0";
            sql += " and BITAND(art_bitopt,64)=0 "; // esclusi da menu
            // area_csv is built by compose from parsed integers; null means every area.
            if (area_csv != null) {
                // area filter
                sql += " and area_key in (" + area_csv + ")";
            }
            // An empty list or a lone "0" means no exclusion. Otherwise the csv text is placed
            // inside a NOT IN clause exactly as given.
            if (evita_art_csv != null && !evita_art_csv.equals("") && !evita_art_csv.equals("0")) {
                // evita_art_csv filter
                sql += " and art_key not in (" + evita_art_csv + ")";
            }
            // Ordering by area first is what lets the loop below detect a new area when area_key
            // changes; the weights set display order within and across areas.
            sql += " order by area_weight, area_key, art_weight, art_key";
            log.fine("sql=" + sql);
            rs = statement.executeQuery(sql);

            //
            // output
            //
            ArrayList areaMetaList = new ArrayList();
            // The list goes into dmap before any row is read, so dmap holds an empty list when
            // nothing matches.
            dmap.put("areaMetaList", areaMetaList);

            ArrayList articleList = null;
            // -1 makes the first row open a new area group.
            int last_area_key = -1;
            int cnt = 0;
            while (rs.next()) {
                // get_record
                int area_key = rs.getInt("area_key");
                String area_desc = rs.getString("area_desc");
                rs.getInt("art_key");
                String short_desc = rs.getString("short_desc");
                String long_desc = rs.getString("long_desc");
                int art_sell_price1 = rs.getInt("art_sell_price1");

                // area_key cambiato
                if (last_area_key != area_key) {
                    // A new group starts on each change of area_key. For example, rows with area
                    // keys 2, 2, 5 give two area entries, the first with two articles and the
                    // second with one.
                    HashMap areaMeta = new HashMap();
                    areaMeta.put("areaDesc", area_desc);
                    articleList = new ArrayList();
                    areaMeta.put("articleList", articleList);
                    areaMetaList.add(areaMeta);
                    last_area_key = area_key;
                }

                // output_record
                HashMap article = new HashMap();
                {
                    article.put("short_Desc", short_desc);
                    article.put("longDesc", long_desc);
                    article.put("art_sell_price1", new Integer(art_sell_price1));
                    article.put("art_bitopt", rs.getInt("art_bitopt"));
                }
                articleList.add(article);
                cnt++;
            }
            // cnt is the total number of articles across all areas, not the number of areas.
            dmap.put("cnt", new Integer(cnt));
        } catch (Exception ex) {
            // The SQL text is logged with the exception, which is then rethrown so compose records
            // it in dmap.
            log.severe("ex=" + ex + " sql=" + sql);
            throw ex;
        } finally {
            DbUtils.closeConnection(rs, statement, con);
        }
    }
}
