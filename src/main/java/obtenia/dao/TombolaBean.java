/*
 * Holds one row of the tombola table in plain fields, with constructors, table creation, and
 * insert, update and delete written as SQL text through DbUtils. Row state is kept in tomb_stus,
 * for which two named values are defined. insert picks the next key itself when none is set.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Logger;

/**
 * 
 * create cached table tombola (
 * 	   tomb_key integer primary key, 
 * 	   tomb_estraz integer,  
 * 	   tomb_scheda64 varchar(1024),  
 * 	   tomb_namedesc varchar(1024), 
 * 	   tomb_stus int, 
 * 	   tomb_ptime timestamp 
 * )
 */
public final class TombolaBean {
	
	private static Logger log=Logger.getLogger( TombolaBean.class.getName() );
	/**
	 * Each status code has a matching display string: 10 goes with TOMB_STUS_READY_STR and 20 with
	 * TOMB_STUS_PRINTED_STR.
	 */
	public static final int TOMB_STUS_READY=10;
	public static final String TOMB_STUS_READY_STR="pronta";
	public static final int TOMB_STUS_PRINTED=20;
	public static final String TOMB_STUS_PRINTED_STR="stampata";
	Integer tomb_key;
	Integer tomb_estraz;
	String tomb_scheda64;
	String tomb_namedesc;
	Integer tomb_stus;
	Timestamp tomb_ptime;
	
	public TombolaBean() {
		setTomb_Key( null );
	}
	/**
	 * getInt turns SQL NULL into 0, so a missing estraz or stus reads as 0.
	 */
	public TombolaBean( ResultSet rs ) 
	throws Exception {
		setTomb_Key( rs.getInt( "tomb_key" ) );
		setTomb_Estraz( rs.getInt( "tomb_estraz" ) );
		setTomb_Scheda64( rs.getString( "tomb_scheda64" ) );
		setTomb_Namedesc( rs.getString( "tomb_namedesc" ) );
		setTomb_Stus( rs.getInt( "tomb_stus" ) );
		setTomb_Ptime( rs.getTimestamp( "tomb_ptime" ) );
	}
	public void setTomb_Key( Integer os1 ) { tomb_key=os1; }
	public Integer getTomb_Key() { return( tomb_key ); }
	public void setTomb_Estraz( Integer os1 ) { tomb_estraz=os1; }
	public Integer getTomb_Estraz() { return( tomb_estraz ); }
	public void setTomb_Scheda64( String os1 ) { tomb_scheda64=os1; }
	public String getTomb_Scheda64() { return( tomb_scheda64 ); }
	public void setTomb_Namedesc( String os1 ) { tomb_namedesc=os1; }
	public String getTomb_Namedesc() { return( tomb_namedesc ); }
	public void setTomb_Stus( Integer os1 ) { tomb_stus=os1; }
	public Integer getTomb_Stus() { return( tomb_stus ); }
	public void setTomb_Ptime( Timestamp os1 ) { tomb_ptime=os1; }
	public Timestamp setTomb_Ptime() { return( tomb_ptime ); }
	
	public static void createTableHsqldb( Connection con ) 
	throws Exception {
		String sql=
		"create cached table tombola ( "+
		"   tomb_key integer primary key, "+
		"   tomb_estraz integer,  "+
		"   tomb_scheda64 varchar(1024),  "+
		"   tomb_namedesc varchar(1024), "+
		"   tomb_stus int, "+
		"   tomb_ptime timestamp "+
		")";
		DbUtils.genericUpdate( con, sql );
	}
	/**
	 * With no key set, the new key is max(tomb_key)+1 but at least 11. A highest key of 42 gives
	 * 43, while any maximum below 10, including the -1 default, gives 11. tomb_estraz takes the
	 * same value when unset. tomb_ptime is written by neither insert nor update.
	 */
	public boolean insert( Connection con ) 
	throws Exception {
		if( getTomb_Key()==null ) {
			int maxkey=DbUtils.genericSelectFirstInt( con, "select max(tomb_key) from tombola", -1 );
			if( maxkey<10 ) {
				maxkey=10;
			}
			log.info( "maxkey="+maxkey );
			setTomb_Key( new Integer( maxkey+1 ) );
			if( getTomb_Estraz()==null ) {
				setTomb_Estraz( new Integer( maxkey+1 ) );
			}
		}
		// A null estraz or stus is formatted by %d as the word null, which the SQL reads as NULL.
		String sql=
		String.format( 
			"insert into tombola(tomb_key,tomb_estraz,tomb_scheda64,tomb_namedesc,tomb_stus)"+
			" values(%d,%d,%s,%s,%d)", 
			getTomb_Key(),
			getTomb_Estraz(),
			DbUtils.quoteSql( getTomb_Scheda64() ),
			DbUtils.quoteSql( getTomb_Namedesc() ),
			getTomb_Stus()
		);
		int rows=DbUtils.genericUpdate( con, sql );
		log.fine( "rows="+rows );
		return( rows>0 );
	}
	/**
	 * Rewrites every column except tomb_ptime for the row with this key and returns whether any
	 * row was affected.
	 */
	public boolean update( Connection con ) 
	throws Exception {
		String sql=
		String.format( 
			"update tombola set tomb_estraz=%d,tomb_scheda64=%s,tomb_namedesc=%s,tomb_stus=%d where tomb_key=%d",
			getTomb_Estraz(),
			DbUtils.quoteSql( getTomb_Scheda64() ),
			DbUtils.quoteSql( getTomb_Namedesc() ),
			getTomb_Stus(),
			getTomb_Key()
		);
		int rows=DbUtils.genericUpdate( con, sql );
		log.fine( "rows="+rows );
		return( rows>0 );
	}
	/**
	 * Returns false when no row has this key.
	 */
	public boolean delete( Connection con ) 
	throws Exception {
		String sql=String.format( "delete from tombola where tomb_key=%d", getTomb_Key() );
		log.fine( "sql="+sql );
		int rows=DbUtils.genericUpdate( con, sql );
		log.fine( "rows="+rows );
		return( rows>0 );
	}	
	
}
