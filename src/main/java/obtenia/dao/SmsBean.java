/*
 * Maps one row of the smswall table, a message with sender, recipient, inbox and outbox text and a
 * workflow state, onto twelve FieldInfo slots. The state constants run from 0 to 90 in steps of
 * 10. Moving a bean into STATE_TOSHOW stamps toshow_date, and insert stamps sms_date, so both
 * dates are set as side effects and not only by the caller. Rows are read through the ResultSet
 * constructor and saved through the inherited insert, update and delete helpers.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.logging.Logger;

public final class SmsBean extends DaoBaseBean {
    private static Logger log = Logger.getLogger(SmsBean.class.getName());
    
    /**
     * State codes as stored in sms_state; 0 is the initial state that the default constructor
     * sets.
     */
    public static final Integer STATE_TOBEVALIDATED = new Integer(0);
    public static final Integer STATE_CENSORED = new Integer(10);
    public static final Integer STATE_TOSHOW = new Integer(20);
    public static final Integer STATE_SHOWED = new Integer(30);
    public static final Integer STATE_TOGIVE = new Integer(40);
    public static final Integer STATE_GAVE = new Integer(50);
    public static final Integer STATE_NOTGAVE = new Integer(60);
    public static final Integer STATE_TOSEND = new Integer(70);
    public static final Integer STATE_SENT = new Integer(80);
    public static final Integer STATE_NOTSENT = new Integer(90);
    
    public static final Integer ZERO = new Integer(0);

    /**
     * Each getter and setter indexes this array directly, so the positions 0 to 11 must stay in
     * this order.
     */
    private FieldInfo [] fields = new FieldInfo [] {
        new FieldInfo("sms_key"),
        new FieldInfo("sms_code"),
        new FieldInfo("from_cell"),
        new FieldInfo("from_player"),
        new FieldInfo("to_cell"),
        new FieldInfo("to_player"),
        new FieldInfo("sms_inbox"),
        new FieldInfo("sms_outbox"),
        new FieldInfo("sms_state"),
        new FieldInfo("sms_date"),
        new FieldInfo("toshow_date"),
        new FieldInfo("show_date"),
    };
    
    public SmsBean() {
        setSmsKey(null);
        // Only key and state are set; every other slot keeps whatever FieldInfo starts with.
        setSmsState(STATE_TOBEVALIDATED);
    }
    
    public SmsBean(ResultSet rs)
    throws Exception {
        setSmsKey(new Integer(rs.getInt("sms_key")));
        setPrimaryKey("sms_key", getSmsKey());
        setSmsCode(rs.getString("sms_code"));
        setFromCell(rs.getString("from_cell"));
        // getInt returns 0 for SQL NULL, so missing player or state columns load as 0, and a null
        // state reads as STATE_TOBEVALIDATED.
        setFromPlayer(new Integer(rs.getInt("from_player")));
        setToCell(rs.getString("to_cell"));
        setToPlayer(new Integer(rs.getInt("to_player")));
        setSmsInbox(rs.getString("sms_inbox"));
        setSmsOutbox(rs.getString("sms_outbox"));
        // setSmsState runs before setToshowDate. For a row already in STATE_TOSHOW, the stored
        // toshow_date therefore replaces the current-time stamp. Swapping these two calls would
        // overwrite the stored date with the load time.
        setSmsState(new Integer(rs.getInt("sms_state")));
        setSmsDate(rs.getTimestamp("sms_date"));
        setToshowDate(rs.getTimestamp("toshow_date"));
        setShowDate(rs.getTimestamp("show_date"));
        resetDirty(fields);
    }
    
    public void setSmsKey(Integer sms_key) {
        fields[0].set(sms_key);
    }
    
    public Integer getSmsKey() {
        return (Integer) fields[0].value;
    }
    
    public void setSmsCode(String sms_code) {
        fields[1].set(sms_code);
    }
    
    public String getSmsCode() {
        return (String) fields[1].value;
    }
    
    public void setFromCell(String from_cell) {
        fields[2].set(from_cell);
    }
    
    public String getFromCell() {
        return (String) fields[2].value;
    }
    
    public void setFromPlayer(Integer from_player) {
        fields[3].set(from_player);
    }
    
    public Integer getFromPlayer() {
        return (Integer) fields[3].value;
    }
    
    public void setToCell(String to_cell) {
        fields[4].set(to_cell);
    }
    
    public String getToCell() {
        return (String) fields[4].value;
    }
    
    public void setToPlayer(Integer to_player) {
        fields[5].set(to_player);
    }
    
    public Integer getToPlayer() {
        return (Integer) fields[5].value;
    }
    
    public void setSmsInbox(String sms_inbox) {
        fields[6].set(sms_inbox);
    }
    
    public String getSmsInbox() {
        return (String) fields[6].value;
    }
    
    public void setSmsOutbox(String sms_outbox) {
        fields[7].set(sms_outbox);
    }
    
    public String getSmsOutbox() {
        return (String) fields[7].value;
    }
    
    public void setSmsState(Integer sms_state) {
        fields[8].set(sms_state);
        // Every call with STATE_TOSHOW resets toshow_date to now, even if the bean was already in
        // that state. A null sms_state throws NullPointerException here.
        if (sms_state.equals(STATE_TOSHOW))
            setToshowDate(new Timestamp(System.currentTimeMillis()));
    }
    
    public Integer getSmsState() {
        return (Integer) fields[8].value;
    }
    
    public void setSmsDate(Timestamp sms_date) {
        fields[9].set(sms_date);
    }
    
    public Timestamp getSmsDate() {
        return (Timestamp) fields[9].value;
    }
    
    public void setToshowDate(Timestamp toshow_date) {
        fields[10].set(toshow_date);
    }
    
    public Timestamp getToshowDate() {
        return (Timestamp) fields[10].value;
    }
    
    public void setShowDate(Timestamp show_date) {
        fields[11].set(show_date);
    }
    
    public Timestamp getShowDate() {
        return (Timestamp) fields[11].value;
    }
    
    public static void createTableHsqldb(Connection con)
    throws Exception {
        String sql = null;
        // A cached table, with an index on sms_state created right after it so rows can be looked
        // up by state.
        sql  = "create cached table smswall (";
        sql += "   sms_key integer primary key,";
        sql += "    sms_code varchar(1024),";
        sql += "    from_cell varchar(1024),";
        sql += "    from_player integer,";
        sql += "    to_cell varchar(1024),";
        sql += "    to_player integer,";
        sql += "    sms_inbox varchar(1024),";
        sql += "    sms_outbox varchar(1024),";
        sql += "    sms_state integer,";
        sql += "    sms_date timestamp,";
        sql += "    toshow_date timestamp,";
        sql += "    show_date timestamp";
        sql += " )";
        DbUtils.genericUpdate(con, sql);
        sql = "create index idx_sms_state on smswall (sms_state)";
        DbUtils.genericUpdate(con, sql);
    }
    
    public boolean insert(Connection con)
    throws Exception {
        if (getSmsKey() == null) {
            // The key is the highest sms_key, raised to at least 10, plus one; the first message
            // in an empty table gets 11.
            int cd = DbUtils.genericSelectFirstInt(con, "select max(sms_key) from smswall", -1);
            if (cd < 10) cd = 10;
            setSmsKey(new Integer(cd + 1));
        }
        // sms_date is always replaced with the insert time, discarding any value set earlier, and
        // it is kept even when the insert returns false.
        setSmsDate(new Timestamp(System.currentTimeMillis()));
        if (!insert(con, "smswall", fields)) return false;
        setPrimaryKey("sms_key", getSmsKey());
        return true;
    }
    
    public boolean update(Connection con)
    throws Exception {
        if (!update(con, "smswall", fields)) return false;
        setPrimaryKey("sms_key", getSmsKey());
        return true;
    }
    
    public boolean delete(Connection con)
    throws Exception {
        return delete(con, "smswall", fields);
    }
   
}
