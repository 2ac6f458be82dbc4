/*
 * Holds the application's fixed colour constants and hands out background colours from a ten-entry
 * palette, one per integer key, remembered in a static map shared by all callers.
 */
package obtenia.gui;

import java.awt.Color;
import java.util.HashMap;
import java.util.logging.Logger;

public class ColorHelper {
	private static Logger log = Logger.getLogger(ColorHelper.class.getName());

	public final static Color MISTER_BLUE = new Color(0x194694);
	public final static Color BGCOLORS[] = { new Color(0x60AA17),
			new Color(0x0000ABA9), new Color(0x00FF0097),
			new Color(0x00A200FF), new Color(0x00F09609),
			new Color(0x008CBF26), new Color(0x00E671B8),
			new Color(0x00A05000), new Color(0x007B3A3E),
			new Color(0x00657688) };
	public final static Color BGDEFAULT = new Color(0x000067E4);
	public final static Color BGTOOL = new Color(0x00009cE4);
	public final static Color BGRED = new Color(0x00E4003C);
	public final static Color BGGRAY = new Color(0x00333333);
	public final static Color BGLIGHTGRAY = new Color(0x00CCCCCC);
	public final static Color BGGREEN = new Color(0x00009966);

	private static HashMap<Integer, Color> colorMap = new HashMap<Integer, Color>();
	private static int colorIdx = 0;

	/**
	 * assegna un colore in modo stabile alla chiave impiegata, ciclando sulla
	 * tavolozza BGCOLORS
	 * 
	 */
	public static Color getBgColor(Integer key) {
		Color color = colorMap.get(key);
		if (color == null) {
			// nuovo colore per la chiave
			color = BGCOLORS[colorIdx++ % BGCOLORS.length];
			colorMap.put(key, color);
		}
		return color;
	}
}
