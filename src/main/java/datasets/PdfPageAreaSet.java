/*
 * Holds a rectangle on one page of a PDF together with an optional image, image file name and text
 * for that area.
 */
package datasets;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class PdfPageAreaSet {
	/**
	 * Page numbers start at 1.
	 */
	public int page = 1;
	public Rectangle area = new Rectangle();
	public BufferedImage image = null;
	public String imageFilename = null;
	public String text = null;

}
