/*
 * Represents one ticketitem row as a DaoBaseBean whose values live in a FieldInfo array, with
 * typed accessors reading and writing fixed slots of it. Rows come in from a JDBC ResultSet or
 * from SAX XML attributes and go out through the base class insert or attributesString.
 * TicketFactory.createTicket sets the ticket key and give order on each item before calling insert
 * inside its transaction. The class also creates the HSQLDB table and its index on item_ticket.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class TicketItemBean extends DaoBaseBean {

	private static Logger log=Logger.getLogger( TicketItemBean.class.getName() );
	/**
	 * Slot positions are the indexes the accessors below hard-code, from item_ticket at 0 to
	 * item_ritiro_epoch at 15. Entries can only be appended, or reordered together with those
	 * accessors. The table's item_custstr1 and item_custint2 columns have no slot, so this bean
	 * never reads or sets them.
	 */
	private FieldInfo fields[]={
		new FieldInfo( "item_ticket" ),
		new FieldInfo( "item_art" ),
		new FieldInfo( "item_artdesc" ),
		new FieldInfo( "modifier_desc" ),
		new FieldInfo( "item_area" ),
		new FieldInfo( "item_qt" ),
		new FieldInfo( "item_paid_qt" ),
		new FieldInfo( "sold_price" ),
		new FieldInfo( "item_cauz_price" ),
		new FieldInfo( "item_iva_perce" ),
		new FieldInfo( "item_discount" ),
		new FieldInfo( "item_giveorder" ),
		new FieldInfo( "item_coupon" ),
		new FieldInfo( "item_scoda_seq" ),
		new FieldInfo( "item_checkin_epoch" ),
		new FieldInfo( "item_ritiro_epoch" ),
	};


	/**
	 * Defaults give quantity 1 and zero for paid qt, prices, discount and give order. Ticket,
	 * article and area start null although their columns are not null, so the caller must set
	 * article and area before insert; createTicket sets the ticket. Coupon, scoda seq and both
	 * epochs are left unset.
	 */
	public TicketItemBean() {
		setItemTicket( null );
		setItemArt( null );
		setItemArtDesc( "" );
		setModifierDesc( null );
		setItemArea( null );
		setItem_qt( 1 );
		setItem_paid_qt( 0 );
		setsold_price( 0 );
		setItem_cauz_price( 0 );
		setItem_iva_perce( 0 );
		setItemDiscount( 0 );
		setItem_giveorder( 0 );
	}
	public TicketItemBean( ResultSet rs ) 
	throws Exception {
		// getInt returns 0 for SQL NULL, so nullable integer columns such as item_paid_qt or the
		// epochs come back as 0, not null.
		setItemTicket( rs.getInt( "item_ticket" ) );
		setItemArt( rs.getInt( "item_art" ) );
		setItemArtDesc( rs.getString( "item_artdesc" ) );
		setModifierDesc( rs.getString( "modifier_desc" ) );
		setItemArea( rs.getInt( "item_area" ) );
		setItem_qt( rs.getInt( "item_qt" ) );
		setItem_paid_qt( rs.getInt( "item_paid_qt" ) );
		setsold_price( rs.getInt( "sold_price" ) );
		setItem_cauz_price( rs.getInt( "item_cauz_price" ) );
		setItem_iva_perce( rs.getInt( "item_iva_perce" ) );
		setItemDiscount( rs.getInt( "item_discount" ) );
		setItem_giveorder( rs.getInt( "item_giveorder" ) );
		setItem_coupon( rs.getString( "item_coupon" ) );
		setItem_scoda_seq( rs.getString( "item_scoda_seq" ) );
		setItem_checkin_epoch( rs.getInt( "item_checkin_epoch" ) );
		setItem_ritiro_epoch( rs.getInt( "item_ritiro_epoch" ) );
		// Dirty marks are reset through the base class once every column is loaded; the XML
		// constructor below does not do this.
		resetDirty( fields );
	}
	public TicketItemBean( Attributes attrs ) 
	throws Exception {
		// item_ticket, item_art, item_area and item_qt are parsed with the Integer constructor, so
		// a missing or non-numeric attribute throws NumberFormatException. The other integers go
		// through int_value_alt.
		setItemTicket( new Integer( attrs.getValue( "item_ticket" ) ) );
		setItemArt( new Integer( attrs.getValue( "item_art" ) ) );
		setItemArtDesc( attrs.getValue( "item_artdesc" ) );
		setModifierDesc( attrs.getValue( "modifier_desc" ) );
		setItemArea( new Integer( attrs.getValue( "item_area" ) ) );
		setItem_qt( new Integer(                  attrs.getValue( "item_qt" ) ) );
		setItem_paid_qt( int_value_alt(           attrs.getValue( "item_paid_qt" ) ) );
		setsold_price( int_value_alt(             attrs.getValue( "sold_price" ) ) );
		// int_value_alt here receives both the item_cauz_price and the cauz_price attribute
		// values.
		setItem_cauz_price( int_value_alt(        attrs.getValue( "item_cauz_price" ), attrs.getValue( "cauz_price" ) ) );
		setItem_iva_perce( int_value_alt(         attrs.getValue( "item_iva_perce" ) ) );
		setItemDiscount( int_value_alt(           attrs.getValue( "item_discount" ) ) );
		setItem_giveorder( int_value_alt(         attrs.getValue( "item_giveorder" ) ) );
		setItem_coupon( attrs.getValue( "item_coupon" ) );
		setItem_scoda_seq( attrs.getValue( "item_scoda_seq" ) );
		setItem_checkin_epoch( int_value_alt(     attrs.getValue( "item_checkin_epoch" ) ) );
		setItem_ritiro_epoch( int_value_alt(      attrs.getValue( "item_ritiro_epoch" ) ) );
	}


	public String attributesString() {
		return( attributesString(fields) );}
	public void setItemTicket( Integer i ) { fields[0].set( i ); }
	public Integer getItemTicket(){ return( (Integer)fields[0].value ); }
	public void setItemArt( Integer i ) { fields[1].set( i ); }
	public Integer getItemArt(){ return( (Integer)fields[1].value ); }
	public void setItemArtDesc( String s ) { fields[2].set( s ); }
	public String getItemArtDesc(){ return( (String)fields[2].value ); }
	public void setModifierDesc( String s ) { fields[3].set( s ); }
	public String getModifierDesc(){ return( (String)fields[3].value ); }
	public void setItemArea( Integer i ) { fields[4].set( i ); }
	public Integer getItemArea(){ return( (Integer)fields[4].value ); }
	public void setItem_qt( Integer i ) { fields[5].set( i ); }
	public Integer getItem_qt(){ return( (Integer)fields[5].value ); }
	public void setItem_paid_qt( Integer i ) { fields[6].set( i ); }
	public Integer getItem_paid_qt(){ return( (Integer)fields[6].value ); }
	public void setsold_price( Integer i ) { fields[7].set( i ); }
	public Integer getsold_price(){ return( (Integer)fields[7].value ); }
	public void setItem_cauz_price( Integer i ) { fields[8].set( i ); }
	public Integer getItem_cauz_price(){ return( (Integer)fields[8].value ); }
	public void setItem_iva_perce( Integer i ) { fields[9].set( i ); }
	public Integer getItem_iva_perce(){ return( (Integer)fields[9].value ); }
	public void setItemDiscount( Integer s ) { fields[10].set( s ); }
	public Integer getItemDiscount(){ return( (Integer)fields[10].value ); }
	public void setItem_giveorder( Integer i ) { fields[11].set( i ); }
	public Integer getItem_giveorder(){ return( (Integer)fields[11].value ); }
	public void setItem_coupon( String s ) { fields[12].set( s ); }
	public String getItem_coupon(){ return( (String)fields[12].value ); }
	public void setItem_scoda_seq( String s ) { fields[13].set( s ); }
	public String getItem_scoda_seq(){ return( (String)fields[13].value ); }
	public void setItem_checkin_epoch( Integer i ) { fields[14].set( i ); }
	public Integer getItem_checkin_epoch(){ return( (Integer)fields[14].value ); }
	public void setItem_ritiro_epoch( Integer i ) { fields[15].set( i ); }
	public Integer getItem_ritiro_epoch(){ return( (Integer)fields[15].value ); }

	/**
	 * Copies ticket, article, both descriptions, area, quantity, both prices, iva perce, discount
	 * and give order. Paid qt stays 0 from the no-arg constructor, and coupon, scoda seq and both
	 * epochs are not copied.
	 */
	public TicketItemBean item_dupl_me() {
		TicketItemBean ret=new TicketItemBean();
		ret.setItemTicket( getItemTicket() );
		ret.setItemArt( getItemArt() );
		ret.setItemArtDesc( getItemArtDesc() );
		ret.setModifierDesc( getModifierDesc() );
		ret.setItemArea( getItemArea() );
		ret.setItem_qt( getItem_qt() );
		ret.setsold_price( getsold_price() );
		ret.setItem_cauz_price( getItem_cauz_price() );
		ret.setItem_iva_perce( getItem_iva_perce() );
		ret.setItemDiscount( getItemDiscount() );
		ret.setItem_giveorder( getItem_giveorder() );
		return( ret );
	}

	/**
	 * Marks every slot dirty through the base class without changing any value.
	 */
	public void pseudoClone() {
		allsetDirty( fields );
	}

	public static void createTableHsqldb( Connection con ) 
	throws Exception {
		// 'create cached table' is HSQLDB syntax for a table kept on disk rather than wholly in
		// memory. There is no primary key, and the index on item_ticket serves the per-ticket
		// selects and deletes in TicketFactory.
		String sql=
		"create cached table ticketitem ("+
		"   item_ticket integer not null, "+
		"   item_giveorder integer not null, "+
		"   item_art integer not null, "+
		"   item_artdesc varchar(1024), "+
		"   modifier_desc varchar(1024), "+
		"   item_area integer not null, "+
		"   item_qt integer not null, "+
		"   item_paid_qt integer, "+
		"   sold_price integer not null, "+
		"   item_cauz_price integer, "+
		"   item_iva_perce integer, "+
		"   item_discount integer not null, "+
		"   item_coupon varchar(64), "+
		"   item_scoda_seq varchar(64), "+
		"   item_checkin_epoch integer, "+
		"   item_ritiro_epoch integer, "+
		"   item_custstr1 varchar(1024), "+
		"   item_custint2 integer "+
		")";
		DbUtils.genericUpdate( con, sql );
		String s2="create index idx_item_ticket on ticketitem (item_ticket)";
		DbUtils.genericUpdate( con, s2 );
	}
	/**
	 * Passes the whole slot array with table name ticketitem to the base insert and returns its
	 * result unchanged.
	 */
	public boolean insert( Connection con ) 
	throws Exception {
		if( !insert( con, "ticketitem", fields ) ) {
			return( false );
		}
		return( true );
	}
	public boolean update( Connection con ) 
	throws Exception {
		return( false );
	}
	public boolean delete( Connection con ) 
	throws Exception {
		return( false );
	}

}
