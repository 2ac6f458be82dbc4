package org.EAN;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * EAN-13 barcode drawn as an image: bars plus the human readable digits below them, in the given
 * font.
 * <p>
 * Layout, in modules (one module is {@link #MODULE_PX} pixels): an 11 module quiet zone holding the
 * first digit, the start guard 101, six left digits in L or G code as chosen by the first digit,
 * the centre guard 01010, six right digits in R code, the end guard 101 and a 7 module quiet zone.
 * The guard bars reach further down than the digit bars, between the printed digits.
 */
public class EAN13 {

    /** width of one module in pixels */
    public static final int MODULE_PX = 1;

    static final int QUIET_LEFT = 11;
    static final int QUIET_RIGHT = 7;
    static final int SYMBOL_MODULES = 95;

    /** L (odd parity) set A patterns, indexed by digit */
    static final String[] L_CODE = {
        "0001101", "0011001", "0010011", "0111101", "0100011",
        "0110001", "0101111", "0111011", "0110111", "0001011" };
    /** G (even parity) set B patterns, indexed by digit */
    static final String[] G_CODE = {
        "0100111", "0110011", "0011011", "0100001", "0011101",
        "0111001", "0000101", "0010001", "0001001", "0010111" };
    /** R set C patterns, indexed by digit: the complement of L */
    static final String[] R_CODE = {
        "1110010", "1100110", "1101100", "1000010", "1011100",
        "1001110", "1010000", "1000100", "1001000", "1110100" };
    /** parity of the six left digits, indexed by the first digit */
    static final String[] PARITY = {
        "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
        "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL" };

    private final String code;
    private final int height;
    private final Font font;

    /**
     * @param code 13 digits, or 12 digits to which the check digit is added
     * @param height height in pixels of the digit bars
     * @param font font of the human readable digits; null uses a plain 10 pt monospaced font
     */
    public EAN13(String code, int height, Font font) {
        code = code.trim();
        if (code.length() == 12) {
            code = code + calculateKey(code);
        }
        this.code = code;
        this.height = height;
        this.font = (font != null) ? font : new Font(Font.MONOSPACED, Font.PLAIN, 10);
    }

    /**
     * EAN-13 check digit of the first 12 digits of code: from the left the digits weigh 1, 3, 1,
     * 3 ..., and the check digit brings the weighted sum up to a multiple of 10. For example
     * "400638133393" gives 1. Any digits past the 12th are ignored.
     */
    public static int calculateKey(String code) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            char c = code.charAt(i);
            sum += (c - '0') * ((i % 2 == 0) ? 1 : 3);
        }
        return (10 - (sum % 10)) % 10;
    }

    /**
     * The 95 modules of the symbol, guards included, as a string of '1' (bar) and '0' (space).
     */
    private String getModules() {
        String parity = PARITY[code.charAt(0) - '0'];
        StringBuilder sb = new StringBuilder(SYMBOL_MODULES);
        sb.append("101");
        for (int i = 1; i <= 6; i++) {
            int d = code.charAt(i) - '0';
            sb.append(parity.charAt(i - 1) == 'L' ? L_CODE[d] : G_CODE[d]);
        }
        sb.append("01010");
        for (int i = 7; i <= 12; i++) {
            sb.append(R_CODE[code.charAt(i) - '0']);
        }
        sb.append("101");
        return sb.toString();
    }

    /** true for the modules of the start, centre and end guards */
    private static boolean isGuard(int module) {
        return module < 3 || (module >= 45 && module < 50) || module >= 92;
    }

    /**
     * Draws the barcode on a new white image, black bars, digits below. A font too large for
     * six digits to fit under a half of the symbol is scaled down until they do.
     */
    public BufferedImage drawItNow() {
        int m = MODULE_PX;
        int halfWidth = 42 * m; // six digits of seven modules

        // Font metrics need a Graphics; a scratch image provides one before the real size is known.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D sg = scratch.createGraphics();
        Font f = this.font;
        FontMetrics fm = sg.getFontMetrics(f);
        while (f.getSize2D() > 4f && maxDigitWidth(fm) * 6 > halfWidth) {
            f = f.deriveFont(f.getSize2D() - 0.5f);
            fm = sg.getFontMetrics(f);
        }
        sg.dispose();

        int digitW = maxDigitWidth(fm);
        int ascent = fm.getAscent();
        int top = 2;
        int barBottom = top + height;             // digit bars end here
        int guardBottom = barBottom + ascent / 2; // guards go half way down the digits
        int baseline = barBottom + 1 + ascent;
        int imgW = (QUIET_LEFT + SYMBOL_MODULES + QUIET_RIGHT) * m;
        int imgH = Math.max(guardBottom, baseline + fm.getDescent()) + 2;

        BufferedImage img = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, imgW, imgH);
            g.setColor(Color.BLACK);

            String modules = getModules();
            int x0 = QUIET_LEFT * m;
            for (int i = 0; i < SYMBOL_MODULES; i++) {
                if (modules.charAt(i) != '1') {
                    continue;
                }
                int bottom = isGuard(i) ? guardBottom : barBottom;
                g.fillRect(x0 + i * m, top, m, bottom - top);
            }

            // Bitmap text prints cleaner than grey anti-aliased edges.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            // first digit in the left quiet zone, right next to the start guard
            drawCentered(g, fm, code.charAt(0), Math.max(0, x0 - m - digitW), digitW, baseline);
            for (int i = 1; i <= 6; i++) {
                drawCentered(g, fm, code.charAt(i), x0 + (3 + (i - 1) * 7) * m, 7 * m, baseline);
            }
            for (int i = 7; i <= 12; i++) {
                drawCentered(g, fm, code.charAt(i), x0 + (50 + (i - 7) * 7) * m, 7 * m, baseline);
            }
        } finally {
            g.dispose();
        }
        return img;
    }

    private static int maxDigitWidth(FontMetrics fm) {
        int w = 0;
        for (char c = '0'; c <= '9'; c++) {
            w = Math.max(w, fm.charWidth(c));
        }
        return w;
    }

    private static void drawCentered(Graphics2D g, FontMetrics fm, char c, int x, int width, int baseline) {
        int cw = fm.charWidth(c);
        g.drawString(String.valueOf(c), x + (width - cw) / 2, baseline);
    }
}
