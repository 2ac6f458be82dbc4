package obtenia.printer;

import java.util.logging.Logger;

import obtenia.dao.PrinterBean;

public final class PrinterXonxoff_nf extends PrinterInterface {

	private static Logger log = Logger.getLogger ( PrinterXonxoff_nf.class.getName() );

  	boolean isdebugmode;
  
  	StringBuffer sb_buf = new StringBuffer();
	int nlines=0;
  
  	PrinterXonxoff_nf ( PrinterBean prnBean ) { 
    	super ( prnBean );
      	isdebugmode = prnBean.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE);
    }

  	private final static int NFISC_DESC_LEN = 42;
  
  	private final static String ESC_REPLACEMENT[][]
        =   {
              { "\u20AC", "e" },      // EURO caratt. "misterioso" escheiden sulla 770 (e sulla ICL)
              { "\u00E0", "a" },      // a` minuscola
              { "\u00E8", "e" },      // e` minuscola
              { "\u00EC", "i" },      // i` minuscola
              { "\u00F2", "o" },      // o` minuscola
              { "\u00F9", "u" },      // u` minuscola
          
          	  { "\"", "-" },        // " e ' vanno a casaccio sulla 770 escheiden....
              
              { "\n", " " },        // un eventuale <br> nel nome snc 
          };
  
  @Override
    protected void cbAddLine(String text_desc, int targetQty) throws Exception {
    
      	// Opens a block with "j" only before the first line after construction or after a form
      	// feed; nlines tracks that.
      	if (nlines==0)
          	sb_buf.append("j");

		// Each line goes out quoted and ends with "@". Double quotes in the text were already
		// turned into "-", so they cannot close the field early.
		sb_buf.append( "\"" + quote_scon_descr(text_desc) + "\"@" );
      
		nlines++;
    }
    
  @Override
    protected void cbAddFormFeed () throws Exception
    {
		sb_buf.append("J");
		nlines = 0;        		
    }
    
  @Override
    protected byte[] cbGetFlow () throws Exception {
    
        // US-ASCII loses nothing here, since quote_scon_descr keeps only characters 0x20 to 0x7F.
        byte[] xbuf = sb_buf.toString().getBytes ( "US-ASCII" );
        return xbuf;
    }
  
  private String quote_scon_descr(String t_descr) {
	
	String t_down = t_descr;
    
	// Accented letters and the euro sign are mapped first, so the regex below does not blank them
	// to spaces.
	for (String[] replacementPair : ESC_REPLACEMENT)
		t_down = t_down.replace( replacementPair[0], replacementPair[1] );
	
	// caratteri strani greci e affini decadono a casaccio sul sel770 ...
	t_down = t_down.replaceAll("[^\\x20-\\x7F]"," ");

		// Cut to 42 characters: a 50-character description loses its last 8.
		if (t_down.length() > NFISC_DESC_LEN)
			t_down = t_down.substring(0,NFISC_DESC_LEN);

      return t_down;
    }
  
    
}
