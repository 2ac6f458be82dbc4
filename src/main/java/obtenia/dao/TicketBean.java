/*
 * Holds one ticket row as sixteen FieldInfo entries. A bean can be built empty with defaults, from
 * a JDBC ResultSet, or from SAX XML Attributes, and is written back through the DaoBaseBean insert
 * and update helpers. Insert draws keys from ticket_seq and stamps unset time fields with the
 * current Unix time in seconds, while every update and delete refreshes ticket_mepoch. Status is
 * an integer code from the constants below, and delete only changes that code. createTableHsqldb
 * creates the table, an index, two sequences and the one-row-per-name table that the key query
 * reads.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import org.xml.sax.Attributes;

public final class TicketBean extends DaoBaseBean
{
	static private Logger log = Logger.getLogger(TicketBean.class.getName() );
	/**
	 * Status codes stored in ticket_stus, each paired with a display label.
	 */
	public static final int TICKET_STUS_PARK = 5;
	public static final String TICKET_STUS_PARK_STR = "Parcheggiato";
	
	public static final int TICKET_STUS_TOPAY = 10;
	public static final String TICKET_STUS_TOPAY_STR = "Da incassare";

	public static final int TICKET_STUS_PAID = 20;
	public static final String TICKET_STUS_PAID_STR = "Incassato";
	
	public static final int TICKET_STUS_ELETTRO = 22;
	public static final String TICKET_STUS_ELETTRO_STR = "Carte";
	
	public static final int TICKET_STUS_CNR = 25;
	public static final String TICKET_STUS_CNR_STR = "CNR";
	
	public static final int TICKET_STUS_DELETED = 90;
	public static final String TICKET_STUS_DELETED_STR = "Cancellato";
	

	private SimpleDateFormat sdf_db_ts = null;
	
	/**
	 * Each accessor reads a hard-coded index, so entries must stay where their trailing index
	 * comments place them.
	 */
	private FieldInfo fields[] = new FieldInfo[]
    {
		new FieldInfo("ticket_key"),       //0
		new FieldInfo("ticket_hokey"),      //1
		new FieldInfo("ticket_stus"),         //2
		new FieldInfo("ticket_amount"),         //3
		new FieldInfo("ticket_discount"),       //4
		new FieldInfo("t_user"),         //5
		new FieldInfo("t_hostname"),         //6
		new FieldInfo("t_customer"),         //7
		new FieldInfo("t_seat"),         //8
		new FieldInfo("t_waiter"),         //9
		new FieldInfo("ticket_zona1"),         //10
		new FieldInfo("ticket_self_json"),         //11
		new FieldInfo("ticket_consegna_epoch"),         //12
		new FieldInfo("t_note"),         //13
		new FieldInfo("ticket_cepoch"),    //14
		new FieldInfo("ticket_mepoch"),    //15
	};
	/**
	 * Status starts at TICKET_STUS_PAID. Key and hokey start null and the three epochs start at 0,
	 * which are the values insert treats as unset and fills in.
	 */
	public TicketBean()
	{ setTicketKey(null);
	  setTicketHokey(null);
	  setTicket_stus(TICKET_STUS_PAID);
	  setTicketAmount(0);
	  setTicket_discount(0);
	  setTicket_consegna_epoch(0);
	  setTicket_cepoch(0);
	  setTicket_mepoch(0);
	}
	
	/**
	 * getInt returns 0 for SQL NULL, so a null column reads as 0; a hokey of 0 counts as unset
	 * again if this bean is later inserted.
	 */
	public TicketBean(ResultSet rs) throws Exception
	{ setTicketKey(rs.getInt("ticket_key"));
	  setPrimaryKey("ticket_key", getTicketKey());
	  setTicketHokey(rs.getInt("ticket_hokey"));
	  setTicket_stus(new Integer(rs.getInt("ticket_stus")));
	  setTicketAmount(new Integer(rs.getInt("ticket_amount")));
	  setTicket_discount(new Integer(rs.getInt("ticket_discount")));
	  setTUser(rs.getString("t_user"));
	  setTHostName(rs.getString("t_hostname"));
	  setTCustomer(rs.getString("t_customer"));
	  setTSeat(rs.getString("t_seat"));
	  setTWaiter(rs.getString("t_waiter"));
	  setTicket_zona1(rs.getString("ticket_zona1"));
	  setTicket_self_json(rs.getString("ticket_self_json"));
	  setTicket_consegna_epoch(rs.getInt("ticket_consegna_epoch"));
	  setTNote(rs.getString("t_note"));
	  setTicket_cepoch(rs.getInt("ticket_cepoch"));
	  setTicket_mepoch(rs.getInt("ticket_mepoch"));
	  resetDirty(fields);
	}
	
	/**
	 * Numeric attributes go through int_value_alt and text attributes are copied as they come;
	 * unlike the ResultSet constructor, this one does not call resetDirty at the end.
	 */
	public TicketBean(Attributes attr) throws Exception
	{ setTicketKey(int_value_alt(attr.getValue("ticket_key")));
	  setPrimaryKey("ticket_key", getTicketKey());
	  setTicketHokey(int_value_alt(attr.getValue("ticket_hokey")));
	  setTicketAmount(int_value_alt(attr.getValue("ticket_amount")));
	  setTicket_discount(int_value_alt(attr.getValue("ticket_discount")));
	  setTicket_stus(int_value_alt(attr.getValue("ticket_stus")));
	  setTUser(attr.getValue("t_user"));
	  setTHostName(attr.getValue("t_hostname"));
	  setTCustomer(attr.getValue("t_customer"));
	  setTSeat(attr.getValue("t_seat"));
	  setTWaiter(attr.getValue("t_waiter"));
	  setTicket_zona1(attr.getValue("ticket_zona1"));
	  setTicket_self_json(attr.getValue("ticket_self_json"));
	  setTicket_consegna_epoch(int_value_alt(attr.getValue("ticket_consegna_epoch")));
	  setTNote(attr.getValue("t_note"));
	  setTicket_cepoch(int_value_alt(attr.getValue("ticket_cepoch")));
	  setTicket_mepoch(int_value_alt(attr.getValue("ticket_mepoch")));
	}

	
	public String attributesString()
	{ return attributesString(fields);
	}
	
	public void setTicketKey(Integer v) { fields[0].set(v); }
	public Integer getTicketKey() { return (Integer)fields[0].value; }
	
	public void setTicketHokey(Integer v) { fields[1].set(v); }
	public Integer getTicketHokey() { return (Integer)fields[1].value; }
	
	public void setTicket_stus(Integer v) { fields[2].set(v); }
	public Integer getTicket_stus() { return (Integer)fields[2].value; }

	public void setTicketAmount(Integer v) { fields[3].set(v); }
	public Integer getTicketAmount() { return (Integer)fields[3].value; }

	public void setTicket_discount(Integer v) { fields[4].set(v); }
	public Integer getTicket_discount() { return (Integer)fields[4].value; }

	public void setTUser(String v) { fields[5].set(v); }
	public String getTUser() { return (String)fields[5].value; }
 
	
	public void setTHostName(String v) { fields[6].set(v); }
	public String getTHostName() { return (String)fields[6].value; }

	public void setTCustomer(String v) { fields[7].set(v); }
	public String getTCustomer() { return (String)fields[7].value; }

	public void setTSeat(String v) { fields[8].set(v); }
	public String getTSeat() { return (String)fields[8].value; }

	public void setTWaiter(String v) { fields[9].set(v); }
	public String getTWaiter() { return (String)fields[9].value; }

	public void setTicket_zona1(String v) { fields[10].set(v); }
	public String getTicket_zona1() { return (String)fields[10].value; }
	
	public void setTicket_self_json(String v) { fields[11].set(v); }
	public String getTicket_self_json() { return (String)fields[11].value; }

	
	public void setTicket_consegna_epoch(Integer v) { fields[12].set(v); }
	public Integer getTicket_consegna_epoch() { return (Integer)fields[12].value; }
	/**
	 * The long cast comes before the multiplication, so values above 2,147,483 seconds do not
	 * overflow int; a null epoch makes the unboxing throw NullPointerException.
	 */
	public Date getTicket_consegna_epoch_date() { return new Date((long)getTicket_consegna_epoch()*1000L); }

	public void setTNote(String v) { fields[13].set(v); }
	public String getTNote() { return (String)fields[13].value; }

	public void setTicket_cepoch(Integer v) { fields[14].set(v); }
	public Integer getTicket_cepoch() { return (Integer)fields[14].value; }
	public Date getTicket_cepoch_date() { return new Date((long)getTicket_cepoch()*1000L); }

	public void setTicket_mepoch(Integer v) { fields[15].set(v); }
	public Integer getTicket_mepoch() { return (Integer)fields[15].value; }
	public Date getTicket_mepoch_date() { return new Date((long)getTicket_mepoch()*1000L); }

	
    static public void createTableHsqldb(Connection con) throws Exception
    {
    	// The table also has ticket_custstr1, ticket_custint2 and ticket_fisc_01, which are not in
    	// fields, so this bean never reads or writes them.
    	DbUtils.genericUpdate(con,
    			"create cached table ticket ("+
    	   		"   ticket_key integer primary key,"+
    	   		"    ticket_hokey integer,"+
    	   		"    ticket_stus smallint,"+
    	   		"    ticket_amount integer,"+
    	   		"    ticket_discount integer,"+
    	   		"    t_user varchar(1024),"+
    	   		"    t_hostname varchar(1024),"+
    	   		"    t_customer varchar(1024),"+
    	   		"    t_seat varchar(1024),"+
    	   		"    t_waiter varchar(1024),"+
    	   		"    ticket_zona1 varchar(100),"+
    	   		"    t_note varchar(1024),"+
    	   		"    ticket_self_json\tvarchar(9600),"+
    	   		"    ticket_consegna_epoch \tinteger,"+
    	   		"    ticket_custstr1 varchar(1024),"+
    	   		"    ticket_custint2 integer,"+
    	   		"    ticket_fisc_01 smallint,"+
    	   		"    ticket_cepoch integer,"+
    	   		"    ticket_mepoch integer "+
    			")");
    	DbUtils.genericUpdate(con, "create index idx_ticket_hokey on ticket (ticket_hokey)");
    	// sequencefoo gets one row per sequence name, so the key query in insert, filtered by
    	// seq_name, returns exactly one row and draws one value.
    	DbUtils.genericUpdate(con, "create table sequencefoo (seq_name varchar(1024))");
    	// Ticket keys start at 10; areaticket_seq starts at 1 and is not read by this class.
    	DbUtils.genericUpdate(con, "create sequence ticket_seq start with 10");
    	DbUtils.genericUpdate(con, "insert into sequencefoo values ('ticket_seq')");
    	DbUtils.genericUpdate(con, "create sequence areaticket_seq start with 1");
    	DbUtils.genericUpdate(con, "insert into sequencefoo values ('areaticket_seq')");
    }

    /**
     * Readies this bean to be saved as a new ticket with the same content: both keys and the
     * stored primary key become null, and every field is marked dirty.
     */
    public void pseudoTicketClone()
    {
    	setTicketKey(null);
    	setTicketHokey(null);
    	setPrimaryKey("ticket_key", null);
    	allsetDirty(fields);
    }
	//INSERT
	public boolean insert(Connection con) throws Exception
	{ int newk = DbUtils.genericSelectFirstInt(con, "select next value for ticket_seq from sequencefoo where seq_name='ticket_seq'", -1);
	  setTicketKey(newk);
	  if(getTicketHokey()==null || getTicketHokey().intValue()<=0) setTicketHokey(newk);
	  // Unix seconds cast to int. Each epoch is filled only when it is null or 0, so values
	  // carried over, for example through pseudoTicketClone, are kept.
	  int now =  (int)(System.currentTimeMillis()/1000);
	  if(getTicket_cepoch()==null || getTicket_cepoch().intValue()==0) setTicket_cepoch(now);
	  if(getTicket_mepoch()==null || getTicket_mepoch().intValue()==0) setTicket_mepoch(now);
	  if(getTicket_consegna_epoch()==null || getTicket_consegna_epoch().intValue()==0) setTicket_consegna_epoch(now);
	  if(!insert(con, "ticket", fields)) return false;
	  setPrimaryKey("ticket_key", getTicketKey());
	  return true; 
	}
	
	//UPDATE
	public boolean update(Connection con) throws Exception
	{ setTicket_mepoch((int)(System.currentTimeMillis()/1000));
	  if(!update(con, "ticket", fields)) return false;
	  setPrimaryKey("ticket_key", getTicketKey());
	  return true; 
	}
	
	//DELETE: soft delete, marks the ticket as deleted
	public boolean delete(Connection con) throws Exception
	{ setTicket_stus(TicketBean.TICKET_STUS_DELETED);
	  setTicket_mepoch((int)(System.currentTimeMillis()/1000));
	  if(!update(con, "ticket", fields)) return false;
	  return true;
	}
}
