/*
 * A Swing button painted as a rounded rectangle with a gradient outline, sized from a shared
 * width, with an optional accelerator and sub-text box in its bottom-right corner.
 * init_round_button_once reads the width and font scale from configuration once for all instances.
 * It should run before buttons are built, because the constructor applies the shared font only
 * when it is non-null. setButColor turns off the default look and picks readable text colour.
 * paintComponent fills the rounded background, then paintBorder draws the outline and the label
 * box.
 */
package org.zallalix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import obtenia.util.Helper;
import obtenia.util.NetUtils;

public final class JRoundButton extends JButton {

    public static final int JRBDIM_FULL = 1;
    public static final int JRBDIM_HALF = 2;
    public static final int JRBDIM_ONE = 3;
    public static final int JRBDIM_QUAD = 4;
    public static final int JRBDIM_MEZ = 5;

    /**
     * Shared by every button; getPreferredSize derives each size from it.
     */
    private static int larghezza_px = 100;
    private static Font font_btn = null;

    private int jrbdim = JRBDIM_FULL; //dimensione come frazione rispetto alla larghezza
    
    private String acc = null;  //accelleratore
    private String subText = null;

    public static void init_round_button_once() {
        larghezza_px = 100;
        {
            try{
                // A failed lookup is swallowed and values of 20 or less are ignored, so the width
                // falls back to 100.
                int dimpix = Helper.singleton().obteniaCfg.intRegProperty("gui.button.$hostname.dimpix");
                if(dimpix > 20) {
                    larghezza_px = dimpix;
                }
            }catch(Exception e) {}
        }
        font_btn = new JButton().getFont();
        {
            try{
                int fontperc = Helper.singleton().obteniaCfg.intRegProperty("gui.button.$hostname.fontperc");
                if(fontperc > 20) {
                    // The scaled size is computed in integers first, e.g. size 12 at 150 percent
                    // gives 1800/100 = 18.
                    font_btn = font_btn.deriveFont(Font.BOLD, (font_btn.getSize() * fontperc) / 100);
                }
            }catch(Exception e) {}
        }
    }

    public JRoundButton(String label, String acc, int jrbdim) {
        super();
        this.acc = acc;
        this.jrbdim = jrbdim;
        // Without a prior init call the button keeps the default font.
        if(font_btn != null) this.setFont(font_btn);
        this.setText(label);
        this.setVerticalAlignment(SwingConstants.NORTH);
    }

    @Override
    public void setText(String label) {
        // The html prefix makes Swing render the label as centred HTML, so the label is escaped to
        // keep its characters from being read as markup.
        super.setText("<html><center>"+NetUtils.escapeXml(label,false)); 
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setButColor(Color btncol) {
        setBackground(btncol);
        setForeground_by_darkness(btncol);
        // With the content area unfilled, paintComponent alone draws the background.
        this.setContentAreaFilled(false);
        this.setBorderPainted(false);
        this.setFocusPainted(false);
    }

    @Override
    public Dimension getPreferredSize() {
        // With a width of 100: FULL is 100x50, QUAD 50x50, ONE 50x33, MEZ 25x25. HALF has no
        // branch and, like any unknown value, falls to the 100x33 default.
        if(jrbdim == JRBDIM_FULL) {
            return new Dimension(larghezza_px, larghezza_px/2);
        }
        if(jrbdim == JRBDIM_QUAD) {
            return new Dimension(larghezza_px/2, larghezza_px/2);
        }
        if(jrbdim == JRBDIM_ONE) {
            return new Dimension(larghezza_px/2, larghezza_px/3);
        }
        if(jrbdim == JRBDIM_MEZ) {
            return new Dimension(larghezza_px/4, larghezza_px/4);
        }
        return new Dimension(larghezza_px, larghezza_px/3);
    }

    /**
     * Minimum and maximum match the preferred size so layouts cannot stretch or shrink the button.
     */
    @Override
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return this.getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setColor(this.getBackground() );
        // The fill comes before super so the label is drawn on top of it.
        g2d.fillRoundRect(0, 0, getSize().width - 1, getSize().height - 1, 40, 40);
        super.paintComponent(g2d);
    }

    @Override
    protected void paintBorder(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        //Anti-Alias
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            Color c1 = this.getBackground().darker();
            Color c2 = this.getBackground().brighter();

            //Border Thickness
            g2d.setStroke(new BasicStroke(3));


            Point2D start = new Point2D.Double(0, 0);
            Point2D end = new Point2D.Double(getSize().width - 1, getSize().height - 1);
            GradientPaint paint = null;

            // Pressing reverses the gradient, making the outline look sunken.
            if (getModel().isPressed()) {
                paint = new GradientPaint(start, c1, end, c2, true);
            } else if (this.isEnabled()) {
                paint = new GradientPaint(start, c2, end, c1, true);
            }


        g2d.setPaint(paint);
        g2d.drawRoundRect(0, 0, getSize().width - 1, getSize().height - 1, 40, 40);

        String text4display = acc;
        // An empty accelerator counts as absent; with both present the box shows the accelerator,
        // a space, then the sub-text.
        if(text4display != null && text4display.equals("")) text4display = null;
        if(subText != null) {
            if(text4display == null) text4display = subText;
            else text4display += " "+subText;
        }
        if(text4display != null) {
            FontMetrics fm = this.getFontMetrics(this.getFont());
            int width4display = fm.stringWidth(text4display);
            int height4display = fm.getHeight();
            // The box is right-aligned with 2 pixels of padding on each side, e.g. a 30-pixel text
            // in a 100-wide button spans x 66 to 100.
            int xpos4display = this.getSize().width - width4display - 4;
            int ypos4display = this.getSize().height - height4display - 0;
            g2d.setColor(c1);
            g2d.fillRect(xpos4display, ypos4display, width4display + 4, height4display);
            g2d.setColor(c2);
            g2d.drawString(text4display, xpos4display + 2, ypos4display + fm.getAscent()
            );
        }
    }

    private void setForeground_by_darkness(Color btncol) {
        //weighted luminance of the background
        int nem = (30 * btncol.getRed()) + (59 * btncol.getGreen()) + (11 * btncol.getBlue());
        // Red 255 alone gives 7650/100 = 76, below 200, so white text; pure white gives 255, so
        // black text.
        nem = nem / 100;
        if (nem < 200) {
            this.setForeground(Color.WHITE);
        } else {
            this.setForeground(Color.BLACK);
        }
    }
}
