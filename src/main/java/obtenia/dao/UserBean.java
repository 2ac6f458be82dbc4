/*
 * Holds one row of the user table in a FieldInfo array, and passes that array to the inherited
 * DaoBaseBean helpers for insert, update, delete and attribute output. A bean is filled from a
 * ResultSet, from SAX Attributes, or with defaults. The password column holds the Base64 text of
 * an MD5 digest, written by setLogin_Cpassword_plain and checked by cmpLogin_Cpassword_plain.
 * insert assigns a missing key as one above the table's maximum, and never below 11.
 */
package obtenia.dao;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import net.iharder.Base64;
import org.xml.sax.Attributes;

public final class UserBean extends DaoBaseBean {

    private static Logger log = Logger.getLogger(UserBean.class.getName());

    /**
     * Profile ids index this array, e.g. PROFILE_CASSIERE (3) gives "cassiere", so the constants
     * below must stay in step with its order.
     */
    public static final String[] PROFILE_LIST = {
            "admin","power user","user","cassiere","noleggio","battitore","cliente finale"
    };
    public static final int PROFILE_ADMIN = 0;
    public static final int PROFILE_POWERUSER = 1;
    public static final int PROFILE_USER = 2;
    public static final int PROFILE_CASSIERE = 3;
    public static final int PROFILE_NOLEGGIO = 4;
    public static final int PROFILE_BATTITORE = 5;
    public static final int PROFILE_CLIENTEFINALE = 6;

    /**
     * Each accessor reads or writes a fixed position here (0 user_key to 4 in_area), and the names
     * are the column names passed to the DaoBaseBean helpers, so order and spelling must match the
     * table.
     */
    private FieldInfo fields[] = {
        new FieldInfo("user_key"),
        new FieldInfo("login_id"),
        new FieldInfo("login_cpassword"),
        new FieldInfo("profile_id"),
        new FieldInfo("in_area"),
    };

    public UserBean() {
        // With no key, insert will pick one from the table's current maximum.
        setUserKey(null);
        // default
        setProfileId(PROFILE_USER);
    }

    public UserBean(ResultSet rs) throws Exception {
        // resetDirty is called after every setter, once the row's values are loaded.
        setUserKey(new Integer(rs.getInt("user_key")));
        setPrimaryKey("user_key", getUserKey());
        setLoginId(rs.getString("login_id"));
        setLogin_Cpassword(rs.getString("login_cpassword"));
        setProfileId(rs.getInt("profile_id"));
        setInArea(rs.getString("in_area"));
        resetDirty(fields);
    }

    public UserBean(Attributes attr) throws Exception {
        // Unlike the ResultSet constructor, this one does not call resetDirty. Numeric attributes
        // go through int_value_alt.
        setUserKey(int_value_alt(attr.getValue("user_key")));
        setPrimaryKey("user_key", getUserKey());
        setLoginId(attr.getValue("login_id"));
        setLogin_Cpassword(attr.getValue("login_cpassword"));
        setProfileId(int_value_alt(attr.getValue("profile_id")));
        setInArea(attr.getValue("in_area"));
    }

    public String attributesString() {
        return attributesString(fields);
    }

    public void setUserKey(Integer value) {
        fields[0].set(value);
    }
    public Integer getUserKey() {
        return (Integer)fields[0].value;
    }
    public void setLoginId(String value) {
        fields[1].set(value);
    }
    public String getLoginId() {
        return (String)fields[1].value;
    }
    public void setLogin_Cpassword(String value) {
        fields[2].set(value);
    }
    public String getLogin_Cpassword() {
        return (String)fields[2].value;
    }
    public void setProfileId(Integer value) {
        fields[3].set(value);
    }
    public Integer getProfileId() {
        return (Integer)fields[3].value;
    }
    public void setInArea(String value) {
        fields[4].set(value);
    }
    public String getInArea() {
        return (String)fields[4].value;
    }

    /**
     * set the cpassword from the clean password,
     * storing the base64 encoded md5 hash
     * @param password
     * @throws java.lang.Exception
     */
    public void setLogin_Cpassword_plain(String password) throws Exception {

        // A null or empty password is stored as an empty string, which cmpLogin_Cpassword_plain
        // treats as "no password".
        if ((password == null) || (password.equals(""))) {
            setLogin_Cpassword("");
            return;
        }
        MessageDigest md = MessageDigest.getInstance("MD5");
        // String.getBytes uses the platform default charset, so the stored hash depends on it for
        // non-ASCII passwords.
        final byte[] out = md.digest(password.getBytes());
        setLogin_Cpassword(Base64.encodeBytes(out));
    }

    /**
     * detect if password is valid
     */
    public boolean cmpLogin_Cpassword_plain(String password) throws Exception {
        final String savedPass = getLogin_Cpassword();
        // With no stored password, only a null or empty input is accepted.
        if ((savedPass == null) || (savedPass.equals(""))) {
            // if no password set, then no password must be supplied
            if ((password == null) || password.equals("")) {
                return true;
            }
            // password supply
            return false;
        }

        // password in dbase, so compute hash
        if ((password == null) || password.equals("")) {
            // With a stored password, an empty input never matches.
            return false;
        }
        // The hashing repeats setLogin_Cpassword_plain step for step, so a value it stored
        // compares equal here.
        MessageDigest md = MessageDigest.getInstance("MD5");
        final byte[] out = md.digest(password.getBytes());
        final String p = Base64.encodeBytes(out);

        // compare with the hashed supplied password
        return savedPass.equals(p);
    }

    /**
     * Creates the user table with columns in the same order as the fields array. The statement is
     * sent through DbUtils.genericUpdate.
     */
    public static void createTableHsqldb(Connection con) throws Exception {

        final String pp = ""+
        "create table user (" +
        "   user_key integer primary key," +
        "    login_id varchar(1024)," +
        "    login_cpassword varchar(1024)," +
        "    profile_id integer," +
        "    in_area varchar(1024)" +
        " )";

        DbUtils.genericUpdate(con, pp);
    }

    public boolean insert(Connection con) throws Exception {
        // fill-in the primary key
        if (getUserKey() == null) {
            // If the table is empty, genericSelectFirstInt is given -1 as its default. Any maximum
            // below 10 is raised to 10, so the first key is 11; a maximum of 42 gives 43.
            int key = DbUtils.genericSelectFirstInt(con, "select max(user_key) from user",-1);
            if (key < 10)
                key = 10;
            setUserKey(new Integer(key+1));
        }
        if (!insert(con,"user",fields))
            return false;
        // The primary key is recorded only after the insert succeeds.
        setPrimaryKey("user_key", getUserKey());
        return true;
    }

    public boolean update(Connection con) throws Exception {
        if (!update(con,"user",fields))
            return false;
        setPrimaryKey("user_key", getUserKey());
        return true;
    }

    public boolean delete(Connection con) throws Exception {
        return delete(con,"user",fields);
    }
}
