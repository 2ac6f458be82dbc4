/*
 * Converts fonts and page formats to and from small JSON strings using org.json. Each deserializer
 * accepts a null or empty string: the font one falls back to Arial plain 10, and the page one
 * leaves the given PageFormat untouched. Each serializer returns null for a null input.
 */
package obtenia.printer;

import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.logging.Logger;

import org.json.JSONObject;

final public class PrinterExtra {
    private static Logger log = Logger.getLogger(PrinterExtra.class.getName());
 
    
    /*
     * {"FontName":"Serif","Style":1,"Size":12}
     */
    public static Font deserialize_fontjson_to_Font(String jsonfont) throws Exception {
        
        // A missing key or a value of the wrong type makes the org.json getters throw instead of
        // falling back to a default.
        Font fnt = null;
        if (jsonfont != null && !jsonfont.equals("")) {
            JSONObject jsonObj = new JSONObject(jsonfont);
            fnt = new Font(jsonObj.getString("FontName"), jsonObj.getInt("Style"), jsonObj.getInt("Size"));
        }
        else
            fnt = new Font("Arial", Font.PLAIN, 10);
        return fnt;
    }
    
    public static String serialize_Font_to_fontjson(Font fnt) throws Exception {
        String retval=null;
        if (fnt != null) {
            JSONObject jsonObj = new JSONObject();
            // Stores the face name, which deserialization passes to the Font constructor as its
            // name.
            jsonObj.put("FontName", fnt.getFontName());
            jsonObj.put("Style", fnt.getStyle());
            jsonObj.put("Size", fnt.getSize());
            retval = jsonObj.toString();
        }
        return retval;
    }

    /*
     * {"Width":612.0,"Height":396.0,"ImageableX":0.0,"ImageableY":0.0,"ImageableWidth":612.0,"ImageableHeight":396.0,"Orientation":0}
     */
    public static void deserialize_pagejson_to_PageFormat(String strjson, PageFormat page) throws Exception {
        if (strjson != null && !strjson.equals("")) {
            JSONObject jsonObj = new JSONObject(strjson);
            // getPaper returns a copy, so the new size and area take effect only through the
            // setPaper call below.
            Paper paper = page.getPaper();
            // Orientation goes on the PageFormat itself, while the size and imageable area go on
            // its Paper.
            page.setOrientation(jsonObj.getInt("Orientation"));
            // Values are in points: the sample 612 x 396 is 8.5 x 5.5 inches.
            paper.setSize(jsonObj.getDouble("Width"), jsonObj.getDouble("Height"));
            paper.setImageableArea(jsonObj.getDouble("ImageableX"), jsonObj.getDouble("ImageableY"), jsonObj.getDouble("ImageableWidth"), jsonObj.getDouble("ImageableHeight"));
            page.setPaper(paper);
        }
    }
    public static String serialize_PageFormat_to_pagejson(PageFormat page) throws Exception {
        String retval = null;
        if (page != null) {
            Paper paper = page.getPaper();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Orientation", page.getOrientation());
            jsonObj.put("Width", paper.getWidth()); /* unit of measure=1inch=72 */
            jsonObj.put("Height", paper.getHeight());
            jsonObj.put("ImageableX", paper.getImageableX());
            jsonObj.put("ImageableY", paper.getImageableY());
            jsonObj.put("ImageableWidth", paper.getImageableWidth());
            jsonObj.put("ImageableHeight", paper.getImageableHeight());
            retval = jsonObj.toString();
        }
        return retval;
    }
}
