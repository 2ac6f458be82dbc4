/*
 * Shows the ticket under construction in its own window, as an HTML table with one row per item
 * and a total below it. The window registers with TicketOne and redraws whenever data_biz_changed
 * is called. Font, position and size are read from registry properties at build time. Clicking the
 * total opens a font chooser; confirming it saves both the font and the window's current location
 * and size back to the registry. Registry reads come from Helper's configuration, and writes go
 * through RegistryFactory.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import obtenia.biz.BizListener;
import obtenia.biz.TicketOne;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.TicketItemBean;
import obtenia.printer.PrinterExtra;
import obtenia.util.CentInteger;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;

import org.mariottini.JFontChooser;

/**
 * Finestra con il ticket in costruzione.
 */
public final class TicketDisplay extends JFrame implements BizListener, ActionListener
{

  private static Logger log = Logger.getLogger(TicketDisplay.class.getName());

  Font font = null;

  JLabel jLabelTable ;
  JLabel jLabelSum;

  public TicketDisplay() throws Exception
  {
    build();
    setMinimumSize( new Dimension(600, 400) );
    pack();
    // Runs after pack so that a saved size replaces the packed size; with no saved geometry, the
    // packed size is kept and the window is centred.
    restore_position_size();

    TicketOne.singleton().addListener(this);
  }

  private void restore_position_size() throws Exception
  {
    boolean coor_set = false;
    try {

      String coorcsv = Helper.singleton().obteniaCfg.getRegProperty("gui.ticketdisplay.$hostname.location.csv");
      if( coorcsv != null ){
        // Splitting on runs of non-digits turns "10,20,600,400" into four numbers. A minus sign
        // also counts as a separator: "-5,20,600,400" gives a leading empty string and five parts,
        // so it is skipped and the window is centred.
        String[] coorarr = coorcsv.split("\\D+");
        if( coorarr.length == 4 ){
          int x = Integer.parseInt(coorarr[0]);
          int y = Integer.parseInt(coorarr[1]);
          int cx = Integer.parseInt(coorarr[2]);
          int cy = Integer.parseInt(coorarr[3]);
          setLocation(new Point(x,y));
          setSize(cx, cy);
          coor_set = true;
        }
      }


    } catch( Exception ex ){
      // Parse or registry errors are only logged, and the window falls back to being centred.
      log.warning(""+ex);
    }

    if( coor_set == false ){
      // no saved position: center on screen
      setLocationRelativeTo(null);
    }
  }

  private void build() throws Exception
  {
    if( Helper.singleton().obteniaCfg.isNoleggio() ){
      setTitle(Helper.singleton().obteniaCfg.getRegistrationName());
    } else {
      setTitle("ObteNia - " + Helper.singleton().obteniaCfg.getRegProperty("party.name") + " - " + Helper.singleton().obteniaCfg.getRegistrationName());
    }

    setIconImage( new ImageIcon(getClass().getClassLoader().getResource("img/obtenia-ico-100.png")).getImage() );

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout());

    // The font is read before the labels are built because buildDisplay and buildSummer apply it.
    font = PrinterExtra.deserialize_fontjson_to_Font(Helper.singleton().obteniaCfg.getRegProperty("gui.ticketdisplay.$hostname.font"));

    add(buildTopper(),BorderLayout.NORTH);
    add(buildDisplay(),BorderLayout.CENTER);
    add(buildSummer(),BorderLayout.SOUTH);

    // Fills the table once at build time, before TicketOne can send a change.
    refresh_ticket_display();
  }

  public JComponent buildTopper() throws Exception{
    
    JPanel panel = new JPanel();
    
    if( Helper.singleton().obteniaCfg.isNoleggio() ){
      panel.add(new JLabel(Helper.singleton().obteniaCfg.getRegistrationName()));
    } else {
      ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("img/obtenia-logo-100.png"));
      panel.add(new JLabel(icon));
    }
    return panel;
  }

  public JComponent buildDisplay() throws Exception{
    
    JPanel panel = new JPanel();
    panel.setLayout(new java.awt.BorderLayout());
     
    jLabelTable = new JLabel("Ticket");

    jLabelTable.setFont(font);
    jLabelTable.setVerticalAlignment(SwingConstants.TOP);

    panel.add(new JScrollPane(jLabelTable),BorderLayout.CENTER);

    return panel;
  }

  public JComponent buildSummer() throws Exception{

    JPanel panel = new JPanel();

    jLabelSum = new JLabel("0,00");
    jLabelSum.setFont(font);
    panel.add(jLabelSum);
    
    jLabelSum.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        display_font_chooser();
      }
    });
    
    return panel;
  }

  private void refresh_ticket_display() throws Exception
  {
    StringBuffer html_tbl = new StringBuffer("<html><table>");

    int i;
    for( i=0; i < TicketOne.singleton().size(); i++ ){
      TicketItemBean tib = TicketOne.singleton().ticketItem(i);

      html_tbl.append("<tr>");

      html_tbl.append("<td>");
        html_tbl.append("" + tib.getItem_qt() );
      html_tbl.append("</td>");

      html_tbl.append("<td>");
        html_tbl.append("" + tib.getItemArtDesc());
        if( tib.getModifierDesc() != null )
          html_tbl.append(", " + tib.getModifierDesc());
      html_tbl.append("</td>");

      // Unit price after discount, using integer division: qt 3, price 250, discount 30 gives
      // (750-30)/3 = 240. It divides by the quantity, so the quantity must be nonzero.
      int cu = (tib.getItem_qt() * tib.getsold_price() - tib.getItemDiscount()) / tib.getItem_qt();
      html_tbl.append("<td style=\"text-align: right;\">");
        html_tbl.append("x " + CentInteger.toString(cu, true));
      html_tbl.append("</td>");

      html_tbl.append("</tr>");
    }

    html_tbl.append("</table>");

    jLabelTable.setText( html_tbl.toString() );

    // The total is only rewritten when at least one item was rendered; with an empty ticket the
    // label keeps its previous text.
    if( i > 0 ){
      String sum = "Totale " + Helper.singleton().obteniaCfg.getRegProperty("party.currency") + " " + CentInteger.toString(TicketOne.singleton().getTotal(),true);
      jLabelSum.setText( sum );
    }

  }

  public void actionPerformed(ActionEvent e)
  {
  }

  public void data_biz_changed(Object aObj) throws Exception
  {
    refresh_ticket_display();
  }

  private void display_font_chooser(){
    try
    {
      JFontChooser fontChooser = new JFontChooser();
      fontChooser.setSelectedFont(font);
      int result = fontChooser.showDialog( this );
      // Nothing is saved unless the chooser returns 0.
      if (result == 0 )
      {
          font = fontChooser.getSelectedFont();
          String serializedFont = PrinterExtra.serialize_Font_to_fontjson(font);
          RegistryBean rb = Helper.singleton().obteniaCfg.getRegBeanXorNew("gui.ticketdisplay.$hostname.font");
          rb.setRegValue(serializedFont);
          RegistryFactory.writeRegistry(rb);

          Point p = getLocation();
          Dimension d = getSize();
          // Negative coordinates are clamped to 0 because restore_position_size cannot read a
          // minus sign back.
          int x = (int) p.getX(); if( x < 0 ) x = 0;
          int y = (int) p.getY(); if( y < 0 ) y = 0;
          int cx = d.width;
          int cy = d.height;

          // Stored in the same x,y,width,height order that restore_position_size parses.
          String coor = String.format("%d,%d,%d,%d",x,y,cx,cy);
          log.info("display_font_chooser coords=" + coor);

          RegistryBean rbcoor = Helper.singleton().obteniaCfg.getRegBeanXorNew("gui.ticketdisplay.$hostname.location.csv");
          rbcoor.setRegValue(""+coor);
          RegistryFactory.writeRegistry(rbcoor);

          // The new font is applied to both labels at once, without rebuilding the window.
          jLabelTable.setFont(font);
          jLabelSum.setFont(font);
      }
    } catch(Exception ex){
      GuiUtils.showException(this, ex);
    }
  }

}
