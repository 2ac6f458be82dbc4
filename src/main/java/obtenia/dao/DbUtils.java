/*
 * Manages one shared JDBC connection to an HSQLDB server, built from the configured host, port and
 * password, and offers helpers that run single SQL statements on a caller's connection. The
 * helpers close statements and result sets but never the connection. At startup checkDbAndCreate
 * obtains the connection and probes the registry table; if the probe fails, it creates every table
 * and seeds default rows in one transaction. closeConnection only restores autocommit, so the
 * shared connection stays open until forceCloseConnection or shutdown clears it, and the next
 * getConnection then opens a new one. Small string helpers split delimited lists and quote SQL
 * literals.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import obtenia.util.Helper;
import obtenia.util.ObteniaCfg;
import obtenia.util.ObteniaException;

public final class DbUtils  {
	private static Logger log = Logger.getLogger(DbUtils.class.getName());

	public static final Integer ZERO=new Integer(0);
	public static final Integer ONE=new Integer(1);
    
	private static final String HSQLDB_DRIVER="org.hsqldb.jdbcDriver";
    /**
     * Not final because getConnection overwrites it with the configured host and port before
     * connecting, and checkDbAndCreate's retry reuses whatever value it last held.
     */
    public static String HSQLDB_URL="jdbc:hsqldb:hsql://127.0.0.1/obtenia-db";
    public static final String HSQLDB_USER="sa";
    // single shared connection
	private static Connection the_connection=null;
    /**
     * Returns the cached connection when there is one. Otherwise it loads the driver, rebuilds
     * HSQLDB_URL from the config, connects as user sa with the configured password and caches the
     * result. A failure is logged and rethrown as a plain Exception whose message names the
     * configured port; nothing is cached, so the next call tries again.
     */
    public static Connection getConnection() throws Exception {
		if (the_connection!=null) return the_connection;
        Connection conn=null;
        ObteniaCfg cfg=Helper.singleton().obteniaCfg;
        try {
            Class.forName(HSQLDB_DRIVER);
    		HSQLDB_URL="jdbc:hsqldb:hsql://"+cfg.db_server+":"+cfg.db_port+"/obtenia-db";
    		log.info("Database\n\tConnecting to "+HSQLDB_URL+"\n\t"+cfg.data_dir+"\n");
            conn = DriverManager.getConnection(HSQLDB_URL, HSQLDB_USER, cfg.db_password);
        }
        catch (Exception ex1) {
        	log.severe("exc="+ex1);
        	throw new Exception("Controlla il firewall sul server alla porta "+cfg.db_port+" \n exc="+ex1);
        }
		the_connection=conn;
        return conn;
    }
    /**
     * Only drops the cached reference without closing it, so the next getConnection opens a new
     * connection while the old one remains open.
     */
    public static void invalidateConnection() throws Exception {
    	log.info("---------- invalidateConnection DB ----------");
       	the_connection=null;
    }
    
    /**
     * Null arguments are skipped, and each step has its own try. A failing close is logged, the
     * remaining steps still run, and nothing is thrown to the caller.
     */
    public static void closeConnection(ResultSet rs, Statement stm, Connection conn) {
    	try { if (rs!=null) rs.close(); } catch (Exception ex) { log.severe("rs.close exc="+ex); }
    	try { if (stm!=null) stm.close(); } catch (Exception ex) { log.severe("stm.close exc="+ex); }
    	// the connection is kept open, only autocommit is restored
    	try { if (conn!=null) conn.setAutoCommit(true); } catch (Exception ex) { log.severe("conn.setAutoCommit exc="+ex); }
    }
    /**
     * Closes the given connection and then always clears the cached one, even when conn is null or
     * is a different connection.
     */
    public static void forceCloseConnection(Connection conn) {
    	try { if (conn!=null) conn.close(); } catch (Exception ex) { log.severe("conn.close exc="+ex); }
		the_connection=null;
    }

    /**
     * Example: nvl(null,"-") gives "-" and nvl(5,"-") gives "5".
     */
    public static String nvl(Object s ,String nullVal) { return (s!=null)?s.toString():nullVal; }
    /**
     * True for null and for any object whose toString is empty; a string of spaces counts as
     * content and gives false.
     */
    public static boolean isnvl(Object s) { return (s==null || "".equals(s.toString()))?true:false; }

    /**
     * Splits on the regular expression re and parses each piece; a non-numeric piece throws
     * NumberFormatException. For example, splitInt("1;2;3",";") gives {1,2,3}. String.split drops
     * trailing empty pieces, so "1;2;" gives {1,2}, while "1;;2" throws on its empty middle piece.
     */
    public static int[] splitInt(String list, String re) throws Exception { // list = 1;2;3
    	if (list==null || list.equals("")) return new int[0]; // 0 elements
		String[] ext=list.split(re); 
		int[] ret=new int[ext.length];
		for (int i=0;i<ext.length;++i) {
			ret[i]=Integer.parseInt(ext[i]);
		}
		return ret;
    }

    /**
     * Follows the same null and empty rule as splitInt. Because re is a regular expression,
     * delimiters such as "|" or "." must be escaped.
     */
    public static String[] splitString(String list, String re) throws Exception { // list = a;b;c
    	if (list==null || list.equals("")) return new String[0]; // 0 elements
		return list.split(re); 
    }

   // ----- utility functions for pages --------------------------------------------
    
	public static String quoteSql(String txt) {
		// Builds a single-quoted SQL literal by doubling each single quote, so it's becomes
		// 'it''s'. Null becomes the unquoted keyword null, so it embeds as SQL NULL.
		if (txt==null) return "null";
		String escaped=txt.replaceAll("'","''");
		return "'"+escaped+"'";
	}

	/**
	 * Runs one update or DDL statement on the caller's connection and returns the affected row
	 * count. The statement is closed in finally while the connection stays open, and errors are
	 * logged with the SQL and rethrown unchanged.
	 */
	public static int genericUpdate(Connection conn, String sql) throws Exception {
		Statement stm=null; int rows=0;
		try {
			stm=conn.createStatement();
			log.fine("sql="+sql);
			rows=stm.executeUpdate(sql);
			log.fine("rows="+rows);
			return rows;
		}
		catch (Exception ex) {
			log.severe("exc="+ex+" sql="+sql);
			throw ex;
		}				
		finally { closeConnection(null,stm,null); } // do not close conn
	}

	// def_notfound=-1 throws when no row is found
	public static int genericSelectFirstInt(Connection conn, String sql, int def_notfound) throws Exception {
		// Reads column 1 of the first row and ignores any further rows. The value -1 cannot serve
		// as a returned default because it selects the throwing path, and a SQL NULL in the column
		// comes back as 0 through getInt.
		Statement stm=null; ResultSet rs=null;
		try {
			stm=conn.createStatement();
			log.fine("sql="+sql);
			rs=stm.executeQuery(sql);
			if (!rs.next()) {
				if (def_notfound==-1) throw new Exception("Db row not found");
				else return def_notfound;
			}
			return rs.getInt(1);
		}
		catch (Exception ex) {
			log.severe("exc="+ex+" sql="+sql);
			throw ex;
		}
		finally { closeConnection(rs,stm,null); } // do not close conn ...
	}
	 

    /**
     * Follows the same flow as genericSelectFirstInt but reads a string. A SQL NULL in the first
     * row also yields null, so a null result does not tell a missing row from a NULL value.
     */
    public static String genericSelectFirstString(Connection conn, String sql) throws Exception { // null if no row
		Statement stm=null; ResultSet rs=null;
		try {
			stm=conn.createStatement();
			log.fine("sql="+sql);
			rs=stm.executeQuery(sql);
			if (!rs.next()) return null;
			return rs.getString(1);
		}
		catch (Exception ex) {
			log.severe("exc="+ex+" sql="+sql);
			throw ex;
		}
		finally { closeConnection(rs,stm,null); } // do not close conn ...
	}
	 

    
    // ------------------------------- HSQLDB -------------------------------------------------------------    

    public static boolean checkDbAndCreate() throws Exception { // true if created
		// If getConnection fails, it retries once as sa with an empty password on the URL last
		// built by getConnection. That connection is stored as the shared one, so the following
		// getConnection returns it instead of reconnecting.
		Connection conn=null; String sql=null;
		try {
			boolean ret=false;
			try {
				conn=getConnection();
			}
			catch (Exception ex1) {
				log.warning("Retry DB connection"+"\n\texc="+ex1);
				the_connection=DriverManager.getConnection(HSQLDB_URL, HSQLDB_USER, "");
				conn=getConnection();
			}
			try {
				sql="select count(*) from registry";
				log.fine("sql="+sql);
				// Any failure of this count query is taken as a missing schema and triggers
				// create_db_from_zero, and ret then reports true to the caller.
				int n1=genericSelectFirstInt(conn, sql,-1);
				log.info("found: "+n1+" rows");
			}
			catch (Exception ex) { // table not found
				log.warning("Creating DB...");
				create_db_from_zero(conn);
				ret=true;
			}
			// ----- processes updates since a certain db version ----- 
			update_db_version_ifn(conn);
			// ------------------------------------------------------
			return ret;
		}
		catch (Exception ex) {
			// Any failure, including one from creation, is logged. When a config exists, it is
			// rethrown as ObteniaException code 120 with a multi-line troubleshooting text naming
			// the server, port and data directory and embedding the original exception; without a
			// config, the original exception is rethrown.
			log.severe("DB Connection failure: exc="+ex+" sql="+sql);
			// pass the error 120 to UI ...
			ObteniaCfg cfg=Helper.singleton().obteniaCfg;
			if (cfg==null) throw ex;
			String port_jetty=""+8073;
			
			throw new ObteniaException(120,"Errore di avvio database:\n" +
			"- controlla il firewall del server "+cfg.db_server+" porta "+cfg.db_port+"\n" +
			"- prova a collegarti a http://"+cfg.db_server+":"+port_jetty+"\n"+
			"- controlla il database nella directory "+cfg.data_dir+"\\DB (prova a rimuovere i file .lck e .tmp)\n"+
			"- ripristina il database vecchio usando le cartelle di SNAPSHOT db-xx (es. db-20220823-102030)\n"+
			"- vai nella cartella C:\\Program Files\\ObteNia-2.1 e lancia obtenia-win.bat\n"+
			"\n\n(Dettaglio errore "+ex+")");		
		}
		finally { closeConnection(null,null,conn); }
    }
    
    
    /**
     * Runs in one transaction: autocommit is switched off first, and the sa password is set to the
     * configured one. Each bean then creates its table, and registry rows, users, areas, articles,
     * a customer, seats, waiters and geographic zones are inserted before the commit.
     */
    private static void create_db_from_zero(Connection conn) throws Exception { // rolls back on failure
		String sql=null; int rows=0;
		try {
			log.info("******* creating db **************");
			conn.setAutoCommit(false);
			sql="set password "+DbUtils.quoteSql(Helper.singleton().obteniaCfg.db_password)+"";
			genericUpdate(conn,sql);
			RegistryBean.createTableHsqldb(conn);
			PrinterBean.createTableHsqldb(conn);  
			PStyleBean.createTableHsqldb(conn); 
			LogoBean.createTableHsqldb(conn);
			UserBean.createTableHsqldb(conn);
			AreaBean.createTableHsqldb(conn);
			ArticleBean.createTableHsqldb(conn);
			TicketBean.createTableHsqldb(conn);
			TicketItemBean.createTableHsqldb(conn);
			SeatBean.createTableHsqldb(conn);
			WaiterBean.createTableHsqldb(conn);
			CustomerBean.createTableHsqldb(conn);
			GeografieBean.createTableHsqldb(conn);
			SmsBean.createTableHsqldb(conn);
			SmsPlayerBean.createTableHsqldb(conn);
			ScodaFactory.createTableHsqldb(conn);
			GiornaleBean.createTableHsqldb(conn);
			MagazzinoMovesBean.createTableHsqldb(conn);
			TombolaBean.createTableHsqldb(conn);
			
			log.info("******* populate db **************");
			// The seeds include db.update.ver set to 1, the key that update_db_version_ifn reads
			// back.
			String[][] regs={
				{"party.name", "www.ObteNia.it"},
				{"sms.cupido.words.black","bastard\n"},
				{"sms.cupido.words.grey", "maiale\n"},
				{"db.update.ver","1"}
			};
			for (int i=0;i<regs.length;++i) {
				RegistryBean rb=new RegistryBean();
				rb.setRegProp(regs[i][0]);
				rb.setRegValue(regs[i][1]);
				rb.insert(conn); // primary key is NOT autogenerated
			}

			// Each row is {user key, login id, profile id}, with keys given explicitly.
			Object[][] users={
				{ new Integer(11),"admin",new Integer(0) },
				{ new Integer(12),"cassa",new Integer(2) },
				{ new Integer(13),"self",new Integer(6) },
			};
			Object usersk=null;
			for (int i=0;i<users.length;++i) {
				UserBean user=new UserBean();
				user.setUserKey((Integer)users[i][0]);
				user.setLoginId((String)users[i][1]);
				user.setProfileId((Integer)users[i][2]);
				user.insert(conn);
			}
			// area
			Object[][] area={
				{new Integer(11),"CUCINA" },
				{new Integer(12),"BAR" },
				{new Integer(13),"DOLCI" },
				{new Integer(14),"SERVIZIO" },
			};
			// The keys of the four areas are captured by position so the articles below can
			// reference them; reordering the area rows changes which area each article lands in.
			Object a=null; Integer array=null,abar=null,addolci=null,aservizio=null;
			for (int i=0;i<area.length;++i) {
				AreaBean ar=new AreaBean();
				ar.setAreaKey((Integer)area[i][0]);  // primary key is NOT autogenerated
				ar.setAreaDesc((String)area[i][1]);
				ar.insert(conn);
				if (i==0) array=ar.getAreaKey();
				if (i==1) abar=ar.getAreaKey();
				if (i==2) addolci=ar.getAreaKey();
				if (i==3) aservizio=ar.getAreaKey();
			}
			// Each row is {art key, area key, short desc, long desc, ctag, acc key, price1}, and
			// the null key is passed to setArt_key as is.
			Object[][] articles={
				{null,array,"Patatine","prodotto surgelato","FRITTI","",new Integer(200)},
				{null,array,"Panino hamburger",null,"PANINI","",new Integer(350)},
				{null,abar,"Birra",null,"BIRRE","b",new Integer(300)},
				{null,abar,"Mezzo acqua",null,"BIBITE","a",new Integer(100)},
				{null,addolci,"Torta",null,"DOLCI","",new Integer(300)},
			};
			a=null;
			for (int i=0;i<articles.length;++i) {
				ArticleBean art=new ArticleBean();
				art.setArt_key((Integer)articles[i][0]);
				art.setArtArea((Integer)articles[i][1]);
				art.setShort_Desc((String)articles[i][2]);
				art.setLong_Desc((String)articles[i][3]);
				art.setArtCtag((String)articles[i][4]);
				art.setAccKey((String)articles[i][5]);
				art.setArt_sell_price1((Integer)articles[i][6]);
				art.insert(conn);
			}
			
			// The following articles set an article type of 20, 30, 35 or 40 instead of a ctag,
			// and take their area from the keys captured above.
			ArticleBean nm=new ArticleBean();
			nm.setArtType(30);
			nm.setArtArea(array);
			nm.setShort_Desc("Maionese");
			nm.setArt_sell_price1(20);
			nm.insert(conn);
			
			ArticleBean no=new ArticleBean();
			no.setArtType(35);
			no.setArtArea(array);
			no.setShort_Desc("Omaggio");
			no.setArt_sell_price1(0);
			no.insert(conn);
			
			ArticleBean nk=new ArticleBean();
			nk.setArtType(30);
			nk.setArtArea(array);
			nk.setShort_Desc("Ketchup");
			nk.setArt_sell_price1(20);
			nk.insert(conn);
			
			ArticleBean osta=new ArticleBean();
			osta.setArtType(20);
			osta.setArtArea(aservizio);
			osta.setShort_Desc("Omaggio staff");
			osta.setArt_sell_price1(0);
			osta.insert(conn);
			
			ArticleBean ospe=new ArticleBean();
			ospe.setArtType(20);
			ospe.setArtArea(aservizio);
			ospe.setShort_Desc("Omaggio spettacoli");
			ospe.setArt_sell_price1(0);
			ospe.insert(conn);
			
			ArticleBean npt=new ArticleBean();
			npt.setArtType(20);
			npt.setArtArea(aservizio);
			npt.setShort_Desc("Prezzo turistico");
			npt.setArt_sell_price1(1200);
			npt.insert(conn);
			
			ArticleBean npv=new ArticleBean();
			npv.setArtType(40);
			npv.setArtArea(aservizio);
			npv.setShort_Desc("Sconto VIP");
			npv.setArt_sell_price1(2000);
			npv.insert(conn);
			
			if (true) {
				Object[][] customers={
					{"staff"},
				};
				a=null;
				for (int i=0;i<customers.length;++i) {
					CustomerBean c=new CustomerBean();
					c.setCustomerDesc((String)customers[i][0]);
					c.insert(conn);
				}
			}
			SeatBean nu=null;
			
			if (true) {
				Object[][] seats={
					{"Al banco"},
					{"Asporto"},
					{"T01"},
					{"T02"},
				};
				a=null;
				for (int i=0;i<seats.length;++i) {
					nu=new SeatBean();
					nu.setSeatDesc((String)seats[i][0]);
					nu.insert(conn);
				}
			}
			WaiterBean wu=null;
			
			if (true) {
				Object[][] waiters={
					{"Ecam1"},
					{"Ecam2"},
				};
				a=null;
				for (int i=0;i<waiters.length;++i) {
					wu=new WaiterBean();
					wu.setWaiterDesc((String)waiters[i][0]);
					wu.insert(conn);
				}
			}
			
			// sono 3 livelli geografici
			if (true) {
				// Each row is {geo_pos, zona1, zona2, zona3}, and the first value autoboxes to the
				// Integer that the loop casts to.
				Object[][] zones={
						{10,"Locale","","Italia"},
						{20,"Provincia","","Italia"},
						{30,"Fuori provincia","","Italia"},
						{40,"Straniero","",""},
				};
				a=null;
				for (int i=0;i<zones.length;++i) {
					GeografieBean g=new GeografieBean();
					g.setGeo_pos(((Integer)zones[i][0]));
					g.setGeo_zona1((String)zones[i][1]);
					g.setGeo_zona2((String)zones[i][2]);
					g.setGeo_zona3((String)zones[i][3]);
					g.insert(conn); 
				}
			}
			
			// The commit comes before the logos, so seeded data is kept even if a logo insert
			// fails. With autocommit still off, the logos stay pending until checkDbAndCreate's
			// closeConnection turns autocommit back on, which under JDBC commits the open
			// transaction.
			conn.commit();
			{ // default logos from the classpath
				String[] pngs={"obtenia-bw.png","prn-left.png","prn-right.png","prn-waiter.png"};
				for (int i=0;i<pngs.length;++i) {
					LogoBean logoBean=new LogoBean();
					logoBean.setLogo_Name(pngs[i]);
					// Each image is read from img/ on the classpath through the bean's class
					// loader, and a failed insert is logged at fine level and skipped.
					logoBean.setLogo_ByInputStream(logoBean.getClass().getClassLoader().getResourceAsStream("img/"+pngs[i]));
					try {
						logoBean.insert(conn);
					}
					catch (Exception e) {
						log.fine("skip "+e);
						//may be existing
					}
				}
			}
			log.info("******* done **************");
			return;
		}
		catch (Exception ex) {
			log.severe("exc="+ex+" sql="+sql);
			// A rollback failure is only logged, so the exception rethrown is the original one.
			try { if (conn!=null) conn.rollback(); } catch (Exception ex2) { log.severe("rollback ex2="+ex2);}
			throw ex;
		}
    }
    // reads the last executed update version
    private static void update_db_version_ifn(Connection conn) throws Exception {
		// ----- take updated db version -----
		String ret_db=null; 
		// The stored update version is read into a local variable, and a missing registry row
		// yields null.
		String sql="select reg_value from registry where reg_prop='db.update.ver'"; 
		ret_db=genericSelectFirstString(conn,sql);
	}

    /**
     * Adds ticket_cepoch and fills it from ticket_mepoch for rows whose ticket_stus is not 90. It
     * then records version 1 by inserting a new registry row.
     */
    private static void update_db_from_0_to_1(Connection conn) throws Exception {
		log.info("update_db_from_0_to_1");
		String sql="alter table ticket add ticket_cepoch integer"; int rows=genericUpdate(conn,sql);
		log.info("update_db_from_0_to_1\n\tsql="+sql+"\n\trows="+rows);
		String sql1="update ticket set ticket_cepoch=ticket_mepoch where ticket_stus<>90"; int rows1=genericUpdate(conn,sql1);
		log.info("update_db_from_0_to_1\n\tsql="+sql1+"\n\trows="+rows1);
		RegistryBean rbx=new RegistryBean(); rbx.setRegProp("db.update.ver"); rbx.setRegValue("1"); rbx.insert(conn);
    }
    
	/** current database time in epoch milliseconds */
	public static long current_timestamp_epochms() throws Exception {
		// Asks the database clock through unix_timestamp, which gives seconds, and multiplies by
		// 1000; for example, 12345 s becomes 12345000 ms, so precision is whole seconds. If no row
		// comes back, it returns 0. It uses the shared connection, which closeConnection leaves
		// open.
		Connection conn=null; Statement stm=null; ResultSet rs=null; String sql=null;
		try {
			sql="values unix_timestamp(current_timestamp)";
			conn=getConnection();
			stm=conn.createStatement();
			log.fine("sql="+sql);
			rs=stm.executeQuery(sql);
			if (!rs.next()) return 0;
			long sec=rs.getLong(1);
			return sec*1000;
		}
		catch (Exception ex) {
			log.severe("sql="+sql+" ex="+ex);
			throw ex;
		}
		finally { closeConnection(rs,stm,conn); }
	}

	
	/**
	 * Sends the HSQLDB shutdown statement only when forced or when the config reports server mode,
	 * and a failure there is only logged. In every case the shared connection is then closed and
	 * cleared; without a shared connection, nothing is sent and the config is not consulted.
	 */
	public static void shutdown(boolean force) throws Exception {
	if (the_connection!=null && (force || Helper.singleton().obteniaCfg.isServer())) { 
		log.info("DB SHUTDOWN");
		try {
			genericUpdate(the_connection, "shutdown");
		}
		catch (Exception ex) {
			log.severe("shutdown exc="+ex);
		}
	}
	// close the connection anyway
	log.info("closing db connection");
	forceCloseConnection(the_connection);
}
}
