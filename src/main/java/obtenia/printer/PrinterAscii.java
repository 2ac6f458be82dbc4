/*
 * Renders print output as plain text into a fixed byte buffer. Lines are appended with a newline,
 * and form feeds pad with blank lines. A logo image becomes ASCII art, one character per pixel,
 * picked by brightness. cbGetFlow then returns only the bytes written so far. In debug mode each
 * line's first characters are replaced by its line number within the page.
 */
package obtenia.printer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import obtenia.dao.LogoBean;
import obtenia.dao.LogoFactoryCache;
import obtenia.dao.PrinterBean;

final public class PrinterAscii extends PrinterInterface {
    private static Logger log = Logger.getLogger(PrinterAscii.class.getName());
    
    boolean isdebugmode;
    /**
     * Fixed capacity of 256000 bytes; a line that does not fit makes cbAddLine fail instead of
     * growing the buffer.
     */
    byte prn_buf[] = new byte[256*1000];
    int prnidx=0;
    /**
     * Lines since the last form feed; read only for the debug numbering.
     */
    int nlines=0;
    
    
    @Override
    protected void cbAddLogo(int log_id) throws Exception {
        LogoBean logo = LogoFactoryCache.singleton().getLogoBean(log_id);
        if (logo != null) {
            ArrayList<String> list =imageFlow(logo.getLogo_Image());
            for (String line: list)
                cbAddLine(line);
        }
    }

    @Override
    protected void cbAddLine(String str_line, int prn_style) throws Exception {
        try {
            // Up to three leading characters are overwritten: when nlines is 3, "Hello" becomes "
            // 4|lo".
            if (isdebugmode == true)
                str_line = str_line.replaceFirst("^.{0,3}", String.format("%2d|", 1+nlines));
            byte buf[] = (str_line+"\n").getBytes();
            System.arraycopy(buf, 0, prn_buf, prnidx, buf.length);
            prnidx+=buf.length;
            nlines++;
        }catch(Exception ex) {
            // An arraycopy past the end of prn_buf lands here and is reported as an exhausted
            // print buffer.
            log.log(Level.SEVERE, "exception", ex);
            throw new Exception("Print buffer exhausted, check printer parameters (logo size, paper size, ...)");
        }
    }

    @Override
    protected void cbAddFormFeed() throws Exception {
        for (int ii = 0; ii < printerBean.getPrn_ftlines(); ii++)
            cbAddLine("");
        // Restarts the count so the next page is numbered from 1.
        this.nlines=0;
    }
    
    @Override
    protected byte[] cbGetFlow() throws Exception {
        byte out[] = new byte[prnidx];
        System.arraycopy(prn_buf, 0, out, 0, prnidx);
        return out;
    }
    
    
    /*
     * flush immagine
     */
    private ArrayList<String> imageFlow(BufferedImage img) throws Exception {
        try {
            
            int ww=img.getWidth();
            int hh=img.getHeight();
            
            log.fine("ww="+ww+" hh="+hh);
            ArrayList<String> lines = new ArrayList();
            
            for (int jj = 0; jj < hh; jj++) {
                StringBuffer linebuf = new StringBuffer();
                for(int ii = 0; ii < ww; ii++) {
                    // Darkness ramp in steps of 32: luma 0 gives "@", 76 (pure red) gives "b", and
                    // 255 (white or transparent) gives a space.
                    if (imgLuma(img.getRGB(ii, jj)) < 32)
                        linebuf.append("@");
                    else if (imgLuma(img.getRGB(ii, jj)) < 64)
                        linebuf.append("a");
                    else if (imgLuma(img.getRGB(ii, jj)) < 96)
                        linebuf.append("b");
                    else if (imgLuma(img.getRGB(ii, jj)) < 128)
                        linebuf.append("J");
                    else if (imgLuma(img.getRGB(ii, jj)) < 160)
                        linebuf.append("r");
                    else if (imgLuma(img.getRGB(ii, jj)) < 192)
                        linebuf.append("i");
                    else if (imgLuma(img.getRGB(ii, jj)) < 224)
                        linebuf.append(".");
                    else
                        linebuf.append(" ");
                }
                lines.add(linebuf.toString());
            }
            return lines;
        }catch(Exception ex) {
            log.log(Level.SEVERE, "exception", ex);
            throw new Exception("Unable to print logo");
        }
    }
    
    
    private int imgLuma(int rgb) {
        int a = (rgb >> 24) & 0xff;
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = (rgb >> 0) & 0xff;
        // Pixels with alpha below 128 count as white, so they print as blanks.
        if (a < 128)
            return 0xff;
        // Weighted average with weights 30, 59 and 11: white (255,255,255) gives 25500/100 = 255.
        return (r*30 + g*59 + b*11) / 100;
    }
    
    PrinterAscii(PrinterBean pb) {
        super(pb);
        this.isdebugmode = pb.hasPrn_Bitopt(PrinterBean.PRN_BITOPT_DEBUGMODE);
    }
}
