/*
 * Maps one row of the article table onto an ordered array of FieldInfo cells, with each getter and
 * setter pair bound to a fixed index in that array. A bean is built in one of three ways: from
 * defaults, from the current row of a JDBC ResultSet, or from SAX attributes. Insert, update and
 * delete pass the table name and the same array to the DaoBaseBean helpers. Stock quantity is
 * stored multiplied by art_mul_qt. setArt_real_qt raises dirty_qt on linked articles, and the next
 * insert or update then copies the quantity to every row of the linked group. The selling price
 * depends on the pricelist that ArticleCache reports as current.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * bean ArticleBean. Les colonnes art_type, art_stus, art_bitopt, etc
 * sont de type generique int qu'on peut
 * valoriser avec les constantes ART_TYPE_, ART_STUS_, ART_BITOPT_.
 */
public final
class ArticleBean extends DaoBaseBean
{
    /**
     * Per il controllo qt a magazzino: se la qt == OFF non si decrementa piu'.
     */
    public final static int ART_AVAIL_QT_OFF = -1;

    /** ART_TYPE_ prodotto normale. */
    public final static int ART_TYPE_NORMAL = 10;
    public final static int ART_TYPE_CONSTPRICE = 20;
    public final static int ART_TYPE_MODIFIER = 30;
    public final static int ART_TYPE_FREEMODIFIER = 35;
    public final static int ART_TYPE_CONSEGNADOPO = 37;
    public final static int ART_TYPE_DISCOUNTPERC = 40;
    public final static int ART_TYPE_DISCOUNTFIX = 50;
    public final static int ART_TYPE_COMPOSITE = 70;
    public final static int ART_TYPE_TAG = 80;

    /** ART_STUS_ articolo pubblico. */
    public final static int ART_STUS_OK = 10;
    /** ART_STUS_ articolo riservato. */
    public final static int ART_STUS_GUI = 20;
    /** ART_STUS_ articolo nascosto. */
    public final static int ART_STUS_HIDDEN = 70;

    /** ART_BITOPT_ articolo abilitato. */
    public final static int ART_BITOPT_ENABLED = 0x0001;
    /** ART_BITOPT_ con il listino 2 attivo usa il secondo prezzo. */
    public final static int ART_BITOPT_PRICE2 = 0x0004;
    /** ART_BITOPT_ con il listino 3 attivo usa il terzo prezzo. */
    public final static int ART_BITOPT_PRICE3 = 0x0008;
    /**
     * Each ART_BITOPT_ value is a single bit, so flags combine with | and are tested with &; bits
     * 0x0002 and 0x0010 are not named in this class.
     */
    public final static int ART_BITOPT_UNO = 0x0020;
    public final static int ART_BITOPT_PMENUOFF = 0x0040;
    public final static int ART_BITOPT_HOT_STAR = 0x0080;
    public final static int ART_BITOPT_HOT_SALE = 0x0100;
    
    public final static String MDG_PREFIX = "mdg";
    public final static String CONSEGNADOPO_PREFIX = "mcd";

     /**
     * Tabella dei campi.
     */
    private FieldInfo[] fields =
    {
         new FieldInfo("art_key")
        ,new FieldInfo("art_type")
        ,new FieldInfo("art_stus")
        ,new FieldInfo("art_area")
        ,new FieldInfo("art_shadow_csv")
        ,new FieldInfo("short_desc")
        ,new FieldInfo("art_second_desc")
        ,new FieldInfo("long_desc")
        ,new FieldInfo("art_ctag")
        ,new FieldInfo("art_sell_price1")
        ,new FieldInfo("art_sell_price2")
        ,new FieldInfo("art_sell_price3")
        ,new FieldInfo("art_rep_fisc")
        ,new FieldInfo("art_cauz_price")
        ,new FieldInfo("art_iva_perce")
        ,new FieldInfo("art_avail_qt")
        ,new FieldInfo("art_rel_qt")
        ,new FieldInfo("art_mul_qt")
        ,new FieldInfo("acc_key")
        ,new FieldInfo("art_weight")
        ,new FieldInfo("daymenu_keys")
        ,new FieldInfo("art_bitopt")
        ,new FieldInfo("art_bgcolor")
        ,new FieldInfo("art_barcode_ean13")
        ,new FieldInfo("art_coupon_max")
        ,new FieldInfo("art_coupon_crlf")
        ,new FieldInfo("art_mepoch")
    };


    /**
     * Vero se la quantita magazzino e' stata modificata e quindi bisogna aggiornare i correlati.
     */
    boolean dirty_qt = false;

    /**
     * Etichette dei valori di art_stus.
     */
    public static Map<Integer,String> art_stus_label_map()
    {
        // A raw LinkedHashMap keeps insertion order, so labels come out as public, reserved,
        // hidden; a new map is built on each call, so a caller may change it freely.
        Map rc = new LinkedHashMap();
        rc.put(ART_STUS_OK,"Pubblico");
        rc.put(ART_STUS_GUI,"Riservato");
        rc.put(ART_STUS_HIDDEN,"Nascosto");
        return rc;
    }

    /**
     * Defaults for a new article: a null key and a null weight let insert generate the key and
     * copy it into the weight. ART_AVAIL_QT_OFF turns stock counting off, and the multiplier 1
     * keeps real and stored quantity equal. art_ctag is not assigned here, and unlike the
     * ResultSet constructor this one does not call resetDirty.
     */
    public ArticleBean()
    {
        // reset all fields.
        setArt_key(null);
        setArtType(ART_TYPE_NORMAL);
        setArt_Stus(ART_STUS_OK);
        setArtArea(null);
        setArt_Shadow_Csv("");
        setShort_Desc("");
        setArt_second_desc("");
        setLong_Desc("");
        setArt_sell_price1(0);
        setArt_sell_price2(0);
        setArt_sell_price3(0);
        setArt_rep_fisc(1);
        setArt_cauz_price(0);
        setArt_iva_perce(0);
        setArt_avail_qt(ART_AVAIL_QT_OFF);
        setArt_rel_qt(0);
        setArt_mul_qt(1);
        setAccKey("");
        setArtWeight(null);
        setdaymenu_keys(null);
        setArt_Bitopt(ART_BITOPT_ENABLED);
        setArt_bgcolor(-2);
        setArt_barcode_ean13(null);
        setArt_coupon_max(null);
        setArt_coupon_crlf(null);
        setArt_mepoch(0);
    }

    /**
     * Reads the current row of rs. Under JDBC, getInt returns 0 for SQL NULL, so a null art_weight
     * or art_coupon_max comes back as 0, not null; a weight of 0 is therefore not replaced by the
     * key on a later insert or update.
     */
    public ArticleBean(ResultSet rs) throws Exception
    {
        setArt_key(rs.getInt("art_key"));
        setArtType(rs.getInt("art_type"));
        // The primary key is recorded right after the key column is read; insert and update record
        // it again after each write.
        setPrimaryKey("art_key",getArt_key());
        setArt_Stus(rs.getInt("art_stus"));
        setArtArea(rs.getInt("art_area"));
        setArt_Shadow_Csv(rs.getString("art_shadow_csv"));
        setShort_Desc(rs.getString("short_desc"));
        setArt_second_desc(rs.getString("art_second_desc"));
        setLong_Desc(rs.getString("long_desc"));
        setArtCtag(rs.getString("art_ctag"));
        setArt_sell_price1(rs.getInt("art_sell_price1"));
        setArt_sell_price2(rs.getInt("art_sell_price2"));
        setArt_sell_price3(rs.getInt("art_sell_price3"));
        setArt_rep_fisc(rs.getInt("art_rep_fisc"));
        setArt_cauz_price(rs.getInt("art_cauz_price"));
        setArt_iva_perce(rs.getInt("art_iva_perce"));
        setArt_avail_qt(rs.getInt("art_avail_qt"));
        setArt_rel_qt(rs.getInt("art_rel_qt"));
        setArt_mul_qt(rs.getInt("art_mul_qt"));
        setAccKey(rs.getString("acc_key"));
        setArtWeight(rs.getInt("art_weight"));
        setdaymenu_keys(rs.getString("daymenu_keys"));
        setArt_Bitopt(rs.getInt("art_bitopt"));
        setArt_bgcolor(rs.getInt("art_bgcolor"));
        setArt_barcode_ean13(rs.getString("art_barcode_ean13"));
        setArt_coupon_max(rs.getInt("art_coupon_max"));
        setArt_coupon_crlf(rs.getString("art_coupon_crlf"));
        setArt_mepoch(rs.getInt("art_mepoch"));
        
        // Called only after every setter has run, so the state it resets covers all fields exactly
        // as loaded.
        resetDirty(fields);
    }

    /**
     * Builds the bean from XML attributes. art_key, art_type, art_area and art_weight go through
     * new Integer, which throws NumberFormatException when the attribute is missing or not
     * numeric. Other numeric fields go through int_value_alt, whose second argument is either a
     * literal such as "1" or "-2" or another attribute name. resetDirty is not called here.
     */
    public ArticleBean(Attributes attr) throws Exception
    {
        setArt_key(new Integer(attr.getValue("art_key")));
        setArtType(new Integer(attr.getValue("art_type")));
        setPrimaryKey("art_key",getArt_key());
        setArt_Stus(int_value_alt(attr.getValue("art_stus"),"10"));
        setArtArea(new Integer(attr.getValue("art_area")));
        setArt_Shadow_Csv(attr.getValue("art_shadow_csv"));
        setShort_Desc(attr.getValue("short_desc"));
        setArt_second_desc(attr.getValue("art_second_desc"));
        setLong_Desc(attr.getValue("long_desc"));
        setArtCtag(attr.getValue("art_ctag"));
        // The second argument is the value of the attribute sell_price, so both attribute names
        // are read for price 1; cauz_price and avail_qt below are handled the same way.
        setArt_sell_price1(int_value_alt(attr.getValue("art_sell_price1"),attr.getValue("sell_price")));
        setArt_sell_price2(int_value_alt(attr.getValue("art_sell_price2")));
        setArt_sell_price3(int_value_alt(attr.getValue("art_sell_price3")));
        setArt_rep_fisc(int_value_alt(attr.getValue("art_rep_fisc"),"1"));
        setArt_cauz_price(int_value_alt(attr.getValue("art_cauz_price"),attr.getValue("cauz_price")));
        setArt_iva_perce(int_value_alt(attr.getValue("art_iva_perce")));
        setArt_avail_qt(int_value_alt(attr.getValue("art_avail_qt"),attr.getValue("avail_qt")));
        setArt_rel_qt(int_value_alt(attr.getValue("art_rel_qt")));
        setArt_mul_qt(int_value_alt(attr.getValue("art_mul_qt"),"1"));
        setAccKey(attr.getValue("acc_key"));
        setArtWeight(new Integer(attr.getValue("art_weight")));
        setdaymenu_keys(attr.getValue("daymenu_keys"));
        setArt_Bitopt(int_value_alt(attr.getValue("art_bitopt"),"1"));
        setArt_bgcolor(int_value_alt(attr.getValue("art_bgcolor"),"-2"));
        setArt_barcode_ean13(attr.getValue("art_barcode_ean13"));
        setArt_coupon_max(int_value_alt(attr.getValue("art_coupon_max"),"1"));
        setArt_coupon_crlf(attr.getValue("art_coupon_crlf"));
        // The modification time is taken from art_mepoch, with the a_mtime attribute passed as the
        // second argument.
        setArt_mepoch(epoch_value_alt(attr.getValue("art_mepoch"),attr.getValue("a_mtime")));
    }

    public String attributesString()
    {
        // Delegates to the base class with this bean's own field table.
        return attributesString(fields);
    }

    /**
     * Every accessor pair hard-wires an index into fields, from 0 for art_key to 26 for
     * art_mepoch; inserting or reordering an entry in the table means renumbering every later
     * accessor. Each getter casts the stored value to the setter's type.
     */
    public void setArt_key(Integer val)
    {
        fields[0].set(val);
    }

    public Integer getArt_key()
    {
        return (Integer)(fields[0].value);
    }

    public void setArtType(Integer val)
    {
        fields[1].set(val);
    }

    public Integer getArtType()
    {
        return (Integer)(fields[1].value);
    }

    public void setArt_Stus(Integer val)
    {
        fields[2].set(val);
    }

    public Integer getArt_Stus()
    {
        return (Integer)(fields[2].value);
    }

    public void setArtArea(Integer val)
    {
        fields[3].set(val);
    }

    public Integer getArtArea()
    {
        return (Integer)(fields[3].value);
    }

    public void setArt_Shadow_Csv(String val)
    {
        fields[4].set(val);
    }

    public String getArt_Shadow_Csv()
    {
        return (String)(fields[4].value);
    }

    public void setShort_Desc(String val)
    {
        fields[5].set(val);
    }

    public String getShort_Desc()
    {
        return (String)(fields[5].value);
    }

    public void setArt_second_desc(String val)
    {
        fields[6].set(val);
    }

    public String getArt_second_desc()
    {
        return (String)(fields[6].value);
    }

    public void setLong_Desc(String val)
    {
        fields[7].set(val);
    }

    public String getLong_Desc()
    {
        return (String)(fields[7].value);
    }

    public void setArtCtag(String val)
    {
        fields[8].set(val);
    }

    public String getArtCtag()
    {
        return (String)(fields[8].value);
    }

    public void setArt_sell_price1(Integer val)
    {
        fields[9].set(val);
    }

    public Integer getArt_sell_price1()
    {
        return (Integer)(fields[9].value);
    }

    public void setArt_sell_price2(Integer val)
    {
        fields[10].set(val);
    }

    public Integer getArt_sell_price2()
    {
        return (Integer)(fields[10].value);
    }

    public void setArt_sell_price3(Integer val)
    {
        fields[11].set(val);
    }

    public Integer getArt_sell_price3()
    {
        return (Integer)(fields[11].value);
    }

    public void setArt_rep_fisc(Integer val)
    {
        fields[12].set(val);
    }

    public Integer getArt_rep_fisc()
    {
        return (Integer)(fields[12].value);
    }

    public void setArt_cauz_price(Integer val)
    {
        fields[13].set(val);
    }

    public Integer getArt_cauz_price()
    {
        return (Integer)(fields[13].value);
    }

    public void setArt_iva_perce(Integer val)
    {
        fields[14].set(val);
    }

    public Integer getArt_iva_perce()
    {
        return (Integer)(fields[14].value);
    }

    public void setArt_avail_qt(Integer val)
    {
        fields[15].set(val);
    }

    public Integer getArt_avail_qt()
    {
        return (Integer)(fields[15].value);
    }

    public void setArt_rel_qt(Integer val)
    {
        fields[16].set(val);
    }

    public Integer getArt_rel_qt()
    {
        return (Integer)(fields[16].value);
    }

    public void setArt_mul_qt(Integer val)
    {
        fields[17].set(val);
    }

    public Integer getArt_mul_qt()
    {
        return (Integer)(fields[17].value);
    }

    public void setAccKey(String val)
    {
        fields[18].set(val);
    }

    public String getAccKey()
    {
        return (String)(fields[18].value);
    }

    public void setArtWeight(Integer val)
    {
        fields[19].set(val);
    }

    public Integer getArtWeight()
    {
        return (Integer)(fields[19].value);
    }

    public void setdaymenu_keys(String val)
    {
        fields[20].set(val);
    }

    public String getdaymenu_keys()
    {
        return (String)(fields[20].value);
    }

    public void setArt_Bitopt(Integer val)
    {
        fields[21].set(val);
    }

    public Integer getArt_Bitopt()
    {
        return (Integer)(fields[21].value);
    }

    public void setArt_bgcolor(Integer val)
    {
        fields[22].set(val);
    }

    public Integer getArt_bgcolor()
    {
        return (Integer)(fields[22].value);
    }

    public void setArt_barcode_ean13(String val)
    {
        fields[23].set(val);
    }

    public String getArt_barcode_ean13()
    {
        return (String)(fields[23].value);
    }

    public void setArt_coupon_max(Integer val)
    {
        fields[24].set(val);
    }

    public Integer getArt_coupon_max()
    {
        return (Integer)(fields[24].value);
    }

    public void setArt_coupon_crlf(String val)
    {
        fields[25].set(val);
    }

    public String getArt_coupon_crlf()
    {
        return (String)(fields[25].value);
    }

    /**
     * Momento dell'ultima modifica.
     * @param val un'epoch dataora in secondi.
     */
    public void setArt_mepoch(Integer val)
    {
        fields[26].set(val);
    }

    /**
     * Momento dell'ultima modifica.
     * @return un'epoch dataora in secondi.
     */
    public Integer getArt_mepoch()
    {
        return (Integer)(fields[26].value);
    }

    /**
     * Tests bit 0x0001. Auto-unboxing throws NullPointerException if art_bitopt is null.
     */
    public boolean isArt_Enabled()
    {
        return (getArt_Bitopt() & ART_BITOPT_ENABLED) > 0;
    }
    
    /**
     * Only a stored quantity of exactly 0 counts as sold out, so ART_AVAIL_QT_OFF (-1) reports
     * stock as available.
     */
    public boolean isArt_Qtavaiable()
    {
        return getArt_avail_qt() != 0;
    }
    
    /**
     * Since ART_BITOPT_ENABLED is bit 0, adding 1 when the bit is clear sets it without a carry,
     * and subtracting 1 when it is set clears it. For example, 0x0104 becomes 0x0105 and back. All
     * other bits stay untouched.
     */
    public void setArt_Enabled(boolean enabled)
    {
        int myOpt = getArt_Bitopt();
        boolean wasEnabled = (myOpt & ART_BITOPT_ENABLED) > 0;
        if(enabled)
        {
            if(!wasEnabled) myOpt++;
        }
        else
        {
            if(wasEnabled) myOpt--;
        }
        setArt_Bitopt(myOpt);
    }

    /**
     * True only when the article is enabled and its stored quantity is not 0.
     */
    public boolean isAvaiable()
    {
        return isArt_Enabled() && isArt_Qtavaiable();
    }

    /**
     * Ritorna il prezzo giusto per il listino corrente.
     */
    public Integer getArt_sell_priceX()
    {
        // Stays 0 if the cache lookup throws, and the catch below swallows the exception, so price
        // 1 is used on any failure.
        int myPricelist = 0;
        try
        {
            myPricelist = ArticleCache.singleton().menu_pricelist_current;
        }
        catch(Exception ex)
        {
        }

        // Pricelist 2 with bitopt 0x0005 returns price 2; pricelist 2 with bitopt 0x0001 falls
        // through to price 1; pricelists 0, 1 or any other value always give price 1.
        if(myPricelist == 2)
        {
            if((getArt_Bitopt() & ART_BITOPT_PRICE2) > 0)
                return getArt_sell_price2();
        }
        else if(myPricelist == 3)
        {
            if((getArt_Bitopt() & ART_BITOPT_PRICE3) > 0)
                return getArt_sell_price3();
        }

        return getArt_sell_price1();
    }

    /**
     * Tiene presente il fattore moltiplicativo della qt magazzino (default 1):
     * ritorna la qt magazzino divisa per il moltiplicatore.
     */
    public int getArt_real_qt()
    {
        // Example: a stored 25 with a multiplier of 10 gives 2, because integer division drops the
        // remainder. A stored -1 (off) or 0 is returned unchanged. A multiplier of 0 or 1 skips
        // the division, which also avoids dividing by zero.
        int tmp = getArt_avail_qt();
        int mul = getArt_mul_qt();
        if(tmp > 0 && mul > 1)
        {
            tmp = tmp / mul;
        }
        return tmp;
    }
    
    /**
     * Inverse of getArt_real_qt. ART_AVAIL_QT_OFF passes through unmultiplied, so stock counting
     * stays off.
     */
    public void setArt_real_qt(int new_qt)
    {
        int new_real_qt = 0;
        int mul = getArt_mul_qt();
        if(new_qt == ART_AVAIL_QT_OFF)
            new_real_qt = ART_AVAIL_QT_OFF;
        else
        {
            // Example: new_qt 3 with multiplier 10 gives 30.
            new_real_qt = mul > 1 ? new_qt * mul : new_qt;

            // Se avevo dello scarto lo riassegno.
            if(mul > 1)
            {
                // Keeps the remainder the division dropped. With an old stored 25 the remainder is
                // 5, so 30 becomes 35, and reading back still gives 3. A negative old value gives
                // a non-positive remainder and adds nothing.
                int tmp = getArt_avail_qt().intValue() % mul;
                if(tmp > 0) new_real_qt += tmp;
            }
        }
        
        // After storing, dirty_qt is raised only when art_rel_qt is positive, so that the next
        // insert or update pushes the quantity to the linked articles.
        setArt_avail_qt(new_real_qt);

        // Se sono un correlato devo aggiornare tutti gli altri correlati art_rel_qt.
        if(getArt_rel_qt() > 0) dirty_qt = true;
    }

    public static void createTableHsqldb(Connection con) throws Exception
    {
        // The columns art_flag, art_custstr1 and art_custint2 are created but are absent from
        // fields, so this bean never reads or writes them. art_area is declared not null.
        String query = "create table article (" +
                "   art_key integer primary key, " +
                "   art_type integer, " +
                "   art_stus smallint, " +
                "   art_area integer not null, " +
                "   art_shadow_csv varchar(1024), " +
                "   short_desc varchar(1024), " +
                "   art_second_desc varchar(1024), " +
                "   long_desc varchar(1024), " +
                "   art_ctag varchar(1024), " +
                "   art_sell_price1 integer, " +
                "   art_sell_price2 integer, " +
                "   art_sell_price3 integer, " +
                "   art_rep_fisc smallint, " +
                "   art_cauz_price integer, " +
                "   art_iva_perce integer, " +
                "   art_avail_qt integer, " +
                "   art_rel_qt integer, " +
                "   art_mul_qt smallint, " +
                "   acc_key varchar(1024), " +
                "   art_weight integer, " +
                "   daymenu_keys varchar(1024), " +
                "   art_bitopt integer, " +
                "   art_bgcolor integer, " +
                "   art_barcode_ean13 varchar(1024), " +
                " \tart_coupon_max smallint, " +
                "\tart_coupon_crlf varchar(2048), " +
                "   art_flag integer, " +
                "   art_custstr1 varchar(1024), " +
                "   art_custint2 integer, " +
                "   art_mepoch integer " +
                ")";

        DbUtils.genericUpdate(con,query);
    }

    /**
     * Se manca la chiave ne genera una univoca prendendo il max esistente
     * (minimo 10) e facendo + 1.
     */
    @Override
    public boolean insert(Connection con) throws Exception
    {
        if(getArt_key() == null)
        {
            // The fallback is -1. Any maximum below 10 is raised to 10, so the first generated key
            // is 11; with a maximum of 42 the new key is 43.
            int val = DbUtils.genericSelectFirstInt(con,"select max(art_key) from article",-1);
            if(val < 10) val = 10;
            setArt_key(val+1);
        }
        // The weight defaults to the key, so this must run after key generation.
        if(getArtWeight() == null)
            setArtWeight(getArt_key());

        // Stamped with the current time in whole seconds, cast to int just before the write.
        setArt_mepoch((int)(System.currentTimeMillis() / 1000));
        
        // On failure it returns before propagation, so dirty_qt stays set for the next attempt.
        if(!insert(con, "article",fields)) return false;


        // Recorded after the write, because the key may have just been generated above.
        setPrimaryKey("art_key",getArt_key());

        // Propaga la quantita' ai correlati se modificata.
        if(dirty_qt)
        {
            // Runs after this row is written, and the flag is cleared only afterwards; if
            // propagation throws, dirty_qt stays true.
            aggiorna_le_quantita_dei_correlati(con);
            dirty_qt = false;
        }
        
        return true;
    }

    @Override
    public boolean update(Connection con) throws Exception
    {
        if(getArtWeight() == null)
            setArtWeight(getArt_key());

        setArt_mepoch((int)(System.currentTimeMillis() / 1000));
        
        // Same order as insert: stamp the time, write the row, record the key, then propagate any
        // pending quantity.
        if(!update(con, "article",fields)) return false;
        
        setPrimaryKey("art_key",getArt_key());

        // Propaga la quantita' ai correlati se modificata.
        if(dirty_qt)
        {
            aggiorna_le_quantita_dei_correlati(con);
            dirty_qt = false;
        }
        
        return true;
    }
    
    @Override
    public boolean delete(Connection con) throws Exception
    {
        // A pending quantity change is dropped, not propagated, when the article is deleted.
        if(dirty_qt)
        {
            dirty_qt = false;
        }

        return delete(con,"article",fields);
    }

    /**
     * Imposta la qt magazzino di questo articolo sul boss e su tutti i correlati
     * che puntano a lui tramite art_rel_qt.
     */
    void aggiorna_le_quantita_dei_correlati(Connection con) throws Exception
    {
        // Unboxing throws NullPointerException if the key, quantity or rel_qt is null.
        int art_key = getArt_key();
        int avail_qt = getArt_avail_qt();
        int rel_qt = getArt_rel_qt();
        // An article whose art_rel_qt is not positive is the group's boss, and its own key serves
        // as the group id.
        if(rel_qt <= 0) rel_qt = art_key; // boss.
        
        // Example: article 12 with art_rel_qt 5 and quantity 30 sets 30 on row 12, on boss row 5,
        // and on every row whose art_rel_qt is 5. For a boss with key 5, the first two conditions
        // match the same row.
        DbUtils.genericUpdate(con,
                               "update article set art_avail_qt=" + avail_qt +
                               " where (art_key=" + art_key +
                               " or art_key=" + rel_qt +
                               " or art_rel_qt=" + rel_qt + ")");
    }

    public ArticleBean new_articlebean_by_clone()
    {
        // Copies fields up to art_bitopt into a fresh default bean. The key stays null, so insert
        // generates a new one. art_bgcolor, barcode, coupon fields and art_mepoch keep the
        // constructor defaults, and dirty_qt is not carried over. The weight is copied, so it is
        // not re-derived from the new key.
        ArticleBean rc = new ArticleBean();
        rc.setArtType(getArtType());
        rc.setArt_Stus(getArt_Stus());
        rc.setArtArea(getArtArea());
        rc.setArt_Shadow_Csv(getArt_Shadow_Csv());
        rc.setShort_Desc(getShort_Desc());
        rc.setArt_second_desc(getArt_second_desc());
        rc.setLong_Desc(getLong_Desc());
        rc.setArtCtag(getArtCtag());
        rc.setArt_sell_price1(getArt_sell_price1());
        rc.setArt_sell_price2(getArt_sell_price2());
        rc.setArt_sell_price3(getArt_sell_price3());
        rc.setArt_rep_fisc(getArt_rep_fisc());
        rc.setArt_cauz_price(getArt_cauz_price());
        rc.setArt_iva_perce(getArt_iva_perce());
        rc.setArt_avail_qt(getArt_avail_qt());
        rc.setArt_rel_qt(getArt_rel_qt());
        rc.setArt_mul_qt(getArt_mul_qt());
        rc.setAccKey(getAccKey());
        rc.setArtWeight(getArtWeight());
        rc.setdaymenu_keys(getdaymenu_keys());
        rc.setArt_Bitopt(getArt_Bitopt());

        return rc;
    }
}
