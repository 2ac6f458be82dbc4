/*
 * Supplies style lists that combine six fixed in-memory styles, keyed 0 to -5 to match the PSTYLE
 * constants, with rows read from pstyles. set_pstyle_list writes a caller's list back to the
 * table: it inserts or updates the stored entries, deletes rows missing from the list, and calls
 * fireListeners when any step reports a change. The cached variants call get_pstyle_list again on
 * every call.
 */
package obtenia.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public final class PStyleFactory
{
    private static Logger log = Logger.getLogger(PStyleFactory.class.getName());
    public static final int PSTYLE_OFF = 0;
    public static final int PSTYLE_NORMAL = -1;
    public static final int PSTYLE_SIZE2X = -2;
    public static final int PSTYLE_SIZE2W = -3;
    public static final int PSTYLE_RIENTRATO = -4;
    public static final int PSTYLE_ARREVERSE = -5;
    // get_flags: bit 1 = built-in styles, bit 2 = styles stored in the database
    public static ArrayList<PStyleBean> get_pstyle_list(int get_flags) throws Exception
    {
        ArrayList<PStyleBean> list = new ArrayList<PStyleBean>();
        // With get_flags 3, the six built-ins come first, then the database rows sorted by name.
        if ((get_flags & 1)>0)
        {
            list.add(new PStyleBean(0,"off","display: none;"));
            list.add(new PStyleBean(-1,"semplice",""));
            list.add(new PStyleBean(-2,"doppio",
                    "font-size: "+(100+10)+"%; text-align: center;"));
            list.add(new PStyleBean(-3,"allargato",
                    "font-size: "+(100+5)+"%; font-weight: bold;"));
            list.add(new PStyleBean(-4,"rientrato",
                    "text-align: right;"));
            list.add(new PStyleBean(-5,"bianconero",
                    "color: white; text-align: center; background-color: black; "+
                    "margin: 0 16px;"));
        }
        if ((get_flags & 2)>0)
        {
            DbSelect select = new DbSelect("select * from pstyles order by ps_name");
            try
            {
                while (select.rs.next())
                {
                    list.add(new PStyleBean(select.rs));
                }
            }
            finally
            {
                // Runs even if a row constructor throws, so the select is always closed.
                select.close();
            }
        }
        return list;
    }
    public static void set_pstyle_list(ArrayList<PStyleBean> list) throws Exception
    {
        Connection con = DbUtils.getConnection();
        try
        {
            // The stored rows are read before any change, so the deletion pass compares against
            // the table as it was.
            ArrayList<PStyleBean> dblist = get_pstyle_list(2);
            ArrayList<Integer> listkeys = new ArrayList<Integer>();
            boolean modified = false;
            for (PStyleBean e: list)
            {
                // Keyless entries skip listkeys; they are new, so they cannot match any row in
                // dblist.
                if (e.getPS_pstyle_key()!=null)
                {
                    // built-in styles are never stored
                    if (e.getPS_pstyle_key().intValue()<=0)
                        continue;
                    listkeys.add(e.getPS_pstyle_key());
                }
                // isNew decides between insert and update; an insert assigns a sequence key to a
                // keyless bean.
                if (e.isNew())
                {
                    if (e.insert(con))
                        modified = true;
                }
                else
                {
                    if (e.update(con))
                        modified = true;
                }
            }
            for (PStyleBean e: dblist)
            {
                // indexOf compares Integer values with equals. With rows 11 and 12 stored and only
                // 12 in the list, row 11 is deleted.
                if (listkeys.indexOf(e.getPS_pstyle_key())==-1)
                {
                    if (e.delete(con))
                        modified = true;
                }
            }
            if (modified)
                fireListeners();
		}
        catch (Exception exc)
        {
            log.severe("exc="+exc);
            throw exc;
		}
        finally
        {
            // Closes the connection on both success and failure.
            DbUtils.closeConnection(null,null,con);
		}
	}
    public static ArrayList<PStyleBean> get_pstyle_cached_list(int get_flags) 
    throws Exception
    {
        return get_pstyle_list(get_flags);
	}
    public static PStyleBean get_pstyle_cached(int pk)
    throws Exception
    {
        // 1|2 is 3, which requests both the built-in and the stored styles.
        ArrayList<PStyleBean> list = get_pstyle_cached_list(1|2);
        for (PStyleBean pse: list)
        {
            // Returns the first match; built-ins are checked before the database rows.
            if (pse.getPS_pstyle_key().intValue()==pk)
                return pse;
		}
        return null;
	}
    private static void fireListeners()
    throws Exception
    {
    }
}
