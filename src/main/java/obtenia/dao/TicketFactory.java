/*
 * Static data access for tickets and their items, running SQL through DbUtils connections or
 * DbSelect and mapping rows to TicketBean and TicketItemBean. Read methods build their query, walk
 * the result set and close resources in finally blocks, while write methods log a failure and
 * rethrow it. createTicket is the only method that turns off auto-commit to group its statements,
 * and the only one that touches article stock through ArticleCache and ArticleFactory. Most
 * methods that change ticket data end by calling fireListeners, which turns a change letter into a
 * message for Helper's sender.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Logger;

import obtenia.util.Helper;
import obtenia.util.ObteniaException;

public final class TicketFactory {

	private TicketFactory() {
	}
	private static Logger log=Logger.getLogger( TicketFactory.class.getName() );

	/**
	 * Runs the caller's complete query as given and maps every row to a TicketBean, returning an
	 * empty list when nothing matches. A failure is logged with the query text and rethrown once
	 * the finally block has closed the result set, statement and connection.
	 */
	public static ArrayList<TicketBean> selectTicketList( String sql ) 
	throws Exception {
		ArrayList<TicketBean> ret=null;
		Connection con=null;
		Statement stm=null;
		ResultSet rs=null;
		int i=0;
		try {
			ret=new ArrayList<TicketBean>();
			con=DbUtils.getConnection();
			stm=con.createStatement();
			log.fine( "sql="+sql );
			rs=stm.executeQuery( sql );
			while( rs.next() ) {
				TicketBean bean=new TicketBean( rs );
				ret.add( bean );
			}
			
		} catch( Exception xx ) {
			log.severe( "sql="+sql+" ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( rs, stm, con );
		}
		return( ret );
	}
	/**
	 * Returns null when no ticket has this key, and keeps the last row if several match. Status is
	 * not filtered here, so a status 90 ticket is returned too.
	 */
	public static TicketBean selectTicket_by_key( int key ) 
	throws Exception {
		String sql="select * from ticket where ticket_key="+key;
		DbSelect dbs=new DbSelect( sql );
		TicketBean ret=null;
		try {
			while( dbs.rs.next() ) {
				ret=new TicketBean( dbs.rs );
			}
		} finally {
			dbs.close();
		}
		return( ret );
	}
	/**
	 * Returns one ticket's items sorted by item_giveorder. createTicket assigns these as 10, 20,
	 * 30, so the list comes back in the order the items were passed in. The list is empty when the
	 * ticket has no items.
	 */
	public static ArrayList<TicketItemBean> selectTicketItem_by_key( 
		int ticket_key 
	) 
	throws Exception {
		ArrayList<TicketItemBean> ret=new ArrayList<TicketItemBean>();
		String sql="select * from ticketitem where item_ticket="+
		ticket_key+" order by item_giveorder";
		DbSelect dbs=new DbSelect( sql );
		try {
			while( dbs.rs.next() ) {
				TicketItemBean ttib=new TicketItemBean( dbs.rs );
				ret.add( ttib );
			}
		} finally {
			dbs.close();
		}
		return( ret );
	}
	/**
	 * Sums item_qt over items carrying this coupon, on tickets whose status is not 90. With no
	 * matching item, SUM yields SQL NULL, which getInt reads as 0, so the result is 0 rather than
	 * an error.
	 */
	public static int selectTicketQt_by_coupon( String coupon ) 
	throws Exception {
		int ret=0;
		ArrayList<String> conds=new ArrayList<String>();
		conds.add( "ticket_stus not in (90)" );
		conds.add( "item_coupon="+DbUtils.quoteSql( coupon ) );
		// The constant 'where 1=1' lets every collected condition be appended with ' and ' without
		// treating the first one differently.
		String sql="select sum(item_qt) as sum_qt from ticket "+
		"inner join ticketitem on item_ticket=ticket_key where 1=1";
		for( String scond : conds ) {
			sql=sql+" and "+scond;
		}
		DbSelect dbs=new DbSelect( sql );
		try {
			while( dbs.rs.next() ) {
				ret=dbs.rs.getInt( "sum_qt" );
			}
		} finally {
			dbs.close();
		}
		return( ret );
	}
	/**
	 * Inserts the header and all items in one transaction. With aggiorna set, it also decrements
	 * stock for tracked articles and throws ObteniaException 100 when the decrement is refused.
	 * Notices are sent only with aggiorna.
	 */
	public static void createTicket( 
		TicketBean tib, 
		ArrayList<TicketItemBean> titems, 
		boolean aggiorna 
	) throws Exception {
		String sql=null;
		int qt=0;
		Connection con=null;
		Statement stm=null;
		ResultSet rs=null;
		boolean usato=false;
		ArrayList<ArticleBean> arts2check=null;
		try {
			log.fine( "createTicket" );
			con=DbUtils.getConnection();
			// With auto-commit off, the header, every item insert and the stock decrements are
			// committed together at the end or rolled back together in the catch block.
			con.setAutoCommit( false );
			tib.insert( con );
			// The key is read after the header insert, so tib.insert must fill it in; each item is
			// linked to it below.
			Integer tkey=tib.getTicketKey();
			arts2check=new ArrayList<ArticleBean>();
			for( int ix=0; ix<titems.size(); ix++ ) {
				TicketItemBean itib=titems.get( ix );
				if( aggiorna ) {
					// Articles the cache does not return (null) are inserted with no stock check.
					ArticleBean cart=ArticleCache.singleton().selectArticleData( itib.getItemArt() );
					// negative real qt means the article stock is not tracked
					if( cart!=null && cart.getArt_real_qt()>=0 ) {
						// The quantity is passed negated, so an item of 3 pieces asks for a change
						// of -3. A false result aborts the whole ticket with code 100 and a
						// message built from the article's real qt and short description.
						if( !ArticleFactory.write_incdec_art_qt( con, cart, -(itib.getItem_qt().intValue()) ) ) {
							String smsg=String.format( "disponibili solo %d pezzi di %s", cart.getArt_real_qt(), cart.getShort_Desc() );
							throw new ObteniaException( 100, smsg );
						} else {
							// usato records that at least one decrement went through, so article
							// listeners fire once after the commit or the rollback, not once per
							// item.
							usato=true;
						}
						// The low-stock test reads cart after the write call. Articles under 5 are
						// queued here and alerted only after a successful commit.
						if( cart.getArt_real_qt()<5 ) {
							arts2check.add( cart );
						}
					}
				}
				itib.setItemTicket( tkey );
				// Give order follows the list position in steps of ten: the first item gets 10 and
				// the third gets 30.
				itib.setItem_giveorder( (ix+1)*10 );
				itib.insert( con );
			}
			// All notices come after this commit, so listeners and alerts only announce a ticket
			// that was stored.
			con.commit();
			if( aggiorna ) {
				if( usato ) {
					ArticleFactory af=new ArticleFactory();
					af.fireListeners();	
				}
				for( ArticleBean xart : arts2check ) {
					Helper.singleton().sender.articleQtAlert( xart );
				}
				fireListeners( 'C' );
			}
		} catch( Exception xx ) {
			log.severe( "exc="+xx+" sql="+sql );
			// The rollback has its own try, so a failure there is only logged and the original
			// exception is the one rethrown.
			try {
				if( con!=null ) {
					con.rollback();
				}
			} catch( Exception xx2 ) {
				log.severe( "rollback ex2="+xx2 );
			}
			// Article listeners still fire when a decrement had succeeded before the failure, even
			// though the rollback undid it.
			if( usato ) {
				ArticleFactory af=new ArticleFactory();
				af.fireListeners();	
			}
			throw xx;
		} finally {
			DbUtils.closeConnection( rs, stm, con );
		}
	}
	/**
	 * Inserts when the bean reports isNew and updates otherwise, firing 'C' or 'U' only when that
	 * call returns true.
	 */
	public static void writeTicket( DaoBaseBean dbb ) 
	throws Exception {
		Connection con=DbUtils.getConnection();
		try {
			if( dbb.isNew() ) {
				boolean b=dbb.insert( con );
				if( b ) {
					fireListeners( 'C' );
				}
			} else {
				boolean b=dbb.update( con );
				if( b ) {
					fireListeners( 'U' );	
				}
			}
		} catch( Exception xx ) {
			log.severe( "ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( null, null, con );
		}
	}
	/**
	 * Loads the ticket only if its status is not 90 and calls TicketBean.delete on it. 'Ticket non
	 * trovato' is thrown when no row matched or no delete reported success, and the notice is sent
	 * only after that check passes.
	 */
	public static void markTicketDeleted( Integer ticket_key )
	throws Exception {
		Connection con=null;
		Statement stm=null;
		ResultSet rs=null;
		boolean borgatta=false;
		try {
			con=DbUtils.getConnection();	
			stm=con.createStatement();
			String sql="select * from ticket where ticket_key="+ticket_key+
			" and ticket_stus<>"+90;
			log.fine( "sql="+sql );
			rs=stm.executeQuery( sql );
			while( rs.next() ) {
				TicketBean tib=new TicketBean( rs );
				boolean b=tib.delete( con );
				if( b ) {
					borgatta=true;
				} 
			}
			if( !borgatta ) {
				throw new Exception( "Ticket non trovato" );
			}
			fireListeners( 'D' );
		} catch( Exception xx ) {
			log.severe( "ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( rs, stm, con );
		}
	}
	/**
	 * Deletes the items first and then the header row. The not-found check looks only at the
	 * header delete count.
	 */
	public static void removeTicket( Integer ticket_key )
	throws Exception {
		Connection con=DbUtils.getConnection();
		boolean borgatta=false;
		try {
			int rows;
			String sql="delete from ticketitem where item_ticket="+ticket_key;
			rows=DbUtils.genericUpdate( con, sql );
			log.fine( ""+rows+" ticketitem deleted where key="+ticket_key );
			sql="delete from ticket where ticket_key="+ticket_key;
			rows=DbUtils.genericUpdate( con, sql );
			log.fine( ""+rows+" ticket deleted where key="+ticket_key );
			if( rows>0 ) {
				borgatta=true;
			} else {
				throw new Exception( "Ticket not found" );
			}
			fireListeners( 'D' );
		} catch( Exception xx ) {
			log.severe( "ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( null, null, con );
		}
	}
	/**
	 * Sets ticket_stus to stus on the matching ticket unless its status is already 90. It throws
	 * 'Ticket non trovato' when no update reported success.
	 */
	public static void payTicket( Integer ticket_key, int stus ) 
	throws Exception {
		Connection con=null;
		Statement stm=null;
		ResultSet rs=null;
		boolean oldpaid=false;
		try {
			con=DbUtils.getConnection();	
			stm=con.createStatement();
			String sql="select * from ticket where ticket_key="+ticket_key+
			" and ticket_stus<>"+90;
			log.fine( "sql="+sql );
			rs=stm.executeQuery( sql );
			while( rs.next() ) {
				TicketBean tib=new TicketBean( rs );
				tib.setTicket_stus( stus );
				boolean b=tib.update( con );
				if( b ) {
					oldpaid=true;
				} 
			}
			if( !oldpaid ) {
				throw new Exception( "Ticket non trovato" );
			}
			fireListeners( 'U' );
		} catch( Exception xx ) {
			log.severe( "ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( rs, stm, con );
		}
	}
	/**
	 * The item row is found by ticket, article and give order together. The updated row count is
	 * only logged, so zero rows is not an error and the 'U' notice is sent either way.
	 */
	public static void aggiorna_titem_paid_qt( TicketItemBean tib ) 
	throws Exception {
		Connection con=null;
		try {
			con=DbUtils.getConnection();
			String sql=String.format( 
				"update ticketitem set item_paid_qt=%d where item_ticket=%d and "+
				"item_art=%d and item_giveorder=%d",
				tib.getItem_paid_qt(), 
				tib.getItemTicket(), 
				tib.getItemArt(), 
				tib.getItem_giveorder() 
			);
			int rows=DbUtils.genericUpdate( con, sql );
			log.info( ""+rows+" ticketitem updated" );
			fireListeners( 'U' );
		} catch( Exception xx ) {
			log.severe( "ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( null, null, con );
		}
	}
	/**
	 * Counts every ticket row, status 90 included.
	 */
	public static int countTicket() 
	throws Exception {
		int ret=0;
		Connection con=null;
		Statement stm=null;
		ResultSet rs=null;
		try {
			con=DbUtils.getConnection();
			stm=con.createStatement();
			String sql="select count(*) from ticket";
			log.fine( "sql="+sql );
			rs=stm.executeQuery( sql );
			while( rs.next() ) {
				ret=rs.getInt( 1 );	
			}
		} catch( Exception xx ) {
			log.severe( "ex="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( rs, stm, con );
		}
		return( ret );
	}
	/**
	 * Items are deleted before headers, then ticket_seq restarts so the next key drawn from it is
	 * 1. The 'D' notice maps to code 13 in fireListeners.
	 */
	public static void resetAllTickets() 
	throws Exception {
		Connection con=DbUtils.getConnection();
		try {
			int rows;
			String sql="delete from ticketitem";
			rows=DbUtils.genericUpdate( con, sql );
			log.info( ""+rows+" ticketitem deleted" );
			sql="delete from ticket";
			rows=DbUtils.genericUpdate( con, sql );
			log.info( ""+rows+" ticket deleted" );
			sql="alter sequence ticket_seq restart with 1";
			rows=DbUtils.genericUpdate( con, sql );
			log.info( "resetAllTickets ticket_seq "+1 );
			fireListeners( 'D' );
		} catch( Exception xx ) {
			log.severe( "exc="+xx );
			throw xx;
		} finally {
			DbUtils.closeConnection( null, null, con );
		}
	}
	/**
	 * Only 'C' is told apart, sending code 12 with 'new ticket'. 'U', 'D' and any other letter
	 * send code 13 with 'upd ticket'.
	 */
	public static void fireListeners( char ins_simbol ) 
	throws Exception {
		if( ins_simbol=='C' ) {
			Helper.singleton().sender.sendMessage(
				(byte)12, 
				"new ticket"
			);
		} else {
			Helper.singleton().sender.sendMessage(
				(byte)13, 
				"upd ticket"
			);
		}
	}
}
