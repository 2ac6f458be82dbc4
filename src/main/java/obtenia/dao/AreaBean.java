/*
 * Maps one row of the area table to a bean whose values are held in a FieldInfo array, filled from
 * a JDBC ResultSet, from XML attributes, or with defaults. insert, update and delete write the row
 * through DaoBaseBean and also keep a per-area database sequence named area<key>_seq, registered
 * by name in sequencefoo. getNextSequence and resetSequence pick the counter from area_seq_type:
 * the area's own sequence, the shared areaticket_seq, or, for SEQ_REPSUM, a sum of quantities sold
 * since a reset time kept in the registry.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import obtenia.util.Helper;

import org.xml.sax.Attributes;

/**
 * article category (pizza/beverage) needed also on ticket
 * static sequence or ticket number rename is available only with area
 */
@SuppressWarnings("UnusedDeclaration")
public final class AreaBean extends DaoBaseBean {
	private static Logger log = Logger.getLogger(AreaBean.class.getName());

	/**
	 * Values of area_seq_type; getNextSequence and resetSequence map each one to a counter, and
	 * any other value behaves like SEQ_OFF (next sequence 0, reset does nothing).
	 */
	public static final int SEQ_OFF = 0;
	public static final int SEQ_TICREP = 10;
	public static final int SEQ_AREASEQ = 20;
	public static final int SEQ_TICKET = 30;
	public static final int SEQ_TICUNITA = 40;
	public static final int SEQ_REPUNITA = 50;
	public static final int SEQ_REPSUM = 60;

	/**
	 * Tested by isArea_Bitopt_Barcode: bitopt 6 (binary 110) has the barcode bit set, 5 (binary
	 * 101) does not.
	 */
	public static final int AREA_BITOPT_BARCODE = 2; ///< peso in bit nel bitmask area_bitopt

	public static final int AREA_BGCOLOR_AUTO=-2; ///< colorazione delle aree in base alle fasce orarie

	/**
	 * Every getter and setter addresses this array by position, so the order here must match the
	 * indices they use; the same array is passed to the base insert, update, delete and
	 * attributesString.
	 */
	private FieldInfo[] fields = {
		new FieldInfo("area_key"),        //0
		new FieldInfo("area_desc"),
		new FieldInfo("area_seq_type"),
		new FieldInfo("area_weight"),
		new FieldInfo("area_azzhh"),
		new FieldInfo("area_prefix_seq"),
		new FieldInfo("area_maxseq"),     //6
		new FieldInfo("area_bitopt"),     //7
		new FieldInfo("area_bgcolor"),
		new FieldInfo("area_mepoch")
	};
	/**
	 * Set by setArea_Maxseq and read by update to decide whether the new maximum is copied to the
	 * other ticket-numbered areas.
	 */
	private boolean is_maxseq_change = false;

	public AreaBean() {
		setAreaKey(null);
		setAreaDesc("");
		setArea_seq_type(SEQ_OFF);
		setAreaWeight(null);
		setArea_mepoch(0);
		setArea_Azzhh(null);
		setArea_prefix_seq(null);
		// 199 is also the fallback the XML constructor uses when area_maxseq is absent.
		setArea_Maxseq(199);
		setArea_Bitopt(0);
		setArea_bgcolor(AREA_BGCOLOR_AUTO);
	}

	public AreaBean(ResultSet rs) throws Exception {
		setAreaKey(rs.getInt("area_key"));
		setPrimaryKey("area_key", getAreaKey());

		setAreaDesc(rs.getString("area_desc"));
		setArea_seq_type(rs.getInt("area_seq_type"));
		setAreaWeight(rs.getInt("area_weight"));
		setArea_mepoch(rs.getInt("area_mepoch"));
		setArea_Azzhh(rs.getString("area_azzhh"));
		setArea_prefix_seq(rs.getString("area_prefix_seq"));
		setArea_Maxseq(rs.getInt("area_maxseq"));
		setArea_Bitopt(rs.getInt("area_bitopt"));
		setArea_bgcolor(rs.getInt("area_bgcolor"));
		// Only this constructor calls resetDirty; the XML constructor leaves the fields as its
		// setters left them.
		resetDirty(fields);
	}

	/**
	 *
	 * @param attr xml attributes of the area
	 */
	public AreaBean(Attributes attr) throws Exception {
		// new Integer throws NumberFormatException when the attribute is missing, so area_key and
		// area_weight are required in the XML.
		setAreaKey(new Integer(attr.getValue("area_key")));
		setPrimaryKey("area_key", getAreaKey());

		setAreaDesc(attr.getValue("area_desc"));
		// The second argument is an alternative source: an older attribute name here and for
		// mepoch, a literal default for maxseq and bgcolor below.
		setArea_seq_type(int_value_alt(attr.getValue("area_seq_type"), attr.getValue("r_sequence")));
		setArea_mepoch(epoch_value_alt(attr.getValue("area_mepoch"), attr.getValue("r_mtime")));
		setAreaWeight(new Integer(attr.getValue("area_weight")));
		setArea_Azzhh(attr.getValue("area_azzhh"));
		setArea_prefix_seq(attr.getValue("area_prefix_seq"));
		setArea_Maxseq(int_value_alt(attr.getValue("area_maxseq"), "199"));
		setArea_Bitopt(int_value_alt(attr.getValue("area_bitopt")));
		setArea_bgcolor(int_value_alt(attr.getValue("area_bgcolor"), "-2"));
	}

	public String attributesString() {
		return attributesString(fields);
	}

	public void setAreaKey(Integer area_key) {
		fields[0].set(area_key);
	}

	public Integer getAreaKey() {
		return (Integer)fields[0].value;
	}

	public void setAreaDesc(String area_desc) {
		fields[1].set(area_desc);
	}

	public String getAreaDesc() {
		return (String)fields[1].value;
	}

	public void setArea_seq_type(Integer area_seq_type) {
		fields[2].set(area_seq_type);
	}

	public Integer getArea_seq_type() {
		return (Integer)fields[2].value;
	}

	public void setAreaWeight(Integer area_weight) {
		fields[3].set(area_weight);
	}

	public Integer getAreaWeight() {
		return (Integer)fields[3].value;
	}

	public void setArea_Azzhh(String az_hh) {
		fields[4].set(az_hh);
	}

	public String getArea_Azzhh() {
		return (String)fields[4].value;
	}

	public void setArea_prefix_seq(String area_prefix_seq) {
		fields[5].set(area_prefix_seq);
	}

	public String getArea_prefix_seq() {
		return (String)fields[5].value;
	}

	public void setArea_Maxseq(Integer area_maxseq) {
		// Computed before the store so it compares against the old value; a null argument always
		// clears the flag.
		is_maxseq_change = (area_maxseq != null && !area_maxseq.equals(getArea_Maxseq()));
		fields[6].set(area_maxseq);
	}

	public Integer getArea_Maxseq() {
		return (Integer)fields[6].value;
	}

	public void setArea_Bitopt(Integer area_bitopt) {
		fields[7].set(area_bitopt);
	}

	public Integer getArea_Bitopt() {
		return (Integer)fields[7].value;
	}

	public void setArea_bgcolor(Integer area_bgcolor) {
		fields[8].set(area_bgcolor);
	}

	public Integer getArea_bgcolor() {
		return (Integer)fields[8].value;
	}

	public void setArea_mepoch(Integer val) {
		fields[9].set(val);
	}

	public Integer getArea_mepoch() {
		return (Integer)fields[9].value;
	}

	/**
	 * Unboxes the bitmask, so area_bitopt must not be null; every constructor sets it.
	 */
	public boolean isArea_Bitopt_Barcode() { return (getArea_Bitopt() & AREA_BITOPT_BARCODE) > 0; }

	public static void createTableHsqldb(Connection conn) throws Exception {
		// area_flag, area_custstr1 and area_custint2 exist in the table but not in fields, so this
		// bean never reads or writes them.
		DbUtils.genericUpdate(conn,
							  "create table area ( " +
							  "  area_key integer primary key, " +
							  "  area_desc varchar(1024), " +
							  "  area_seq_type integer, " + //SEQ_TICREP - SEQ_AREASEQ
							  "  area_weight integer, " + //peso nel menu
							  "  area_azzhh varchar(1024), " + //giorni della settimana (00-24)
							  "  area_prefix_seq varchar(1024), " + //prefisso al numero sequenza
							  "  area_maxseq integer, " + //signal latence for too-much-order
							  "  area_bitopt integer, " + //AREA_BITOPT_BARCODE
							  "  area_bgcolor integer, " + //R,G,B = -1,1 byte each
							  "  area_flag integer, " + //#0: set in pay-book
							  "  area_custstr1 varchar(1024), " + //cust string (html=true)
							  "  area_custint2 integer, " + //cust int
				"  area_mepoch integer "+
							  ")");
	}

	@Override
	public boolean insert(Connection conn) throws Exception {
		if(getAreaKey() == null) {
			// Keys start after 10: an empty table or max 7 gives key 11, while max 25 gives 26.
			int area_key_max = DbUtils.genericSelectFirstInt(conn, "select max(area_key) from area", -1);
			if(area_key_max < 10) area_key_max = 10;
			setAreaKey(new Integer(area_key_max + 1));
		}

		if(getAreaWeight() == null) {
			// With no weight given, the key is used, so new areas take their creation order.
			setAreaWeight(getAreaKey());
		}
		// Modification time in seconds since the epoch, overwritten on every insert and update.
		setArea_mepoch((int)(System.currentTimeMillis() / 1000));

		if(!insert(conn, "area", fields)) {
			return false;
		}

		setPrimaryKey("area_key", getAreaKey());

		// The sequence is created only after the row insert succeeds, and must also be listed in
		// sequencefoo because getNextSequence reads it through a select on that table.
		String sequence_name = "area" + getAreaKey() + "_seq";
		DbUtils.genericUpdate(conn, "create sequence " + sequence_name + " start with 1");
		DbUtils.genericUpdate(conn, "insert into sequencefoo values ('" + sequence_name + "')");

		return true;
	}

	@Override
	public boolean update(Connection conn) throws Exception {
		if(getAreaWeight() == null) {
			setAreaWeight(getAreaKey());
		}
		setArea_mepoch((int)(System.currentTimeMillis() / 1000));

		if(!update(conn, "area", fields)) {
			return false;
		}

		setPrimaryKey("area_key", getAreaKey());

		// When the max changed on an area using ticket-wide numbering, every SEQ_TICREP and
		// SEQ_TICKET area gets the same max; e.g. setting 299 on one such area sets 299 on all of
		// them.
		if(is_maxseq_change &&
		   (getArea_seq_type().intValue() == SEQ_TICREP ||
			getArea_seq_type().intValue() == SEQ_TICKET)) {

			String sql =
				  String.format("update area set area_maxseq=%d where area_seq_type in (%d,%d)",
								getArea_Maxseq(), SEQ_TICREP, SEQ_TICKET);

			DbUtils.genericUpdate(conn, sql);
		}

		return true;
	}

	@Override
	public boolean delete(Connection conn) throws Exception {
		// Any article still in this area blocks deletion; the -1 fallback of the count does not
		// block it.
		int count_art = DbUtils.genericSelectFirstInt(conn, "select count(art_key) from article where art_area="+ getAreaKey(),-1);
		if( count_art > 0 ) {
			throw new Exception("First, delete articles!");
		}

		if(!delete(conn, "area", fields)) {
			return false;
		}

		// Unregistering and dropping the sequence happen only after the row is deleted; "if
		// exists" tolerates an area whose sequence is absent.
		String sequence_name = "area" + getAreaKey() + "_seq";
		DbUtils.genericUpdate(conn, "delete from sequencefoo where seq_name='"+  sequence_name + "'");
		DbUtils.genericUpdate(conn, "drop sequence " + sequence_name + " if exists");

		return true;
	}

	/**
	 * get next progressive sequence
	 * @return sequence
	 * @throws Exception the troubles
	 */
	public Integer getNextSequence(Connection conn) throws Exception {
		log.fine("getNextSequence " + getArea_seq_type());
		String sequence_name = null;
		// SEQ_AREASEQ and SEQ_REPUNITA use this area's own sequence; SEQ_TICREP, SEQ_TICKET and
		// SEQ_TICUNITA share areaticket_seq; SEQ_REPSUM is computed from sales.
		if(getArea_seq_type().intValue() == SEQ_AREASEQ) {
			sequence_name = "area" + getAreaKey() + "_seq";
		} else if(getArea_seq_type().intValue() == SEQ_TICREP) {
			sequence_name = "areaticket_seq";
		} else if(getArea_seq_type().intValue() == SEQ_TICKET) {
			sequence_name = "areaticket_seq";
		} else if(getArea_seq_type().intValue() == SEQ_TICUNITA) {
			sequence_name = "areaticket_seq";
		} else if(getArea_seq_type().intValue() == SEQ_REPUNITA) {
			sequence_name = "area" + getAreaKey() + "_seq";
		} else if(getArea_seq_type().intValue() == SEQ_REPSUM) {
			return sequence_ticketing_qt();
		} else return 0; //SEQ_OFF

		// Selecting from sequencefoo filtered by name yields one row, so the HSQLDB sequence
		// advances once; without a registered row the -1 fallback is returned.
		return DbUtils.genericSelectFirstInt(conn,
			"select next value for " + sequence_name + //Hsqldb: NEXT VALUE FOR seq_type );
			" from sequencefoo where seq_name='" + sequence_name + "'",
			-1);
	}

	/**
	 * reset the current sequence counter
	 * @param conn database connection
	 * @param start new start value
	 * @throws Exception dao layer
	 */
	public void resetSequence(Connection conn, int start) throws Exception {
		log.fine("resetSequence " + getArea_seq_type());
		String sequence_name = null;
		if(getArea_seq_type().intValue() == SEQ_AREASEQ) {
			sequence_name = "area" + getAreaKey() + "_seq";
		} else if(getArea_seq_type().intValue() == SEQ_TICREP) {
			sequence_name = "areaticket_seq";
		} else if(getArea_seq_type().intValue() == SEQ_TICKET) {
			sequence_name = "areaticket_seq";
		} else if(getArea_seq_type().intValue() == SEQ_TICUNITA) {
			sequence_name = "areaticket_seq";
		} else if(getArea_seq_type().intValue() == SEQ_REPUNITA) {
			sequence_name = "area" + getAreaKey() + "_seq";
		} else if(getArea_seq_type().intValue() == SEQ_REPSUM) {
			sequence_ticketing_azz(start);
			return;
		} else return; //SEQ_OFF

		// The start value is concatenated into the SQL text, so the next value returned after this
		// is start.
		String sql = String.format("alter sequence %s restart with " + start,
								   sequence_name );

		log.fine("resetSequence " + sql);
		DbUtils.genericUpdate(conn, sql);
	}

	/**
	 * read sequence from sum of quantity sold in orders in this area
	 * since the last reset-time
	 * @return next sequence
	 * @throws Exception dao layer
	 */
	@SuppressWarnings("ValueOfIncrementOrDecrementUsed")
	private int sequence_ticketing_qt() throws Exception {
		// Reset time in seconds read from the registry; the default 0 makes the sum cover every
		// ticket.
		int last_reset = Helper.singleton().obteniaCfg.intRegProperty("sequence.area-" + getAreaKey() + ".reset-epoch", 0);


		// Counts only tickets whose status is not 90, created at or after the reset, and items
		// whose article belongs to this area; e.g. quantities 2 and 3 give 5.
		String sql = "select sum(item_qt) as sum_qt from ticket,ticketitem where ticket_key=item_ticket " +
					 "and ticket_stus<>90 and ticket_cepoch>="+ last_reset +    " and item_art in (select art_key from article where art_area="+  getAreaKey() +")";

		log.fine("sequence_ticketing_qt sql=" + sql);
		DbSelect dbSelect = new DbSelect(sql);

		int sum_qt = 0;
		try {
			while(dbSelect.rs.next()) {
				sum_qt += dbSelect.rs.getInt("sum_qt");
			}
		} finally {
			dbSelect.close();
		}

		return sum_qt;
	}

	/**
	 * reset the "reset-epoch" of this area to the current time
	 */
	private void sequence_ticketing_azz(int new_reset) throws Exception {
		RegistryBean regBean = Helper.singleton().obteniaCfg.getRegBeanXorNew("sequence.area-" + getAreaKey() + ".reset-epoch");
		// Stores the current time in seconds as a string; the new_reset argument is not used, so
		// resetSequence's start has no effect for SEQ_REPSUM.
		regBean.setRegValue("" + System.currentTimeMillis()/1000);
		RegistryFactory.writeRegistry(regBean);
	}

}
