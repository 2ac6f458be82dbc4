/*
 * Collects print content into pages of HTML fragments and images, then paints them through
 * java.awt.print.Printable. The cbAdd methods append entries to the current GdPage, and newPageIfn
 * opens a new page once prn_gdlines entries are reached or after a form feed. Images sit in the
 * page's icon list, with an ":img_list[N]" placeholder in its string list. At print time
 * new_text_kit rebuilds a page as an HTML document in a JTextPane, which is laid out in a panel
 * sized to the imageable area and painted.
 */
package obtenia.printer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import obtenia.dao.LogoBean;
import obtenia.dao.LogoFactoryCache;
import obtenia.dao.PStyleBean;
import obtenia.dao.PStyleFactory;
import obtenia.dao.PrinterBean;
import obtenia.util.NetUtils;

import org.EAN.EAN13;

final public class PrinterGrafica extends PrinterInterface implements java.awt.print.Printable {
    private static Logger log = Logger.getLogger(PrinterGrafica.class.getName());
    
    /**
     * One page: str_list holds the entries in print order, and img_list holds the icons its
     * placeholders point to.
     */
    static public class GdPage {
        ArrayList<String> str_list = new ArrayList<String>();
        ArrayList<ImageIcon> img_list = new ArrayList<ImageIcon>();
    };
    
    private Font myfont = null;
    private ArrayList<GdPage> gdpage_list = new ArrayList<GdPage>();
    private GdPage gdpage_curr = null;
    
    private int prn_gdlines = 20; /* numero di righe x pagina */
    
    
    PrinterGrafica(PrinterBean pb) throws Exception {
        super(pb);
        this.myfont =  PrinterExtra.deserialize_fontjson_to_Font(pb.getPrn_fontjson());
        this.prn_gdlines = pb.getPrn_gdlines();
        // A zero or negative line count falls back to 20 entries per page.
        if (this.prn_gdlines <= 0) this.prn_gdlines=20;
    }
  
    
    
    private void newPageIfn() {
        if (gdpage_curr != null) {
            // With 20 per page the 21st entry lands on a second page; images and separators count
            // as entries too.
            if (gdpage_curr.str_list.size() >= this.prn_gdlines)
                gdpage_curr = null;
        }
        if (gdpage_curr == null) {
            gdpage_curr = new GdPage();
            gdpage_list.add(gdpage_curr);
        }
    }
    
    @Override
    protected void cbAddLogo(int logoid) throws Exception {
        LogoBean logo = LogoFactoryCache.singleton().getLogoBean(logoid);
        if (logo == null)
            return;
        cbAddImage(logo.getLogo_Image());
    }
    
    @Override
    protected void cbAddLine(String str_line, int prn_style) throws Exception {
        newPageIfn();
        
        String tok_line;
        // A blank line becomes an explicit <br>; other text is escaped so its characters are not
        // read as markup.
        if ("".equals(str_line))
            tok_line = "<br>";
        else
            tok_line = NetUtils.escapeXml(str_line, false);
        
        PStyleBean psb = PStyleFactory.get_pstyle_cached(prn_style);
        // With a known style, the line is wrapped in a div whose class is the style's name, which
        // the class rules added in new_text_kit match.
        if (psb != null)
            tok_line = "<div class=\""+psb.getPS_name() + "\">"+ tok_line + "</div>";
        gdpage_curr.str_list.add(tok_line);
    }
    
    @Override
    public void add_separator() throws Exception {
        newPageIfn();
        gdpage_curr.str_list.add("<hr>");
    }
    
    @Override
    protected void cbAddFormFeed() throws Exception {
        for (int ii = 0; ii < printerBean.getPrn_ftlines(); ii++)
            cbAddLine("");
        // Forces the next entry onto a fresh page.
        gdpage_curr = null;
    }
    
    
    @Override
    public void cbAddEAN13(String code) throws Exception {
        EAN13 barcode = new EAN13(code, 50, this.myfont);
        cbAddImage(barcode.drawItNow());
    }
    
    @Override
    protected void cbAddImage(BufferedImage image) throws Exception {
        newPageIfn();
        gdpage_curr.img_list.add(new ImageIcon(image));
        // The placeholder records the icon's index, so the first image on a page becomes
        // ":img_list[0]".
        gdpage_curr.str_list.add(":img_list["+(gdpage_curr.img_list.size()-1)+"]");
    }
    
    /*
     * java.awt.print.Printable
     */
    int onlypage=-1;

    /**
     * Stores the chosen page in onlypage, which starts at -1, so print serves that page as index
     * 0. Indexes past the last page give null.
     */
    @Override
    protected Printable cbPrintable(int page_index) throws Exception {
        if (page_index >= gdpage_list.size())
            return null;
        this.onlypage = page_index;
        return this;
    }
    
    @Override
    public  int print(Graphics g, PageFormat pageFormat, int pageIndex)  {
        // In single-page mode only index 0 exists, and it maps to the chosen page.
        if (this.onlypage != -1 && pageIndex > 0) {
            return  NO_SUCH_PAGE;
        }
        if (this.onlypage != -1)
            pageIndex = this.onlypage;
        if (pageIndex >= gdpage_list.size())
            return  NO_SUCH_PAGE;
        
        Graphics2D g2d = (Graphics2D)g;
        // Moves the origin to the imageable area so the panel paints inside the margins.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        double ww = pageFormat.getImageableWidth();
        double hh = pageFormat.getImageableHeight();
        
        JPanel cp = new JPanel(false);
        cp.setLayout(new BoxLayout(cp, BoxLayout.PAGE_AXIS));
        cp.setFont(myfont);
        cp.setForeground(Color.BLACK);
        cp.setBackground(Color.WHITE);
        cp.add(this.new_text_kit(gdpage_list.get(pageIndex)));
        // The panel is never shown on screen, so it gets its size and layout explicitly before
        // being painted.
        cp.setSize(new Dimension((int)ww,(int)hh));
        cp.doLayout();
        cp.paint(g2d);
        return  PAGE_EXISTS;
    }
    
    private JComponent new_text_kit(GdPage page) {
        HTMLEditorKit returnThis = new HTMLEditorKit();
        StyleSheet ss = returnThis.getStyleSheet();
        try {
            // The div rule gives every styled line the configured font, and each cached style then
            // adds a class rule from its stored CSS.
            ss.addRule(String.format("div { font-family: \"%s\"; font-size: %dpt; margin: 0; padding: 0; }", this.myfont.getName(), this.myfont.getSize()));
            for (PStyleBean pstyle : PStyleFactory.get_pstyle_cached_list(3))
                ss.addRule(String.format(".%s { %s }", pstyle.getPS_name(), pstyle.getPS_css_def()));
        }catch(Exception ex) {
            log.severe("exc="+ex);
        }
        HTMLDocument doc = new HTMLDocument(ss);
        JTextPane returnValue = new JTextPane();
        returnValue.setEditable(false);
        returnValue.setEditorKit(returnThis);
        returnValue.setDocument(doc);
        returnValue.setFont(this.myfont);
        
        // Matches placeholders such as ":img_list[2]": any one character before the digits and
        // anything after them.
        Pattern imgpat = Pattern.compile(":img_list.(\\d+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Style style = doc.addStyle("img_style", null);
        
        for(final String str : page.str_list) {
            try {
                Matcher imgmatcher = imgpat.matcher(str);
                if (imgmatcher.matches()) {
                    // image placeholder: insert the referenced icon instead of HTML
                    StyleConstants.setIcon(style, page.img_list.get(new java.lang.Integer(imgmatcher.group(1))));
                    // The placeholder text is inserted with the icon attribute set, so the image
                    // is drawn in its place.
                    doc.insertString(doc.getLength(), str, style);
                }
                else
                    returnThis.insertHTML(doc, doc.getLength(),  str, 0, 0, null);
            }catch(Exception ex) {
                // A failing entry is logged and skipped, so the rest of the page still renders.
                log.warning("new_text_kit str="+str+" exc="+ex);
            }
        }
        return returnValue;
    }
}
