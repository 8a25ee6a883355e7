package AlriVik.Datasets;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Data about a specific area and its result
 */
public class PdfPageArea {
	/** The PDF page number **/
	public int page = 1;
	/** The relevant area rectangle **/
	public Rectangle area = new Rectangle();
	/** The image of the area **/
	public BufferedImage image = null;
	/** The image filename **/
	public String imageFilename = null;
	/** The text of this area **/
	public String text = null;
	/** The text of the full page area **/
	public String textCompletePage = null;
}
