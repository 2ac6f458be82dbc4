/*
 * Builds a flat table model in which area heading rows are interleaved with article rows, both
 * read from the article and area caches. update_price_list walks the cached article keys and drops
 * articles excluded by the availability switch or the description filter. It inserts an area row
 * whenever the area changes and stores the result in two parallel arrays, tblKeys and tblIsReps.
 * getValueAt and the index helpers then read those arrays by row, looking each bean up in the
 * cache on every call. Any message of the three subscribed types queues a full rebuild on the
 * Swing event thread.
 */
package obtenia.gui;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import obtenia.dao.AreaBean;
import obtenia.dao.AreaCache;
import obtenia.dao.ArticleBean;
import obtenia.dao.ArticleCache;
import obtenia.msg.MessageListener;
import obtenia.util.CentInteger;
import obtenia.util.Helper;
import obtenia.util.I18n;

public final class PriceGridModel extends AbstractTableModel
implements MessageListener {
	private static Logger log = 
		Logger.getLogger(PriceGridModel.class.getName());
	
	
	/**
	 * Per-column metadata filled in the constructor; all three arrays are indexed by column number
	 * and hold five entries each.
	 */
	Class[] columnClasses;
	String[] columnNames;
	int[] preferredWidth;
	
	/**
	 * Parallel arrays rebuilt by update_price_list: tblKeys[i] holds an area key when tblIsReps[i]
	 * is true, otherwise an article key. Both are reallocated on each rebuild rather than resized
	 * in place.
	 */
	Integer[] tblKeys;
	boolean[] tblIsReps;
	
	
	ImageIcon icoArticle_pub;
	ImageIcon icoArticle_nascosto;
	ImageIcon icoArticle_riservato;
	ImageIcon icoModifier;
	ImageIcon icoFreeModifier;
	ImageIcon icoVarianteDopo;
	ImageIcon icoConstPrice;
	ImageIcon icoComposite;
	ImageIcon icoReparto;
	ImageIcon icoDiscountperc;
	ImageIcon icoDiscountfix;
	ImageIcon icoTag;
	
	/**
	 * When true, update_price_list drops unavailable articles and articles of types 30, 35 and 37,
	 * and does not append empty areas.
	 */
	boolean onlyAvaiable=false;
	
	
	/**
	 * Whitespace-separated search words; null or empty disables filtering. Callers set it and then
	 * call update_price_list.
	 */
	String filter_desc = null;
	
	
	
	
	
	
	/**
	 * Loads icons from the classpath and defines the columns. It builds the first row list before
	 * subscribing, so tblKeys is not null once the constructor returns.
	 */
	public PriceGridModel() throws Exception {
		
		icoArticle_pub = new ImageIcon(getClass().getClassLoader().getResource("img/article-pub.png"));
		icoArticle_riservato = new ImageIcon(getClass().getClassLoader().getResource("img/article-riservato.png"));
		icoArticle_nascosto = new ImageIcon(getClass().getClassLoader().getResource("img/article-nascosto.png"));
		icoModifier = new ImageIcon(getClass().getClassLoader().getResource("img/variante-uno.png"));
		icoFreeModifier = new ImageIcon(getClass().getClassLoader().getResource("img/variante-free.png"));
		icoVarianteDopo = new ImageIcon(getClass().getClassLoader().getResource("img/variante-dopo.png"));
		icoConstPrice = new ImageIcon(getClass().getClassLoader().getResource("img/constprice.png"));
		icoDiscountperc = new ImageIcon(getClass().getClassLoader().getResource("img/discountperc.png"));
		icoDiscountfix = new ImageIcon(getClass().getClassLoader().getResource("img/discountfix.png"));
		icoTag = new ImageIcon(getClass().getClassLoader().getResource("img/arttag.png"));
		icoReparto = new ImageIcon(getClass().getClassLoader().getResource("img/area.png"));
		icoComposite = new ImageIcon(getClass().getClassLoader().getResource("img/artcomposite.png"));
		
		columnNames =   new String[5];
		preferredWidth =   new int[5];
		columnClasses = new Class[5]; 
		
		
		columnNames[0] = I18n.s(" ");
		columnClasses[0] = ImageIcon.class;
		preferredWidth[0] =    16;
	
		
		columnNames[1] = I18n.s("Descrizione");
		columnClasses[1] = String.class;
		preferredWidth[1] =    180;
		
		columnNames[2] = I18n.s("Info");
		columnClasses[2] = String.class;
		preferredWidth[2] =    30;
		
		columnNames[3] = I18n.s("Prezzo");
		columnClasses[3] = CentInteger.class;
		preferredWidth[3] =    30;
		
		columnNames[4] = I18n.s("Qt");
		columnClasses[4] = Integer.class;
		preferredWidth[4] =    30;
		
		
		
		
		
		update_price_list();
		// Each of these message types triggers a full rebuild through manageMessage; the message
		// key and value are ignored.
		Helper.singleton().receiver.addListener((byte) 8,
				this);
		Helper.singleton().receiver.addListener((byte) 9,
				this);
		Helper.singleton().receiver.addListener((byte) 3,
				this);
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}
	
	public int getColumnWidth(int column){
		return preferredWidth[column];
	}
	
	
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}
	
	@Override
	public Class getColumnClass(int columnIndex) {
	    return columnClasses[columnIndex];
	}
	

	/**
	 * The count includes the area heading rows as well as the article rows.
	 */
	@Override
	public int getRowCount() {
		return tblKeys.length;
	}

	/**
	 * Area rows show only an icon and the area description. Article rows derive each cell from the
	 * cached bean. Any exception is logged and yields an empty cell, so rendering continues.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		try{
			
			if(tblIsReps[rowIndex]){
				AreaBean areaBean = AreaCache.singleton().areaData(tblKeys[rowIndex]);
				switch(columnIndex){

				case 0:
					return icoReparto;
				case 1:
					return areaBean.getAreaDesc();
				case 2:
					return null;
				case 3:
					return null;
				case 4:
					return null;

				default:
					return null;
				}
			}else
			{
				// A key whose bean is missing from the cache gives a null cell, logged with its
				// row position.
				ArticleBean articleBean = ArticleCache.singleton().articleData(tblKeys[rowIndex]);
				if(articleBean == null){ 
					log.info("null articleBean at row=" + rowIndex + "/" + tblKeys.length);
					return null;
				}
				int art_real_qt = articleBean.getArt_real_qt();
				switch(columnIndex){

				case 0:
					// The icon follows the article type. Type 10 is further split by status 20 and
					// 70, and any unlisted type falls back to the modifier icon.
					switch(articleBean.getArtType()){
					case 10: {
						if(articleBean.getArt_Stus().intValue()==20)
							return  icoArticle_riservato;
						if(articleBean.getArt_Stus().intValue()==70)
							return  icoArticle_nascosto;
						return  icoArticle_pub; 
					}
					
					case 20:
						return  icoConstPrice; 
					case 40:
						return  icoDiscountperc; 
					case 50:
						return  icoDiscountfix; 
					case 35:
						return  icoFreeModifier; 
					case 37:
						return  icoVarianteDopo; 
					case 70:
						return  icoComposite; 
					case 80:
						return  icoTag; 
					default:
						return  icoModifier; 
					}

				case 1:
					// Appends one marker per set flag bit; for example, both bits set on the
					// description "Pizza" gives "Pizza *$".
					String modif_flags="";
					if( (articleBean.getArt_Bitopt().intValue() & ArticleBean.ART_BITOPT_HOT_STAR)>0 )
						modif_flags+="*";
					if( (articleBean.getArt_Bitopt().intValue() & ArticleBean.ART_BITOPT_HOT_SALE)>0 )
						modif_flags+="$";
					
					if(modif_flags.equals(""))
						return articleBean.getShort_Desc();
					else
						return articleBean.getShort_Desc() + " " + modif_flags;
					
				case 2:
					// Builds a code string in a fixed order: the access key in braces, then I, Z,
					// C and H for a non-empty second description, a positive art_cauz_price,
					// non-empty coupon text and the PMENUOFF bit. For example, key "7" with a
					// positive art_cauz_price gives "{7} Z".
					String coded = "";
					if(articleBean.getAccKey()!=null && !articleBean.getAccKey().equals(""))
						coded+="{"+articleBean.getAccKey()+"} ";
					if(articleBean.getArt_second_desc()!=null && !articleBean.getArt_second_desc().equals(""))
						coded+="I";
					if(articleBean.getArt_cauz_price()!=null && articleBean.getArt_cauz_price()>0)
						coded+="Z";
					if(articleBean.getArt_coupon_crlf()!=null && !articleBean.getArt_coupon_crlf().equals(""))
						coded+="C";
					if( (articleBean.getArt_Bitopt().intValue() & ArticleBean.ART_BITOPT_PMENUOFF)>0 )
						coded+="H";
					return coded;
				case 3:
					return articleBean.getArt_sell_priceX(); 
				case 4:
					// A quantity of -1 is shown as a blank cell; any other value, including 0, is
					// displayed.
					return (art_real_qt!=-1)?art_real_qt:null; 

				default:
					return null;
				}
			}
		}catch (Exception e){
			log.log(Level.SEVERE,"failure",e);
		}
		return null;
	}
	
	public boolean isRep(int index){
		return tblIsReps[index];
	}
	
	public boolean isArticle(int index){
		return ( !tblIsReps[index] );
	}
	
	/**
	 * Returns false for area rows, missing beans and lookup failures; otherwise it returns the
	 * bean's own availability.
	 */
	public boolean isArtAvaiable(int index){
		if(tblIsReps[index])
			return false;
		else
			try{
				ArticleBean articleBean = ArticleCache.singleton().articleData(tblKeys[index]);
				if(articleBean==null){
					log.info("null article at index=" + index + "/" + tblKeys.length);
					return false;
				}
				else
					return articleBean.isAvaiable();
			}catch(Exception e){
				log.log(Level.SEVERE,"failure",e);
			}
		return false;
	}
	
	/**
	 * Returns a code used for row colouring: 0 for area rows or missing or failed beans, -1 when
	 * disabled, -2 for a real quantity of 0, -3 for status 70, and 1 otherwise. The checks run in
	 * that order, so a disabled article with zero stock reports -1.
	 */
	public int isArtAvaiable2(int index){
		if(tblIsReps[index])
			return 0;
		else
			try{
				ArticleBean articleBean = ArticleCache.singleton().articleData(tblKeys[index]);
				if(articleBean==null){
					log.info("null article at index=" + index + "/" + tblKeys.length);
					return 0;
				}
				else{
					if(!articleBean.isArt_Enabled())
						return -1;
					if(  articleBean.getArt_real_qt()==0  )  // out of stock
						return -2;
					if(articleBean.getArt_Stus().intValue()==70)
						return -3;
					return 1;
					
				}
			}catch(Exception e){
				log.log(Level.SEVERE,"failure",e);
			}
		return 0;
	}
	
	/**
	 * Returns null for area rows, so callers can tell an article key from a non-article row.
	 */
	public Integer getArt_keyFromIndex(int index){
		if(tblIsReps[index])
			return null;
		else
			return tblKeys[index];
	}
	
	/**
	 * A result of 0 covers area rows, missing beans and any lookup exception.
	 */
	public int getArtTypeFromIndex(int index){
		try{
			if(tblIsReps[index])
				return 0;
			ArticleBean articleBean = ArticleCache.singleton().articleData(tblKeys[index]);
			if(articleBean==null){
				return 0;
			}
			else{
				return articleBean.getArtType();
			}
		}catch(Exception e){
			return 0;
		}
	}
	
	public Integer getAreaKeyFromIndex(int index){
		if(!tblIsReps[index])
			return null;
		else
			return tblKeys[index];
	}

	/**
	 * Matches the first row whose key equals k, whether that row is an area or an article, and
	 * returns -1 when none matches. A null k throws.
	 */
	public int getIndexFromKey(Integer k) throws Exception {
		for(int i=0;i<tblKeys.length;i++)
			if(k.equals(tblKeys[i]))
				return i;
		return -1;
	}
	
	/**
	 * Rebuilds the rows in the article cache's key order. An area row is inserted each time the
	 * area differs from the previous kept article's, so an area appears once only if the cache
	 * returns its articles consecutively. Ends with a full data-change event, so the table rereads
	 * every row.
	 */
	void update_price_list() throws Exception {
		log.fine(">>update_price_list");
		
		
		ArticleCache articleCache = ArticleCache.singleton();
		Integer[] articleKeys = articleCache.articleKeys();
		
		ArrayList<Integer> temp_tblKeys = new ArrayList<Integer>();
		ArrayList<Boolean> temp_tblIsRep = new ArrayList<Boolean>();
	
		Integer lastArea = null;
		for(int i=0; i< articleKeys.length;i++){
			ArticleBean articleBean = articleCache.articleData(articleKeys[i]);
			if(onlyAvaiable==true && !articleBean.isAvaiable())
				continue;
			if(onlyAvaiable==true && (
				   articleBean.getArtType().intValue()==30
				|| articleBean.getArtType().intValue()==35
				|| articleBean.getArtType().intValue()==37 )
					)
				continue;
			
			// Every search word must occur as a substring of the joined, upper-cased text fields.
			// For example, the filter "red wine" keeps "Red house wine" but drops "Red beer".
			if(filter_desc!=null && !"".equals(filter_desc)){
				String searchincofanrivation = " " + articleBean.getShort_Desc() 
					+ " " + articleBean.getArt_second_desc()
					+ " " + articleBean.getLong_Desc()
					+ " " + articleBean.getArtCtag();
				searchincofanrivation=searchincofanrivation.toUpperCase();
				String[] filters = filter_desc.toUpperCase().split("\\s+");
				int test=0;
				for(int z=0;z<filters.length;z++)
					if(searchincofanrivation.indexOf(filters[z])!= -1)
						test++;
				
				if(test<filters.length) // not all match
					continue;
			}
			
			Integer CurrentArea = articleBean.getArtArea();
			if(!CurrentArea.equals(lastArea)){
				temp_tblKeys.add(CurrentArea);
				temp_tblIsRep.add(Boolean.TRUE);
				lastArea = CurrentArea;
			}
			temp_tblKeys.add(articleBean.getArt_key());
			temp_tblIsRep.add(Boolean.FALSE);
		}
		
		// Outside the availability view, appends a row for each cached area not already listed, so
		// areas with no kept articles appear at the end.
		if(!onlyAvaiable){
			Integer[] areaKeys = AreaCache.singleton().areaKeys();
			for(int i=0; i<areaKeys.length; i++){
				// indexOf matches article and area keys alike. A first match on an article row is
				// therefore discounted when it is that key's only occurrence; if the key appears
				// again later, the area counts as listed.
				int idx = temp_tblKeys.indexOf(areaKeys[i]);
				if(   idx >= 0 
					  && temp_tblIsRep.get(idx).booleanValue()==false 
					  && idx == temp_tblKeys.lastIndexOf(areaKeys[i]))
					idx=-1;
				if(idx == -1){ // area not listed yet (no articles): append its row
					temp_tblKeys.add(areaKeys[i]);
					temp_tblIsRep.add(Boolean.TRUE);
				}
			}
		}
		// Copies the lists into fresh arrays, replacing the references that the getters read.
		tblKeys = new Integer[temp_tblKeys.size()];
		tblIsReps = new boolean[temp_tblKeys.size()];
		for(int i=0; i<temp_tblKeys.size();i++){
			tblKeys[i] = temp_tblKeys.get(i);
			tblIsReps[i] = temp_tblIsRep.get(i);
		}
		fireTableDataChanged();
		return;
	}


	@Override
	public void manageMessage(byte messageType, final String key, final String value) {
		log.fine("PriceGridModel.manageMessage");
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try {
					update_price_list();
				} catch (Exception e) {
					log.log(Level.SEVERE,"failure",e);
				}
			}});
		
	}

}
