/*
 * Holds one printer configuration row as a fixed array of 32 FieldInfo slots, and every typed
 * getter and setter reads or writes one slot by its hard-coded index. A bean is filled from
 * built-in defaults, a JDBC row, SAX attributes or another bean, and the DaoBaseBean helpers for
 * insert, update, delete and attribute output all receive the same slot array together with the
 * table name "printer". Bit flags in prn_bitopt and the language file name in prn_plang drive the
 * boolean predicates. Ticket styles are kept as JSON text and converted to and from a map on
 * demand.
 */
package obtenia.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public final class PrinterBean extends DaoBaseBean {
	private static Logger log = Logger.getLogger(PrinterBean.class.getName());

	public static final int PRN_BITOPT_SYSTEM=0x2;

	/** bit di debug della stampa */
	public static final int PRN_BITOPT_DEBUGMODE=0x4;
	
	/** comandi forzati */
	public static final int PRN_BITOPT_FORCECUT2=0x20;
	public static final int PRN_BITOPT_FORCEDRAWER=0x40;
	
	/** bit di attivazione comande */
	public static final int PRN_BITOPT_ENABLED=0x80;

	/** bit di abilitazione del notch */
	public static final int PRN_BITOPT_NOTCH=0x100;
	
	/** codici di linguaggio */
	public static final int PRN_PLANG_GD=0;
	/**
	 * Language codes are indexes into PRN_PLANG_LIST and PRN_PLANG_LABELS, which both have seven
	 * entries: 0 is esc_gd, 1 is esc_pos, 5 is esc_wpos1 and 6 is esc_rch1.
	 */
	public static final int PRN_PLANG_TERM=1;
	public static final int PRN_PLANG_WPOS1=5;
	public static final int PRN_PLANG_RCH1=6;

	/** file del linguaggio della stampante */
	public static final String[] PRN_PLANG_LIST={"esc_gd.properties","esc_pos.properties","esc_ascii.properties","esc_xonxoff_nf.properties","esc_xonxoff_mf.properties","esc_wpos1.properties","esc_rch1.properties"};
		
	/** label del tipo di lingua */
	public static final String[] PRN_PLANG_LABELS={"Stampante grafica","Stampante termica (esc/pos)","Stampante ascii","Stampante NON fiscale (xon/xoff)","Stampante fiscale (xon/xoff)","Stampante fiscale (Wpos1)","Stampante fiscale (RCH)"};

	/** modelli di interruzione del ticket */
	public static final String[] PRN_BREAK_LIST={"ticket_continue.jssp","ticket_area.jssp","ticket_article.jssp","ticket_unit.jssp"};

	
	/**
	 * Slot order is a contract: each accessor uses a fixed index, the copy constructor copies by
	 * index, and the base helpers take column names from these entries, so adding or moving a slot
	 * means renumbering every accessor that follows it.
	 */
	private FieldInfo[] fields = {
			new FieldInfo("prn_key"),					//  0
			new FieldInfo("prn_namedesc"),					//  1
			new FieldInfo("prn_driver"),					//  2
			new FieldInfo("prn_hostname"),					//  3
			new FieldInfo("prn_plang"),					//  4
			new FieldInfo("prn_break"),					//  5
			new FieldInfo("prn_areas"),					//  6
			new FieldInfo("prn_seats"),					//  7
			new FieldInfo("prn_docs"),					//  8
			new FieldInfo("prn_tstyle_json"),					//  9
			new FieldInfo("prn_notice"),					// 10
			new FieldInfo("prn_hexinit"),					// 11
			new FieldInfo("prn_fontjson"),					// 12
			new FieldInfo("prn_pagejson"),					// 13
			new FieldInfo("prn_gdlines"),					// 14
			new FieldInfo("prn_ftlines"),					// 15
			new FieldInfo("prn_sleep_secs"),				// 16
			new FieldInfo("prn_bitopt"),					// 17
			new FieldInfo("prn_logopos_json"),				// 18
			new FieldInfo("prn_wpos1_workdir"),				// 19
			new FieldInfo("prn_wpos1_password"),				// 20
			new FieldInfo("prn_wpos1_retry_secs"),				// 21
			new FieldInfo("prn_wpos1_com_id"),				// 22
			new FieldInfo("prn_wpos1_cnp_tend"),				// 23
			new FieldInfo("prn_rch1_tosend"),				// 24
			new FieldInfo("prn_rch1_modello"),				// 25
			new FieldInfo("prn_rch1_retry_secs"),				// 26
			new FieldInfo("prn_rch1_paga_contanti"),			// 27
			new FieldInfo("prn_rch1_paga_elettro"),				// 28
			new FieldInfo("prn_rch1_paga_nonrisc"),				// 29
			new FieldInfo("prn_custstr1"),					// 30
			new FieldInfo("prn_custint2"),					// 31
	};

	/** nuova stampante con i valori predefiniti */
	public PrinterBean() {
		// Leaves the key empty, so insert assigns the next free key on the first save.
		setPrn_key(null);
		// Default flags are 0x80|0x20|0x40 = 0xE0 (224): enabled, with forced cut and drawer, and
		// with debug and notch off.
		setPrn_Bitopt(PRN_BITOPT_ENABLED | PRN_BITOPT_FORCECUT2 | PRN_BITOPT_FORCEDRAWER);
		// Default page geometry is stored as JSON text; nothing in this class parses it.
		setPrn_pagejson("{\"ImageableY\":8.503937007874015,\"ImageableX\":5.669291338582677,\"Height\":1546.2992125984251,\"Orientation\":1,\"Width\":225.63779527559055,\"ImageableWidth\":214.29921259842519,\"ImageableHeight\":1529.291338582677}");
		// The style defaults are all negative except ps_avp, which is 0; setPrn_tstyle_map drops
		// zero entries, so ps_avp disappears after a round trip through the map.
		setPrn_tstyle_json("{\"ps_partyname\":-2,\"ps_notice\":-1,\"ps_tavolo\":-2,\"ps_reparto\":-5,\"ps_progressivo\":-2,\"ps_riga\":-3,\"ps_avp\":0,\"ps_varia\":-4,\"ps_prezzo\":-4,\"ps_totale\":-3,\"ps_footers\":-1}");
	}

	/** carica la stampante dalla riga del database */
	public PrinterBean(ResultSet rs) throws Exception {
		// JDBC getInt returns 0 for SQL NULL, so an empty numeric column loads as 0, not null; the
		// int is autoboxed into the Integer setters.
		setPrn_key(rs.getInt("prn_key"));
		// Records the loaded key through setPrimaryKey, which insert and update also call after a
		// successful write.
		setPrimaryKey("prn_key", getPrn_key());
		setPrn_namedesc(rs.getString("prn_namedesc"));
		setPrn_driver(rs.getString("prn_driver"));
		setPrn_hostname(rs.getString("prn_hostname"));
		setPrn_plang(rs.getString("prn_plang"));
		setPrn_break(rs.getString("prn_break"));
		setPrn_areas(rs.getString("prn_areas"));
		setPrn_seats(rs.getString("prn_seats"));
		setPrn_docs(rs.getString("prn_docs"));
		setPrn_tstyle_json(rs.getString("prn_tstyle_json"));
		// The prn_notice column goes to slot 10 through setNotice, whose name has no prn_ prefix.
		setNotice(rs.getString("prn_notice"));
		setPrn_fontjson(rs.getString("prn_fontjson"));
		setPrn_pagejson(rs.getString("prn_pagejson"));
		setPrn_gdlines(rs.getInt("prn_gdlines"));
		setPrn_ftlines(rs.getInt("prn_ftlines"));
		setPrn_sleep_secs(rs.getInt("prn_sleep_secs"));
		setPrn_Hexinit(rs.getString("prn_hexinit"));
		setPrn_Bitopt(rs.getInt("prn_bitopt"));
		setPrn_logopos_json(rs.getString("prn_logopos_json"));
		setPrn_wpos1_workdir(rs.getString("prn_wpos1_workdir"));
		setPrn_wpos1_password(rs.getString("prn_wpos1_password"));
		setPrn_wpos1_retry_secs(rs.getInt("prn_wpos1_retry_secs"));
		setPrn_wpos1_com_id(rs.getInt("prn_wpos1_com_id"));
		setPrn_wpos1_cnp_tend(rs.getInt("prn_wpos1_cnp_tend"));
		setPrn_rch1_tosend(rs.getString("prn_rch1_tosend"));
		setPrn_rch1_modello(rs.getString("prn_rch1_modello"));
		setPrn_rch1_retry_secs(rs.getInt("prn_rch1_retry_secs"));
		setPrn_rch1_paga_contanti(rs.getInt("prn_rch1_paga_contanti"));
		setPrn_rch1_paga_elettro(rs.getInt("prn_rch1_paga_elettro"));
		setPrn_rch1_paga_nonrisc(rs.getInt("prn_rch1_paga_nonrisc"));
		setPrn_custstr1(rs.getString("prn_custstr1"));
		// The prn_custint2 column is stored through setPrn_custstr2, which takes an Integer.
		setPrn_custstr2(rs.getInt("prn_custint2"));
		// Resets the dirty state of the whole slot array after every setter has run; the XML and
		// copy constructors do not make this call.
		resetDirty(fields);
	}
	
	/** lancia il cloning */
	public PrinterBean(PrinterBean one) throws Exception {
		// The loop below starts at index 1, so the copy keeps a null key, is not given a primary
		// key, and gets a fresh key from insert.
		setPrn_key(null);
		for (int i=1; i<fields.length; i++)  {
			fields[i].set(one.fields[i].value);
		}
	}
	
	/** carica la stampante dagli attributi xml */
	public PrinterBean(Attributes att) throws Exception {
		// SAX getValue returns null for an absent attribute, so a missing text attribute becomes a
		// null slot; numeric attributes go through int_value_alt before reaching the Integer
		// setters.
		setPrn_key(int_value_alt(att.getValue("prn_key")));
		setPrimaryKey("prn_key", getPrn_key());
		setPrn_namedesc(att.getValue("prn_namedesc"));
		setPrn_driver(att.getValue("prn_driver"));
		setPrn_hostname(att.getValue("prn_hostname"));
		setPrn_plang(att.getValue("prn_plang"));
		setPrn_break(att.getValue("prn_break"));
		setPrn_areas(att.getValue("prn_areas"));
		setPrn_seats(att.getValue("prn_seats"));
		setPrn_docs(att.getValue("prn_docs"));
		setPrn_tstyle_json(att.getValue("prn_tstyle_json"));
		setNotice(att.getValue("prn_notice"));
		setPrn_fontjson(att.getValue("prn_fontjson"));
		setPrn_pagejson(att.getValue("prn_pagejson"));
		setPrn_gdlines(int_value_alt(att.getValue("prn_gdlines")));
		setPrn_ftlines(int_value_alt(att.getValue("prn_ftlines")));
		setPrn_sleep_secs(int_value_alt(att.getValue("prn_sleep_secs")));
		setPrn_Hexinit(att.getValue("prn_hexinit"));
		setPrn_Bitopt(int_value_alt(att.getValue("prn_bitopt")));
		setPrn_logopos_json(att.getValue("prn_logopos_json"));
		setPrn_wpos1_workdir(att.getValue("prn_wpos1_workdir"));
		setPrn_wpos1_password(att.getValue("prn_wpos1_password"));
		setPrn_wpos1_retry_secs(int_value_alt(att.getValue("prn_wpos1_retry_secs")));
		setPrn_wpos1_com_id(int_value_alt(att.getValue("prn_wpos1_com_id")));
		setPrn_wpos1_cnp_tend(int_value_alt(att.getValue("prn_wpos1_cnp_tend")));
		setPrn_rch1_tosend(att.getValue("prn_rch1_tosend"));
		setPrn_rch1_modello(att.getValue("prn_rch1_modello"));
		setPrn_rch1_retry_secs(int_value_alt(att.getValue("prn_rch1_retry_secs")));
		setPrn_rch1_paga_contanti(int_value_alt(att.getValue("prn_rch1_paga_contanti")));
		setPrn_rch1_paga_elettro(int_value_alt(att.getValue("prn_rch1_paga_elettro")));
		setPrn_rch1_paga_nonrisc(int_value_alt(att.getValue("prn_rch1_paga_nonrisc")));
		setPrn_custstr1(att.getValue("prn_custstr1"));
		setPrn_custstr2(int_value_alt(att.getValue("prn_custint2")));
	}
	
	/**
	 * Delegates to the DaoBaseBean helper with this bean's slot array.
	 */
	public String attributesString() {
		return attributesString(fields);
	}

	/**
	 * A null key marks a bean that has not yet been given a key; insert checks for that.
	 */
	public void setPrn_key(Integer v) { fields[0].set(v); }
	/** chiave primaria */
	public Integer getPrn_key() { return (Integer) fields[0].value; }

	/** descrizione della stampante */
	public void setPrn_namedesc(String v) { fields[1].set(v); }
	public String getPrn_namedesc() { return (String) fields[1].value; }

	/** nome del driver della stampa */
	public void setPrn_driver(String v) { fields[2].set(v); }
	public String getPrn_driver() { return (String) fields[2].value; }
	
	/** hostname a cui appartiene la stampante */
	public void setPrn_hostname(String v) { fields[3].set(v); }
	/** nome host per filtrare le stampanti */
	public String getPrn_hostname() { return (String) fields[3].value; }

	/** file per il linguaggio della stampante */
	public void setPrn_plang(String v) { fields[4].set(v); }
	/** linguaggio che processa la stampante */
	public String getPrn_plang() { return (String) fields[4].value; }
	
	/** interruzioni del ticket */
	public void setPrn_break(String v) { fields[5].set(v); }
	/** interruzioni */
	public String getPrn_break() { return (String) fields[5].value; }

	/** area da scegliere per la stampa */
	public void setPrn_areas(String v) { fields[6].set(v); }
	/** aree di stampa */
	public String getPrn_areas() { return (String) fields[6].value; }

	/** tavoli da scegliere per la stampa */
	public void setPrn_seats(String v) { fields[7].set(v); }
	/** tavoli */
	public String getPrn_seats() { return (String) fields[7].value; }

	/** documenti stampabili da questa stampante */
	public void setPrn_docs(String v) { fields[8].set(v); }
	/** documenti stampabili da questa stampante */
	public String getPrn_docs() { return (String) fields[8].value; }

	/** stili del ticket in json */
	public void setPrn_tstyle_json(String v) { fields[9].set(v); }
	/** stili del ticket in json */
	public String getPrn_tstyle_json() { return (String) fields[9].value; }

	/**
	 * Slot 10 holds the prn_notice column.
	 */
	public void setNotice(String v) { fields[10].set(v); }
	public String getNotice() { return (String) fields[10].value; }
	
	/** stringhe hex in inizializzazione */
	public void setPrn_Hexinit(String v) { fields[11].set(v); }
	/** stringhe hex */
	public String getPrn_Hexinit() { return (String) fields[11].value; }
	
	/** configurazione fonts */
	public void setPrn_fontjson(String v) { fields[12].set(v); }
	/** fonts */
	public String getPrn_fontjson() { return (String) fields[12].value; }
	
	/** configurazione pagine */
	public void setPrn_pagejson(String v) { fields[13].set(v); }
	/** pagine */
	public String getPrn_pagejson() { return (String) fields[13].value; }
	
	public void setPrn_gdlines(Integer v) { fields[14].set(v); }
	public Integer getPrn_gdlines() { return (Integer) fields[14].value; }
	
	public void setPrn_ftlines(Integer v) { fields[15].set(v); }
	public Integer getPrn_ftlines() { return (Integer) fields[15].value; }

	public void setPrn_sleep_secs(Integer v) { fields[16].set(v); }
	public Integer getPrn_sleep_secs() { return (Integer) fields[16].value; }
	
	/**
	 * prn_bitopt is a bit mask built from the PRN_BITOPT_ constants; hasPrn_Bitopt and
	 * isPrn_Enabled unbox it, so a null value makes them throw NullPointerException.
	 */
	public void setPrn_Bitopt(Integer v) { fields[17].set(v); }
	public Integer getPrn_Bitopt() { return (Integer) fields[17].value; }

	/** configurazione logo */
	public void setPrn_logopos_json(String v) { fields[18].set(v); }
	/** logo */
	public String getPrn_logopos_json() { return (String) fields[18].value; }

	public void setPrn_wpos1_workdir(String v) { fields[19].set(v); }
	public String getPrn_wpos1_workdir() { return (String) fields[19].value; }

	/**
	 * Read and written as plain text, like every other slot.
	 */
	public void setPrn_wpos1_password(String v) { fields[20].set(v); }
	public String getPrn_wpos1_password() { return (String) fields[20].value; }

	public void setPrn_wpos1_retry_secs(Integer v) { fields[21].set(v); }
	public Integer getPrn_wpos1_retry_secs() { return (Integer) fields[21].value; }
	
	public void setPrn_wpos1_com_id(Integer v) { fields[22].set(v); }
	public Integer getPrn_wpos1_com_id() { return (Integer) fields[22].value; }
	
	public void setPrn_wpos1_cnp_tend(Integer v) { fields[23].set(v); }
	public Integer getPrn_wpos1_cnp_tend() { return (Integer) fields[23].value; }

	public void setPrn_rch1_tosend(String v) { fields[24].set(v); }
	public String getPrn_rch1_tosend() { return (String) fields[24].value; }
	
	public void setPrn_rch1_modello(String v) { fields[25].set(v); }
	public String getPrn_rch1_modello() { return (String) fields[25].value; }

	public void setPrn_rch1_retry_secs(Integer v) { fields[26].set(v); }
	public Integer getPrn_rch1_retry_secs() { return (Integer) fields[26].value; }

	public void setPrn_rch1_paga_contanti(Integer v) { fields[27].set(v); }
	public Integer getPrn_rch1_paga_contanti() { return (Integer) fields[27].value; }

	public void setPrn_rch1_paga_elettro(Integer v) { fields[28].set(v); }
	public Integer getPrn_rch1_paga_elettro() { return (Integer) fields[28].value; }

	public void setPrn_rch1_paga_nonrisc(Integer v) { fields[29].set(v); }
	public Integer getPrn_rch1_paga_nonrisc() { return (Integer) fields[29].value; }
	
	public void setPrn_custstr1(String v) { fields[30].set(v); }
	public String getPrn_custstr1() { return (String) fields[30].value; }

	/**
	 * Backs the prn_custint2 column despite the str in its name.
	 */
	public void setPrn_custstr2(Integer v) { fields[31].set(v); }
	public Integer getPrn_custstr2() { return (Integer) fields[31].value; }
	
	/**
	 * True when any bit of the mask is set: with the default 0xE0 and mask 0x20|0x100, 0xE0 &
	 * 0x120 = 0x20, which is greater than 0, so the result is true.
	 */
	public boolean hasPrn_Bitopt(int bitopt) {
		return (getPrn_Bitopt() & bitopt)>0;
	}
	
	/** false se esclusa */
	public boolean isPrn_docs_comande() {
		// An empty or null document list accepts every document. Otherwise the list is wrapped in
		// commas so that code 1 matches whole entries only: "12,1" becomes ",12,1," and matches,
		// while "12" becomes ",12," and does not. Spaces around commas prevent a match.
		return getPrn_docs()==null || getPrn_docs().equals("") || ("," + getPrn_docs() + ",").indexOf(",1,") != -1;
	}

	/** false se esclusa */
	public boolean isPrn_docs_altro() {
		// Same comma-wrapped check as isPrn_docs_comande, for document code 2.
		return getPrn_docs()==null || getPrn_docs().equals("") || ("," + getPrn_docs() + ",").indexOf(",2,") != -1;
	}

	/** false se non abilitata */
	public boolean isPrn_Enabled() {
		// Equivalent to hasPrn_Bitopt(PRN_BITOPT_ENABLED).
		return (getPrn_Bitopt() & PRN_BITOPT_ENABLED) > 0;
	}
	
	/** true se grafica */
	public boolean isPrnGd() {
		// Prefix test on the language file name, so a null prn_plang throws NullPointerException
		// here and in the other language predicates.
		return getPrn_plang().startsWith("esc_gd");
	}
	
	/** true se termica */
	public boolean isPrnPos() {
		return getPrn_plang().startsWith("esc_pos");
	}
	
	/** true se fiscale wpos1 */
	public boolean isPrnWpos1() {
		// Matches the full file name at index 5 of PRN_PLANG_LIST.
		return getPrn_plang().startsWith("esc_wpos1.properties");
	}

	/** true se fiscale rch */
	public boolean isPrnRch1() {
		// Matches the full file name at index 6 of PRN_PLANG_LIST.
		return getPrn_plang().startsWith("esc_rch1.properties");
	}
	
	/** true se fiscale xon-xoff */
	public boolean isPrnXonxoff_mf() {
		return getPrn_plang().startsWith("esc_xonxoff_mf.properties");
	}
	
	/** true se fiscale */
	public boolean isPrn_fiscale() {
		// The fiscal languages are indexes 4, 5 and 6 of PRN_PLANG_LIST; esc_xonxoff_nf at index 3
		// is not fiscal.
		return getPrn_plang().startsWith("esc_xonxoff_mf.properties")
				|| getPrn_plang().startsWith("esc_wpos1.properties")
				|| getPrn_plang().startsWith("esc_rch1.properties");
	}
	
	/** ritorna tutti i blocchi specificati */
	public Map<String,Integer> getPrn_tstyle_map() throws Exception {
		// Null or empty JSON yields an empty map, and malformed JSON throws from the JSONObject
		// constructor.
		String json=getPrn_tstyle_json();
		Map<String,Integer> map=new HashMap<String,Integer>();
		if (json!=null && !json.equals("")) {
			JSONObject cfg=new JSONObject(json);
			// JSONObject.getNames returns null for an object with no keys, so the length check
			// keeps the loop from iterating over null.
			if (cfg!=null && cfg.length()>0) {
				for (String key : JSONObject.getNames(cfg)) {
					// optInt falls back to 0 for a value that is not numeric, so {"ps_riga":"x"}
					// maps ps_riga to 0.
					map.put(key,cfg.optInt(key,0));
				}
			}
		}
		return map;
	}
	
	/** salva tutti i blocchi diversi da zero */
	public void setPrn_tstyle_map(Map<String,Integer> map) throws Exception {
		JSONObject cfg=new JSONObject();
		for (Iterator<String> it=map.keySet().iterator(); it.hasNext(); ) {
			String k=it.next();
			Integer v=map.get(k);
			// Null and zero entries are left out, so {ps_riga=-3, ps_avp=0} is saved as
			// {"ps_riga":-3}, and an empty map is saved as "{}".
			if (v!=null && v.intValue()!=0) cfg.put(k,v);
		}
		setPrn_tstyle_json(cfg.toString());
	}
	
	/** crea la tabella printer su hsqldb */
	public static void createTableHsqldb(Connection conn) throws Exception {
		// Columns are listed in a different order from the slot array; this works because rows are
		// read by column name. Every slot name has a matching column here.
		DbUtils.genericUpdate(conn,
				"create table printer ("
			   +"   prn_key integer primary key, "
			   +"   prn_namedesc varchar(1024), "
			   +"   prn_plang varchar(1024), "
			   +"   prn_hostname varchar(1024), "
			   +"   prn_driver varchar(1024), "
			   +"   prn_break varchar(1024), "
			   +"   prn_areas varchar(1024), "
			   +"   prn_seats varchar(1024), "
			   +"   prn_docs varchar(1024), "
			   +"   prn_tstyle_json varchar(1024), "
			   +"   prn_notice varchar(1024), "
			   +"   prn_hexinit varchar(256), "
			   +"   prn_fontjson varchar(1024), "
			   +"   prn_pagejson varchar(1024), "
			   +"   prn_gdlines integer, "
			   +"   prn_ftlines integer, "
			   +"   prn_sleep_secs smallint, "
			   +"   prn_bitopt integer, "
			   +"   prn_logopos_json varchar(1024), "
			   +"   prn_wpos1_workdir varchar(1024), "
			   +"   prn_wpos1_password varchar(1024), "
			   +"   prn_wpos1_retry_secs smallint, "
			   +"   prn_wpos1_com_id smallint, "
			   +"   prn_wpos1_cnp_tend smallint, "
			   +"   prn_rch1_tosend varchar(1024), "
			   +"   prn_rch1_modello varchar(1024), "
			   +"   prn_rch1_retry_secs smallint, "
			   +"   prn_rch1_paga_contanti smallint, "
			   +"   prn_rch1_paga_elettro smallint, "
			   +"   prn_rch1_paga_nonrisc smallint, "
			   +"   prn_custstr1 varchar(1024), "
			   +"   prn_custint2 integer "
			   + ")");
	}

	@Override
	public boolean insert(Connection conn) throws Exception {
		// A key is generated only when none is set; a key set by the caller is inserted as given.
		if (getPrn_key()==null) {
			// The -1 is passed as the fallback value for the max query.
			int maxId=DbUtils.genericSelectFirstInt(conn,"select max(prn_key) from printer",-1);
			// Generated keys are always at least 11: an empty table gives max -1, which is raised
			// to 10, so the key is 11; a max of 25 gives key 26.
			if (maxId<10) maxId=10;
			setPrn_key(new Integer(maxId+1));
		}
		boolean ins=insert(conn,"printer",fields);
		// If the insert fails, the generated key stays in the bean but setPrimaryKey is skipped.
		if (!ins) return false;
		setPrimaryKey("prn_key", getPrn_key());
		return true;
	}

	@Override
	public boolean update(Connection conn) throws Exception {
		boolean upd=update(conn,"printer",fields);
		if (!upd) return false;
		// The primary key is refreshed only after the update reports success.
		setPrimaryKey("prn_key", getPrn_key());
		return true;
	}
	
	@Override
	public boolean delete(Connection conn) throws Exception {
		return delete(conn,"printer",fields);
	}
}
