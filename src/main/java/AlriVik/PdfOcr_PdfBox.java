/*
 * Runs Tesseract OCR over rectangular areas of PDF pages. The constructor finds the tessdata
 * directory and unpacks a .traineddata file for each active language from 7z resources, using
 * PdfOcr_Compress. getAreasAsText then renders each area's page, crops the area, and writes the
 * recognised text into the PdfPageArea objects it was given. Those same objects are returned.
 */
package AlriVik;

import AlriVik.Datasets.PdfPageArea;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.util.LoadLibs;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfOcr_PdfBox {
	
	PDDocument document = null;
	private String tesserActDataDir = null;
	/**
	 * After construction this is the same list object as supportedLanguages, because the
	 * constructor passes that list to setLanguages.
	 */
	private ArrayList<String> activeLanguages = new ArrayList<>(Arrays.asList("deu", "eng"));
	public ArrayList<String> supportedLanguages = new ArrayList<>(Arrays.asList("deu", "eng"));

	public PdfOcr_PdfBox() {
		tesserActDataDir = LoadLibs.extractTessResources("tessdata").getAbsolutePath();
		setLanguages(supportedLanguages);
		extractDatas();
	}
	
	/**
	 * Skips any language whose .traineddata already exists. Otherwise it copies the bundled .7z
	 * resource next to it, decodes it, and deletes the archive. A failed decode is only printed,
	 * so that language stays missing.
	 */
	private void extractDatas() {
		File dir = new File(tesserActDataDir);
		if (!dir.exists()) dir.mkdirs();
		for (String lang : activeLanguages) {
			File trainedData7z = new File(tesserActDataDir + File.separatorChar + lang + ".traineddata.7z");
			File trainedData = new File(tesserActDataDir + File.separatorChar + lang + ".traineddata");
			if (trainedData.exists()) continue;
			Path path7z = Paths.get(trainedData7z.getAbsolutePath());
			String data7z = "/AlriVik/Ressources/" + lang + ".traineddata.7z";
			try {
				Files.copy(PdfOcr_PdfBox.class.getResourceAsStream(data7z), path7z, StandardCopyOption.REPLACE_EXISTING);
				try {
					PdfOcr_Compress.decodeAndUnzip_7zip(trainedData7z, trainedData);
				} catch (Exception e) {
					e.printStackTrace();
				}
				trainedData7z.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores the list itself, not a copy. Data is unpacked only in the constructor, so languages
	 * set later need their .traineddata file to be present already.
	 */
	public void setLanguages(ArrayList<String> languages) {
		activeLanguages = languages;
	}
	
	/**
	 * Both shorter overloads render at 300 dpi; this one also requests full-page text.
	 */
	public ArrayList<PdfPageArea> getAreasAsText(PDDocument doc, ArrayList<PdfPageArea> areas ) {
		float dpi = 300F;
		Boolean getCompletePageText = true;
		return getAreasAsText(doc, areas, dpi, getCompletePageText);
	}
	public ArrayList<PdfPageArea> getAreasAsText(PDDocument doc, ArrayList<PdfPageArea> areas, Boolean getCompletePageText ) {
		float dpi = 300F;
		return getAreasAsText(doc, areas, dpi, getCompletePageText);
	}
	public ArrayList<PdfPageArea> getAreasAsText(PDDocument doc, ArrayList<PdfPageArea> areas, float dpi, Boolean getCompletePageText ) {
		document = doc;
		PDFRenderer pdfRenderer = new PDFRenderer(document);
		
		Tesseract tessInst = new Tesseract();
		tessInst.setDatapath( tesserActDataDir );
		HashMap<Integer,String> pagesText = new HashMap<Integer,String>();
		for (PdfPageArea area : areas) {
			// Scale factor from area units to PDF points
			double umrechnung = 2.835016835016835;
			// Converts area units to pixels. At 300 dpi the factor is 300/72*2.835016835016835 ≈
			// 11.8126, so an area x of 10 becomes pixel 118.
			double umrechnungNeu = dpi/72*umrechnung;
	        try {
	    		// area.page is 1-based while the renderer is 0-based. The page is rendered again
	    		// for every area, even when several areas share a page.
	    		BufferedImage bim = pdfRenderer.renderImageWithDPI(area.page - 1, dpi, ImageType.RGB);
	    		int x = (int) Math.floor((umrechnungNeu * area.area.getX()));
	    		int y = (int) Math.floor((umrechnungNeu * area.area.getY()));
	    		int w = (int) Math.floor((umrechnungNeu * area.area.getWidth()));
	    		int h = (int) Math.floor((umrechnungNeu * area.area.getHeight()));
	    		// Cuts the width and height so the crop ends at the image edge rather than making
	    		// getSubimage throw.
	    		if (h > bim.getHeight() - y) h = bim.getHeight() - y;
	    		if (w > bim.getWidth() - x) w = bim.getWidth() - x;
	    		BufferedImage dest = bim.getSubimage(x, y, w, h);

	    		// Languages used for OCR
	    		String langs = String.join("+", activeLanguages);
	    		tessInst.setLanguage(langs);
	    		// Complete page text
	    		if (getCompletePageText) {
	    			// Full-page OCR runs once per page number. A failed run is not cached, so the
	    			// next area on that page tries again.
	    			if (pagesText.containsKey(area.page)) {
	    				area.textCompletePage = pagesText.get(area.page);
	    			} else {
			    		try {
							area.textCompletePage = tessInst.doOCR(bim);
							pagesText.put(area.page, area.textCompletePage);
		                } catch (TesseractException e) {
		                	e.printStackTrace();
		                }
	    			}
	    		}
	    		// Area specified text only
	    		try {
					area.text = tessInst.doOCR(dest);
                } catch (TesseractException e) {
                    // On failure area.text is left unchanged, which is null for a new PdfPageArea.
                    System.err.println(e.getMessage());
                }
	        } catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return areas;
	}

}
