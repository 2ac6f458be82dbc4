/*
 * Reads and writes the geografie rows as a list sorted by geo_pos and keeps those positions
 * numbered in steps of ten. All writes go through write_geografie_list on one connection. When any
 * row changed, it renumbers positions and then sends a message of type 7 through the shared Helper
 * sender.
 */
package obtenia.dao;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class GeografieFactory {
	private static Logger log=Logger.getLogger(GeografieFactory.class.getName());
    public static ArrayList<GeografieBean> get_geografie_list()
	throws Exception
    {
	ArrayList<GeografieBean> ret_array=new ArrayList<GeografieBean>();
	DbSelect di=new DbSelect("select * from geografie order by geo_pos");
	try {
	while (di.rs.next()) {
	    GeografieBean one=new GeografieBean(di.rs);
	    ret_array.add(one);
	}
	}
	finally {
	di.close();
	}
	return ret_array;
    }
    // con aggNullName ret[0]=="-"
    public static String[] get_geografie_values(boolean aggNullName)
	throws Exception
    {
	ArrayList<GeografieBean> list=get_geografie_list();
	int twopos=0;
	String[] values=null;
	// Example: rows whose zona1 is "Nord" and "Sud" give {"-","Nord","Sud"} with aggNullName true
	// and {"Nord","Sud"} with it false. An empty table gives {"-"} or an empty array.
	if (aggNullName) {
	    values=new String[list.size()+1];
	    values[twopos++]="-";
	}
	else values=new String[list.size()];
	for(GeografieBean one : list) {
	    values[twopos++]=one.getGeo_zona1();
	}
	return values;
    }
    public static void write_geografie_list(ArrayList<GeografieBean> listupd,
					    ArrayList<GeografieBean> listdel)
	throws Exception
    {
	boolean modif=false;
	Connection dbc=DbUtils.getConnection();
	try {
	    for(GeografieBean one : listupd) {
		// isNew decides, bean by bean, between insert and update. modif becomes true if any single
		// write reports success.
		if (one.isNew()) { if (one.insert(dbc)) modif=true; }
		else { if (one.update(dbc)) modif=true; }
	    }
	    for(GeografieBean one : listdel) {
		if (one.delete(dbc)) modif=true;
	    }
	    if (modif) {
		// Renumbering runs before the message is sent, so listeners that reload see the final
		// geo_pos values.
		geografie_repos_rows();
		fireListeners();
	    }
	}
	catch(Exception ex) {
	    log.severe("exc="+ex);
	    throw ex;
	}
	finally{
	    DbUtils.closeConnection(null,null,dbc);
	}
    }
    public static void writeGeografie(GeografieBean one)
    throws Exception {
    	ArrayList<GeografieBean> listupd=new ArrayList<GeografieBean>();
    	ArrayList<GeografieBean> listdel=new ArrayList<GeografieBean>();
    	listupd.add(one);
    	write_geografie_list(listupd,listdel);
    }
    private static void fireListeners()
	throws Exception
    {
	Helper.singleton().sender.sendMessage((byte) 7,"geografie table changed");
    }
    private static void geografie_repos_rows()
	throws Exception
    {
		ArrayList<GeografieBean> all_geografie_list=GeografieFactory.get_geografie_list();
		ArrayList<GeografieBean> update_list=new ArrayList<GeografieBean>();
		ArrayList<GeografieBean> delete_list=new ArrayList<GeografieBean>();
		// cerco errori di numerazione
		int n=0;
		for(GeografieBean one : all_geografie_list) {
	    	// Expected positions are 10, 20, 30 in list order. With stored values 10, 15 and 40,
	    	// the second and third rows are reset to 20 and 30.
	    	n+=10;
	    	if (one.getGeo_pos()!=n) {
	    		one.setGeo_pos(n);
	    		update_list.add(one);
	    	}
		}
		if (update_list.size()>0) {
	    	log.info("geografie_repos_rows size "+update_list.size());
	    	// This re-enters write_geografie_list, which calls this method again. The second pass
	    	// finds every position already in step and writes nothing, which ends the recursion.
	    	write_geografie_list(update_list,delete_list);
		}
    }
}
