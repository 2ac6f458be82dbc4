package obtenia.tombola;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws a tombola scheda as an image to print: a 3x9 grid on white, each number centred in its
 * cell in black, the empty cells shaded light grey (white on a thermal printer).
 */
public final class IMAGECreator {

    private static final Color EMPTY_CELL = new Color(0xDD, 0xDD, 0xDD);

    private IMAGECreator() {
    }

    /**
     * The scheda stored as scheda64 (see TombolaLogic) drawn in width x height pixels. The numbers
     * are in bold of the family of font (SansSerif when null), sized to fit their cells.
     */
    public static BufferedImage convertToImage(int width, int height, Font font, String scheda64) {
        int[][] scheda = TombolaLogic.decodeScheda(scheda64);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);

            // cell edges: column c spans xs[c]..xs[c+1], the last edge on the last pixel
            int[] xs = new int[TombolaLogic.COLS + 1];
            int[] ys = new int[TombolaLogic.ROWS + 1];
            for (int c = 0; c <= TombolaLogic.COLS; c++) {
                xs[c] = c * (width - 1) / TombolaLogic.COLS;
            }
            for (int r = 0; r <= TombolaLogic.ROWS; r++) {
                ys[r] = r * (height - 1) / TombolaLogic.ROWS;
            }
            int cellW = (width - 1) / TombolaLogic.COLS;
            int cellH = (height - 1) / TombolaLogic.ROWS;

            g.setColor(EMPTY_CELL);
            for (int r = 0; r < TombolaLogic.ROWS; r++) {
                for (int c = 0; c < TombolaLogic.COLS; c++) {
                    if (scheda[r][c] == 0) {
                        g.fillRect(xs[c], ys[r], xs[c + 1] - xs[c], ys[r + 1] - ys[r]);
                    }
                }
            }

            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1));
            for (int c = 0; c <= TombolaLogic.COLS; c++) {
                g.drawLine(xs[c], 0, xs[c], height - 1);
            }
            for (int r = 0; r <= TombolaLogic.ROWS; r++) {
                g.drawLine(0, ys[r], width - 1, ys[r]);
            }

            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(fitFont(g, font, cellW, cellH));
            FontMetrics fm = g.getFontMetrics();
            for (int r = 0; r < TombolaLogic.ROWS; r++) {
                for (int c = 0; c < TombolaLogic.COLS; c++) {
                    if (scheda[r][c] == 0) continue;
                    String s = Integer.toString(scheda[r][c]);
                    int x = xs[c] + (xs[c + 1] - xs[c] - fm.stringWidth(s)) / 2 + 1;
                    int y = ys[r] + (ys[r + 1] - ys[r] - fm.getHeight()) / 2 + fm.getAscent() + 1;
                    g.drawString(s, x, y);
                }
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /** The largest bold size of font's family where "88" fits in a cell with a margin. */
    private static Font fitFont(Graphics2D g, Font font, int cellW, int cellH) {
        String family = (font != null) ? font.getFamily() : Font.SANS_SERIF;
        float size = Math.max(1f, cellH * 0.8f);
        Font f = new Font(family, Font.BOLD, 1).deriveFont(size);
        while (size > 1f) {
            FontMetrics fm = g.getFontMetrics(f);
            if (fm.stringWidth("88") <= cellW * 0.85 && fm.getAscent() + fm.getDescent() <= cellH * 0.9) break;
            size -= 0.5f;
            f = f.deriveFont(size);
        }
        return f;
    }
}
