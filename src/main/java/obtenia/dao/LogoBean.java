/*
 * Holds one row of the logo table, whose image is stored as Base64 text in logo_data, and writes
 * it with SQL built by String.format and DbUtils.quoteSql. Image data is loaded from a file or a
 * stream and encoded. It is then decoded on demand into a BufferedImage, which is cached together
 * with its raw bytes. Each insert, update and delete sends a change message through
 * LogoFactoryCache so that cached beans are dropped.
 */
package obtenia.dao;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.iharder.Base64;

public final class LogoBean {

    private static Logger log = Logger.getLogger(LogoBean.class.getName());

    Integer logo_key;
    String logo_name;
    String logo_data;
    
    /**
     * Decoded image bytes and image, filled by getLogo_Image and cleared whenever new data is
     * loaded.
     */
    byte[] bbuf = null;
    BufferedImage bimage = null;

    public LogoBean() {
        setLogo_Key(null);
    }

    /**
     * crea oggetto da db
     * 
     * @throws Exception
     */
    public LogoBean(ResultSet rs) throws Exception {
        setLogo_Key(rs.getInt("logo_key"));
        setLogo_Name(rs.getString("logo_name"));
        setLogo_Data(rs.getString("logo_data"));
    }

    public void setLogo_Key(Integer x) {
        logo_key = x;
    }

    public Integer getLogo_Key() {
        return (logo_key);
    }

    public void setLogo_Name(String x) {
        logo_name = x;
    }

    public String getLogo_Name() {
        return (logo_name);
    }

    public void setLogo_Data(String x) {
        logo_data = x;
    }

    public String getLogo_Data() {
        return (logo_data);
    }

    public void setLogo_ByFilename(String filename)
	    throws Exception {
    	InputStream is = new FileInputStream(filename);
    	try {
    		setLogo_ByInputStream(is);
    	} finally {
    		is.close();
    	}
    }
    public void setLogo_ByInputStream(InputStream is)
    throws Exception {
	// The size check runs before every read, including the last one that returns -1. Loading
	// therefore fails once 83285 bytes (85333 minus one 2048-byte chunk) have been read.
	byte[] buffer = new byte[85333];
	int pos = 0;
	int rd = 2048;
	for (;;) {
	    if (pos + rd >= buffer.length) {
		throw new Exception("File too big (max " + buffer.length
		+ " bytes)");
	    }
	    int cc = is.read(buffer, pos, rd);
	    if (cc == -1)
		break;// finito
	    pos += cc;
	}
	log.fine("setLogo_ByInputStream cnt=" + pos);
	// Only the bytes actually read are encoded: a 5000-byte file leaves pos at 5000 and yields a
	// 5000-byte array.
	byte[] trim = new byte[pos];
	System.arraycopy(buffer, 0, trim, 0, pos);
	setLogo_Data(Base64.encodeBytes(trim));
	// Dropping the cached image and bytes forces the next getLogo_Image call to decode the new
	// data.
	bimage = null;
	bbuf = null;
	return;
	}
    
    public BufferedImage getLogo_Image() throws Exception {
	if (bimage != null) {
	    log.fine("cache ok " + getLogo_Name());
	    return bimage;
	}
	// logo_data must be set before this call. ImageIO.read returns null when no reader recognizes
	// the bytes; the cache then stays empty and the next call decodes again.
	byte[] b = getLogo_Data().getBytes();
	log.fine("read img data.length=" + b.length);
	bbuf = Base64.decode(b);
	ByteArrayInputStream bais = new ByteArrayInputStream(bbuf);
	bimage = ImageIO.read(bais);
	return bimage;
    }

    public byte[] getLogo_Bytes() throws Exception {
	// Called only to fill bbuf. Once an image is cached, the bytes from that same decode are
	// returned.
	getLogo_Image();
	return bbuf;
    }

    public static void createTableHsqldb(Connection dbc) throws Exception {
    final String sql = "create cached table logo ("
    	+ "   logo_key integer primary key," + "    logo_name varchar(1024),"
    		+ "    logo_data longvarchar" + " )";
    DbUtils.genericUpdate(dbc, sql);
    }

    public boolean insert(Connection dbc) throws Exception {
        if (getLogo_Key() == null) {
            // metodo da usare con le tabelle senza autoincremento
            int max_pk = DbUtils.genericSelectFirstInt(dbc, "select max(logo_key) from logo", -1);
            if (max_pk < 10)
            	max_pk = 10;
            setLogo_Key(new Integer(max_pk + 1));
        }
        String sql = String.format("insert into logo(logo_key,logo_name,logo_data) values(%d,%s,%s)", 
        		getLogo_Key(), DbUtils.quoteSql(getLogo_Name()), DbUtils.quoteSql(getLogo_Data()) );
        int cc = DbUtils.genericUpdate(dbc, sql);
        log.fine("rows=" + cc);
        // The change message is sent even when no row was affected.
        LogoFactoryCache.singleton().fireListeners();
        return (cc > 0);
    }

    public boolean update(Connection dbc) throws Exception {
        String sql = String.format( "update logo set logo_name=%s,logo_data=%s where logo_key=%d",
        		DbUtils.quoteSql(getLogo_Name()), DbUtils.quoteSql(getLogo_Data()), getLogo_Key());
        int cc = DbUtils.genericUpdate(dbc, sql);
        log.fine("rows=" + cc);
        LogoFactoryCache.singleton().fireListeners();
        return(cc > 0);
    }

    public boolean delete(Connection dbc) throws Exception {
        String sql = String.format( "delete from logo where logo_key=%d", getLogo_Key());
        log.fine("sql=" + sql);
        int cc = DbUtils.genericUpdate(dbc, sql);
        log.fine("rows=" + cc);
        LogoFactoryCache.singleton().fireListeners();
        return(cc > 0);
    }

}
