/*
 * Provides image utilities for printing: quarter-turn rotation, stepwise downscaling to an exact
 * size, a fixed 2.5× upscale used before rasterising to a printer, and a read-only HTML pane that
 * loads its images synchronously. Every method is static and keeps no state apart from the logger.
 * Each resize draws into a new image, using RGB for opaque sources and ARGB otherwise.
 */
package obtenia.printer;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

public final class PrinterHelper {

	private static Logger log = Logger.getLogger(PrinterHelper.class.getName());

	/**
	 * @param image
	 * @param degree
	 *            multiplo di 90
	 * @return image
	 * @throws Exception
	 */
	public static BufferedImage rotateImage(BufferedImage image, int degree) throws Exception {
		// determiniamo il quadrante di rotazione
		int degrees = ((degree / 90) % 4);
		// Java's % keeps the sign, so -90 gives -1 here and becomes 3. An input of 450 gives 5 % 4
		// = 1, and a value that is not a multiple of 90 is truncated, so 100 counts as 1.
		if (degrees < 0) degrees += 4;// Ajust negative numbers
		log.info("degree=" + degrees);
		BufferedImage resultImage = null;
		Graphics2D g2d = null;
		// The quadrant rotation turns the image about the origin, which moves it into negative
		// coordinates, so each case below draws it at an offset that brings it back into the new
		// image.
		AffineTransform at = AffineTransform.getQuadrantRotateInstance(degrees);
		AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
		// The BufferedImage constructor does not accept TYPE_CUSTOM, so such sources are redrawn
		// as ARGB.
		int imageType = (image.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : image.getType();

		switch (degrees) {
		case 1:
			// On a quarter turn a pixel (x,y) lands at (-y,x), so width and height swap and a
			// shift right by the source height puts x back in the range 0 to height.
			resultImage = new BufferedImage(image.getHeight(), image.getWidth(), imageType);
			g2d = resultImage.createGraphics();
			g2d.drawImage(image, op, image.getHeight(), 0);
			break;
		case 2:
			resultImage = new BufferedImage(image.getWidth(), image.getHeight(), imageType);
			g2d = resultImage.createGraphics();
			// A half turn maps (x,y) to (-x,-y), so the image is shifted by the full width and
			// height.
			g2d.drawImage(image, op, image.getWidth(), image.getHeight());
			break;
		case 3:
			resultImage = new BufferedImage(image.getHeight(), image.getWidth(), imageType);
			g2d = resultImage.createGraphics();
			// Three quarter turns map (x,y) to (y,-x), so the image is shifted down by the source
			// width.
			g2d.drawImage(image, op, 0, image.getWidth());
			break;
		default:
			// degree=0
			resultImage = image;
			break;
		}
		if (g2d != null) g2d.dispose();
		return resultImage;
	}

	/**
	 * attenzione che il contenuto diventa sgranato
	 * 
	 * @param imgSrc
	 * @param width
	 *            larghezza massima
	 * @param height
	 *            altezza massima
	 * @param hint
	 * @param higherQuality
	 *            passi di resize per avere buona qualita
	 * @return image
	 */
	public static BufferedImage getScaledInstance(BufferedImage imgSrc, int width, int height, Object hint, boolean higherQuality) {
		// The target is exactly width × height, and the aspect ratio is not kept. When the source
		// already fits both bounds it is returned itself, and even an image smaller than the
		// bounds is never enlarged.
		if (imgSrc.getWidth() <= width && imgSrc.getHeight() <= height) return imgSrc;

		int type = (imgSrc.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage ret = (BufferedImage) imgSrc;
		int w, h;
		// Example: a 1000×400 source scaled to 300×300 in quality mode starts at 1000×400, draws
		// 500×300 (the height is clamped), then 300×300, and stops. Without quality mode it draws
		// once at 300×300.
		if (higherQuality) {
			// si parte dalla dimensione originale e si dimezza a passi
			w = Math.max(imgSrc.getWidth(), width);
			h = Math.max(imgSrc.getHeight(), height);
		} else {
			// se no usa direttamente la dimensione finale
			w = width;
			h = height;
		}

		// The loop runs until both sides equal the target. Each side halves and is then clamped,
		// so it can never overshoot. Both target sides must be positive, or the BufferedImage
		// constructor throws.
		do {
			if (higherQuality && w > width) {
				// dimensiono w
				w /= 2;
				if (w < width) w = width;
			}
			if (higherQuality && h > height) {
				// dimensiono h
				h /= 2;
				if (h < height) h = height;
			}
			BufferedImage scratchImage = new BufferedImage(w, h, type);
			Graphics2D g2 = scratchImage.createGraphics();
			// The Src composite makes translucent pixels replace the empty destination instead of
			// blending with it, so alpha survives each pass.
			if (imgSrc.getTransparency() != Transparency.OPAQUE) g2.setComposite(AlphaComposite.Src);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g2.drawImage(ret, 0, 0, w, h, null);
			g2.dispose();
			ret = scratchImage;
		} while (w != width || h != height);

		return ret;
	}

	/**
	 * ingrandisce l'immagine di un fattore 2.5
	 * */
	public static BufferedImage rescaleDpi(BufferedImage imgSrc) {
		int type = (imgSrc.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		// Integer arithmetic scales by 2.5 and truncates, so a width of 101 becomes 2525 / 10 =
		// 252.
		int w = imgSrc.getWidth() * 25 / 10;
		int h = imgSrc.getHeight() * 25 / 10;
		BufferedImage scratchImage = null;
		scratchImage = new BufferedImage(w, h, type);
		Graphics2D g2 = scratchImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (imgSrc.getTransparency() != Transparency.OPAQUE) g2.setComposite(AlphaComposite.Src);
		g2.drawImage(imgSrc, 0, 0, w, h, null);
		g2.dispose();
		return scratchImage;
	}

	/**
	 * JEditorPane html con caricamento sincrono delle immagini
	 */
	public static JEditorPane create_jEditorHtml(Font font) {
		// Builds a non-editable pane whose HTML images are loaded synchronously. When a font is
		// given it is also applied to the HTML text.
		final JEditorPane jEditorHtml = new JEditorPane(); // viewer jep
		jEditorHtml.setEditorKit(new HTMLEditorKit() {
								 	// specializzo per le immagini
								 	ViewFactory factory = new HTMLEditorKit.HTMLFactory() {
								 		public View create(Element elem) {
								 			View v = super.create(elem);
								 			if (v != null && v instanceof ImageView) {
								 				ImageView img = (ImageView) v;
								 				// forzo caricamento sincrono
								 				img.setLoadsSynchronously(true);
								 				return img;
								 			}
								 			return v;
								 		}
								 	};
	
								 	public ViewFactory getViewFactory() {
								 		return factory;
								 	}
								 });
		if (font != null) {
			// The HONOR_DISPLAY_PROPERTIES client property makes the pane use the component font
			// set below for HTML text that sets no font of its own.
			jEditorHtml.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
			jEditorHtml.setFont(font);
		}
		jEditorHtml.setEditable(false); // read only
		return jEditorHtml;
	}
	
}
