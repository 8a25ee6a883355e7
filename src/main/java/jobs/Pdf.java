package jobs;

import AlriVik.Datasets.PdfPageArea;
import AlriVik.PdfOcr_PdfBox;

import datasets.PdfPageSet;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import main.Logger;
import main.REDCarrier;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

/**
 * Wraps one PDF file by path; the document is loaded lazily on first use and kept open until
 * closeDoc. Numeric codes collected in messages are 100 for a zero-page or unreadable document,
 * 101 for no extractable text or a failed split, and 102 for an empty address field.
 */
public class Pdf {
	private String filename;
	private PDDocument doc = null;
	public ArrayList<Integer> messages = new ArrayList<Integer>();
	
	public Pdf(String filename) {
		this.filename = filename;
	}
	@Override
	public void finalize() {
		closeDoc();
	}
	
	/**
	 * Does nothing if a document is already open, so repeated calls from every public method are
	 * cheap. If the file is missing or cannot be opened, doc stays null and the caller's next use
	 * of doc fails.
	 */
	public void loadPdf() {
		if(doc != null) {
			return;
		}
		
		File f = new File(filename);
		if(!f.exists()) {
			return;
		}

		try {
			// Buffers in temp files only, so large PDFs do not have to fit in heap memory.
			doc = PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly());
		} catch (InvalidPasswordException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "loadPdf (InvalidPasswordException): "+e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "loadPdf (IOException): "+filename+" - "+e.toString());
			e.printStackTrace();
		}
	}
	
	public void closeDoc() {
		if(doc != null) {
			try {
				doc.close();
				// Reset only after a successful close, so a later loadPdf reopens the file from
				// disk.
				doc = null;
			} catch (IOException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "closeDoc: "+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public void addBackpage() {
		// TODO
	}
	
	public void validatePdf() {
		// TODO
	}
	
	public ArrayList<Integer> getMessages() {
		return(messages);
	}

	/**
	 * Inverse of convertMm2Point. At 72 dpi, 595.28 points gives 210 mm.
	 */
	public double convertPoint2Mm(double point, double dpi) {
		// Konvertierung von der Library zu Echt-Wert
		// TODO auslagern in eigenes PDF-Object .. der schichtetrennung wegen
		double k = 25.4/dpi;
		return(point * k);
	}

	/**
	 * At 72 dpi (PDF points), 210 mm becomes 595.28 and 297 mm becomes 841.89, which is the A4
	 * size used for the full-page regions below.
	 */
	public double convertMm2Point(double mm, double dpi) {
		// Konvertierung von Echt-Wert
		// to Library
		double k = dpi/25.4;
		return(mm * k);
	}
	
	public Integer getPages() {
		loadPdf();
		Integer value = doc.getNumberOfPages();
		// A zero-page document is still returned as 0, but message 100 is recorded for the caller.
		if(value == 0) {    		
			// Zero Pages PDF Document in {0} 100
			messages.add(PdfPageSet.PDF_MESSAGE_NO_PAGES);    		
		}
		
		return(value);
	}
	   
	public long getCreationDate() {
		loadPdf();
		PDDocumentInformation pddocumentinfos = doc.getDocumentInformation();
		if (pddocumentinfos != null) {    			
			Calendar calendar =  pddocumentinfos.getCreationDate();
            if(calendar != null){
            	return(calendar.getTimeInMillis());
            }
		}
		// 0 means there is no info dictionary or no creation date, not the epoch as a real value.
		return(0);
	}
	
	public PageFormat getPageFormat() {
		return(getPageFormat(0));		
	}
		
	/**
	 * page is 0-based here, unlike generatePreview and the split methods.
	 */
	public PageFormat getPageFormat(Integer page) {
		loadPdf();
		PDFPageable pdfpage = new PDFPageable(doc);
		PageFormat pageformat = pdfpage.getPageFormat(page);
		return(pageformat);
	}
		
	/**
	 * page is 1-based. Returns the temp PNG path, or null if the temp file could not be created.
	 * If rendering fails after the file exists, the path of an empty file is still returned.
	 */
	public String generatePreview(Integer page) {
		loadPdf();
		Integer dpi = 100;
		page--; // Count Begins with 0 for PDF

		String filename = null;
		try {
			File outFile = File.createTempFile("previewreservedareas", ".png");
			filename = outFile.getAbsolutePath();

			PDFRenderer pdfRenderer = new PDFRenderer(doc);
			// RGB: bunt, Gray schwarz-weiss.
			// Erzeugt ein Bild im Speicher der JVM
			BufferedImage bim = pdfRenderer.renderImageWithDPI(page, dpi, ImageType.RGB);

			// Schreibt dieses Bild in eine Datei (temporärer Speicherort)
			ImageIOUtil.writeImage(bim, filename, dpi);
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "generatePreview: "+e.toString());
		}
		
		return(filename);
	}
	
	/**
	 * Matching is case-insensitive, and only the first matching textmark per page counts. With
	 * splitAfter, the page after the match starts a new part; a match on the last page is dropped
	 * so that no empty part is created. Returns an empty list when nothing matched or splitting
	 * threw.
	 */
	public ArrayList<String> split_by_textmarks(ArrayList<String> textmarks, String splitPathRelative, Boolean splitAfter) {
		loadPdf();
		// Erzeugt neue Dokumente {{Dateiname}}__xxxx.pdf im relativen Split-Pfad
		ArrayList<Integer> splitpages = new ArrayList<Integer>();
		try  {
			// Abgreifen der Page-Texte
			ArrayList<PdfPageSet> infos = this.extractAllTexts();
						
			// alle  Seiten durchlaufen, auf textmarker prüfen		
			for (PdfPageSet set : infos) {
				// jede Seite auf die TextMarks prüfen, der erste Treffer zählt
				for(String textmark : textmarks) {
					int index = set.pageText.toLowerCase().indexOf(textmark.toLowerCase());
					if(index < 0)
						continue;
					
					if(splitAfter) {
						// die neue Doc-Seite beginnt mit der Folgeseite
						// letzte Seite wird nicht mehr gesplittet (da sonst eine 0 Seiten Datei)
						if(set.pageNumber + 1 <= infos.size())
							splitpages.add(set.pageNumber + 1);
					} else {
						splitpages.add(set.pageNumber);
					}
					break;
				}
			}

			// splitPdf reads the first entry unconditionally, so an empty list must not reach it.
			if(splitpages.size() == 0) {
				return(new ArrayList<String>());
			}
			return(splitPdf(splitpages, splitPathRelative));
        } catch (Exception e) {
        	//Error bei Filesplitting, vermutlich 0 Seiten in $PDF
			messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
        	e.printStackTrace();
        }
		
        return(new ArrayList<String>());
	}

	/**
	 * Every page with a detected postal code starts a new part. Pages before the first such page
	 * become their own leading part, because splitPdf prepends page 1.
	 */
	public ArrayList<String> split_by_addresses(String splitPathRelative) {
		loadPdf();
		  /*
	    	Prüft bei jeder Seite, ob dort eine Adresse mit PLZ vorhanden ist.
	    	Darüber werden alle Seiten in ein Array eingesammelt, die Splitpunkte darstellen.
	    	So identifiziere ich hinterher alle Startseiten der neuen Dokumente.
	    	*/
        ArrayList<Integer> splitpages = new ArrayList<Integer>();		
        ArrayList<PdfPageSet> infos = this.extractAllTexts();
    	
		for (PdfPageSet set : infos) {    			
			if(set.addressPlz.length() > 0) {
				splitpages.add(set.pageNumber);
			}
		}
		
    	if(splitpages.size() == 0) {
    		// sieht beim Logger und HTML blöd aus, wenn es nur eine Seite gibt, die "neu" ausgegeben wird und eech nicht gesplittet wurde.
    		return(new ArrayList<String>());
    	}
    	
    	return(this.splitPdf(splitpages, splitPathRelative));
	}

	/**
	 * pages is the part size. For example, 7 pages with pages=3 gives starts 1, 4 and 7, so the
	 * parts are 1-3, 4-6 and 7.
	 */
	public ArrayList<String> split_by_pages(String splitPathRelative, Integer pages) {
		loadPdf();
        ArrayList<Integer> splitpages = new ArrayList<Integer>();		
    	Integer pagesCount = getPages();
    	// A part size below 1 would never end the loop below.
    	if(pages < 1) {
    		throw new IllegalArgumentException("split_by_pages: part size " + pages);
    	}
    	for(Integer i = 1; i <= pagesCount; i=i+pages) {
    		splitpages.add(i);
		}
    	
    	// splitPdf reads the first entry unconditionally, so a document without pages gives no parts.
    	if(splitpages.size() == 0) {
    		return(new ArrayList<String>());
    	}
    	return(splitPdf(splitpages, splitPathRelative));
	}
	
	/**
	 * pages holds 1-based start pages in ascending order, without duplicates, because each part
	 * ends just before the next entry's first occurrence. Files are written as
	 * <basename>__0000.pdf and up under flatDBPath/splitPathRelative. Returns relative paths, or
	 * null if that folder does not exist.
	 */
	public ArrayList<String> splitPdf(ArrayList<Integer> pages, String splitPathRelative) {
		loadPdf();
		String splitPathAbsolute = REDCarrier.flatDBPath;
		
		// pages ist eine Liste, an welchen Stellen jeweils "neu" war
		ArrayList<String> filenames = new ArrayList<String>();		
		
		File basedocument = new File(filename);		
		// fügt den relativen Pfad hinzu, damit dort die Ziel-Splitfiles hinkommen
		File file = new File(splitPathAbsolute+File.separator+splitPathRelative);
		if(!file.exists()) {
			// Zielordner ist nicht vorhanden
			return(null);
		}
		
		Integer counter = 0;
		// Ensures page 1 belongs to a part. For example, starts [3,5] on 10 pages become [1,3,5],
		// which gives parts 1-2, 3-4 and 5-10. Note that this changes the caller's list.
		if(pages.get(0) > 1) {
			// wenn die 1. Trennseite später ist als die 1. Seite, baue die 1. Seite vorne dran
			Collections.reverse(pages);
			pages.add(1);
			Collections.reverse(pages);
		}
		
		for(Integer i : pages) {
			counter++;
			// indexOf returns the first occurrence, which is why a repeated start page would
			// produce wrong boundaries.
			int index = pages.indexOf(i);

			// Grenzen setzen von "jetzige page" bis "nächste page"
			int docStart = i;
			int docEnd = -1;
			if(index < pages.size() - 1) {
				docEnd = pages.get(index + 1)-1;
			} else {				
				// The last part runs to the final page of the source document.
				docEnd = doc.getNumberOfPages();
			}
			
			String filename;
			
			PDDocument documentToSave = new PDDocument();
			DecimalFormat df = new DecimalFormat("0000");
			for(int page = docStart; page <= docEnd; page++) {
				// Shifts from a 1-based page number to PDFBox's 0-based index. The page objects
				// are shared with doc, so doc must stay open until every part is saved.
				documentToSave.addPage(doc.getPage(page-1));
			}
			// counter-1 makes the numeric suffix start at 0000.
			filename = (basedocument.getName()+"__"+df.format(counter-1)+".pdf");

			String nameRelative = splitPathRelative+File.separator+filename;
			String name = file.getAbsolutePath()+File.separator+filename;

			documentToSave.setDocumentInformation(doc.getDocumentInformation());
			try (documentToSave) {
				documentToSave.save(name);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The path is added even when saving failed.
			filenames.add(nameRelative);
		}
		
		return(filenames);
	}

	/**
	 * Produces page, back page, page, back page, and so on, then overwrites the source file.
	 * Returns false only if the back-page file is missing or unreadable, or the save fails.
	 */
	public Boolean appendBackpage(String backpagePath) {
		loadPdf();
		PDDocument backpageDoc = null;

		File f = new File(backpagePath);
		if(!f.exists()) {
			return(false);
		}
		try {
			backpageDoc = PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly());
		} catch (InvalidPasswordException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage (InvalidPasswordException): "+e.toString());
			e.printStackTrace();
			return(false);
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage (IOException): "+e.toString());
			e.printStackTrace();
			return(false);
		}

		PDDocument documentToSave = new PDDocument();	

		PDPage backPage = backpageDoc.getPage(0);
		// Rotation is reset first so that the landscape check below decides the final orientation
		// regardless of what the file had set.
		backPage.setRotation(0);

		// wenn breiter als hoeher, quer drehen
		if(backPage.getMediaBox().getHeight() < backPage.getMediaBox().getWidth()) {
			backPage.setRotation(270);
		}
		
		// Für jede Seite meiner Seiten
		for(PDPage documentPart : doc.getPages()) {
			// die Seite ins Ziel-Dokument einbauen
			documentToSave.addPage(documentPart);
			try {
				// danach die Rückseite einfügen
				documentToSave.importPage(backPage);
			} catch (IOException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "documentSave->importPage failed");
			}
		}
		
		try {
			documentToSave.setDocumentInformation(doc.getDocumentInformation());
			// doc is still open on the source file, so the result is saved beside it and then moved
			// over it.
			File saved = new File(filename + ".tmp");
			documentToSave.save(saved);
			documentToSave.close();
			backpageDoc.close();
			// The file on disk changes, so the cached document is dropped and a later call reloads
			// it.
			closeDoc();
			Files.move(saved.toPath(), new File(filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage: "+e.toString());
			e.printStackTrace();
			IOUtils.closeQuietly(documentToSave);
			IOUtils.closeQuietly(backpageDoc);
			return(false);
		}
		
		return(true);
	}
	
	/**
	 * Processing hook; the default implementation does nothing.
	 * 
	 * @return Processing was successful
	 */
	public boolean process() {
		// Dummy, to be overridden.
		
		return(true);
	}
	
	/**
	 * Appends every attachment to this document and saves it in place. In duplex mode, the main
	 * document and each attachment are padded to an even page count, so each one starts on a front
	 * side. Returns false at the first missing attachment; earlier attachments are then already
	 * added in memory but not saved. An attachment that fails to load is left out, and a failed
	 * save also gives false.
	 */
	public Boolean appendAttachments(ArrayList<String> attachments, Boolean duplex) {
		loadPdf();
			
		File f = new File(filename);
		
		PDPage blankPage = null;

		// Leerseite anhängen wenn die Gesamtzahl ungerade
		if(doc.getNumberOfPages() % 2 != 0 && duplex) {
			// The blank page takes the size of the first page of the main document, and the
			// attachment padding below uses that same size.
			blankPage = new PDPage(doc.getPage(0).getMediaBox());				
            doc.addPage(blankPage);
		}
		
		PDDocument docAttachment = null;
		ArrayList<PDDocument> docAttachments = new ArrayList<PDDocument>();
		Boolean success = true;
		
		for(String attachmentFilename : attachments) {
			File fAttachment = new File(attachmentFilename);
			if(!fAttachment.exists()) {
				return(false);
			}
			try {
				docAttachment = PDDocument.load(fAttachment, MemoryUsageSetting.setupTempFileOnly());
				docAttachments.add(docAttachment);
				// Leerseite anhängen wenn die Gesamtzahl ungerade
				if(docAttachment.getNumberOfPages() % 2 != 0 && duplex) {
					blankPage = new PDPage(doc.getPage(0).getMediaBox());
					docAttachment.addPage(blankPage);
				}
				// Alle Seiten durchgehen, senkrecht ausbauen, schreiben
				// Seiten werden dann ggfs abgedreht. 
				for (PDPage attachmentPage : docAttachment.getPages()) {
					// am Drucker ist ansonsten alles gedreht, für den Druck HOCH
					attachmentPage.setRotation(0);
					
					// wenn breiter als hoeher, quer drehen
					if(attachmentPage.getMediaBox().getHeight() < attachmentPage.getMediaBox().getWidth()) {
						attachmentPage.setRotation(270);
					}
					// Adds the attachment's page object itself, so the attachment document must
					// not be closed before doc.save. Every loaded attachment is closed afterward.
					doc.addPage(attachmentPage);
				}
			} catch (InvalidPasswordException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure: "+e.toString());
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure: "+e.toString());
				e.printStackTrace();
				success = false;
			}			
		}
		
		try {
			// doc is still open on the source file, so it is saved beside it and then moved over it;
			// a later call loads the new file.
			File saved = new File(filename + ".tmp");
			doc.save(saved);
			for(PDDocument loaded : docAttachments) {
				loaded.close();
			}
			closeDoc();
			Files.move(saved.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure while save and close: "+e.toString());
			e.printStackTrace();
			for(PDDocument loaded : docAttachments) {
				IOUtils.closeQuietly(loaded);
			}
			success = false;
		}
		return(success);
	}

	/**
	 * Returns one text entry per page, in page order, from an A4-sized region at the page origin.
	 * Content outside 210 by 297 mm is ignored.
	 */
	public ArrayList<String> getRawText() {
		ArrayList<String> pagesList = new ArrayList<String>();
		loadPdf();
		String text = "";
		try  {
			PDFTextStripperByArea stripperArea = new PDFTextStripperByArea();
			if (REDCarrier.usePDFSortByPosition.equals("1")) {
				System.out.println("USING PDF SORT BY POSITION");
				stripperArea.setSortByPosition(true);
			}

			// Bereich in mm (A4), umgerechnet in Punkte bei 72 dpi
			// TODO Koordinatenveregleich
			double x = convertMm2Point(0, 72);
			double y = convertMm2Point(0, 72);
			double w = convertMm2Point(Document.A4_WIDTH, 72);
			double h = convertMm2Point(Document.A4_HEIGHT, 72);
			
			PDPageTree pages = doc.getDocumentCatalog().getPages();
			Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);
						
			// Textregion über die gesamte Seite
			stripperArea.addRegion("completePage", rect);				
			
			for(Integer i = 0; i < doc.getNumberOfPages(); i++) {
				stripperArea.extractRegions(pages.get(i));
				text = stripperArea.getTextForRegion("completePage");
				pagesList.add(text);
			}
			
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "getRawText failure: "+filename+" - "+e.toString());
			messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
			e.printStackTrace();
		}
		return(pagesList);
	}
	
	
	/**
	 * Builds one PdfPageSet per page, with a 1-based pageNumber. The address comes from the
	 * scope's configured field, given in mm. If that field is empty and OCR fallback is on, both
	 * the address and the page text are taken from OCR.
	 */
	public ArrayList<PdfPageSet> extractAllTexts() {
		// für jede Seite ein PdfPageSet erstellen
		// beinhaltet Seitentext und Adresse zum Speichern der Infos pro Seite		
		ArrayList<PdfPageSet> infos = new ArrayList<PdfPageSet>();
		loadPdf();
		String text = "";
		String address = "";			
		try  {
			PDFTextStripperByArea stripperArea = new PDFTextStripperByArea(); 
			PDFTextStripperByArea stripperAreaPageText = new PDFTextStripperByArea();    			
			stripperArea.setDropThreshold(0.5f);
			stripperAreaPageText.setDropThreshold(0.5f);
			if (REDCarrier.usePDFSortByPosition.equals("1")) {
				System.out.println("USING PDF SORT BY POSITION");
				stripperArea.setSortByPosition(true);
				stripperAreaPageText.setSortByPosition(true);    				
			}

			HashMap<String, Double> pos = Addresses.getPosition(REDCarrier.scopeName);
			
			// Adressfeld in mm, umgerechnet in Punkte bei 72 dpi
			double xAddress = convertMm2Point(pos.get("x"), 72);
			double yAddress = convertMm2Point(pos.get("y"), 72);
			double wAddress = convertMm2Point(pos.get("w"), 72);
			double hAddress = convertMm2Point(pos.get("h"), 72);

			// TODO Koordinatenveregleich
			Rectangle2D.Double rectAddress = new Rectangle2D.Double(xAddress, yAddress, wAddress, hAddress);
						
			// Textregion für das Adressfeld
			stripperArea.addRegion("address", rectAddress);
			
			// Bereich in mm (A4), umgerechnet in Punkte bei 72 dpi
			double x = convertMm2Point(0, 72);
			double y = convertMm2Point(0, 72);
			double w = convertMm2Point(Document.A4_WIDTH, 72);
			double h = convertMm2Point(Document.A4_HEIGHT, 72);
			
			Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
			
			stripperAreaPageText.addRegion("page", rect);				
			
			int pagesNumbers = doc.getNumberOfPages(); 
			for(Integer i = 0; i < pagesNumbers; i++) {
			    stripperArea.extractRegions(doc.getPage(i));
			    stripperAreaPageText.extractRegions(doc.getPage(i));
			    address = stripperArea.getTextForRegion("address");
			    text = stripperAreaPageText.getTextForRegion("page");
			    
			    if(address.trim().length() == 0 && REDCarrier.useOCRFallback.equals("1")) {
			    	PdfOcr_PdfBox pdfOcr = new PdfOcr_PdfBox();
			    	
			    	PdfPageArea areaAddress = new PdfPageArea();
			    	Rectangle rectAddress2 = new Rectangle(pos.get("x").intValue(), pos.get("y").intValue(), 
			    			pos.get("w").intValue(), pos.get("h").intValue());
			    	areaAddress.area = rectAddress2;
			    	// The OCR area uses a 1-based page number.
			    	areaAddress.page = i+1;
					ArrayList<PdfPageArea> liste = new ArrayList<PdfPageArea>(Arrays.asList(areaAddress));
					liste = pdfOcr.getAreasAsText(doc, liste);

					for (PdfPageArea list : liste) {
						address = list.text.trim();
						text = list.textCompletePage;
						// Es ist nur einer drin.
						break;
						}    		
			    }
			    // Keeps only printable characters (Unicode, so umlauts stay) and newlines, so the
			    // address lines stay separate for the address check.
			    address = address.replaceAll("(?U)[^\\p{Print}\\n]", "");
			    
			    // Text , Adresse usw. in ein Objekt einspeisen
	    		PdfPageSet set = new PdfPageSet();
	    		set.address = address;
	    		set.addressOriginal = address;
	    		set.pageNumber = i+1;
	    		set.pageText = text;
	    		infos.add(i, set);
	    	}
			
			// Wenn gar kein Text extrahiert werden konnte,
			// ist da vermutlich ein gescanntes oder ein vorher textloses Dokument.
			boolean pageNoText = true;
			// Message 101 is recorded when no page has text, which includes a document with zero
			// pages.
			for (PdfPageSet info : infos) {
				if(info.pageText.trim().length() != 0) {
					pageNoText = false;
					break;
				}
			}
			if(pageNoText) {
				// Kein Text in dem Dokument erkannt
				messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
			}			
			
			infos = Addresses.checkAddresses(infos, REDCarrier.scopeName);			
			
		} catch (IOException e) {
    		//Kein Text in dem Dokument erkannt
			messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
			e.printStackTrace();
		}
		return(infos);			
	}

	public void addOverlay(String overlayPdf, String filenameOutput) {
		// Lege das Overlay über ALLE Seiten drüber
		addOverlay(overlayPdf, filenameOutput, overlayPdf);
	}
	
	/**
	 * Overlay map keys are 1-based page numbers. Page 1 always gets overlayPdf; the other pages
	 * get overlayPdfOtherPages. Output goes to filenameOutput, and the source file is unchanged.
	 */
	public void addOverlay(String overlayPdf, String filenameOutput, String overlayPdfOtherPages) {
		loadPdf();
        HashMap<Integer, String> overlayGuide = new HashMap<Integer, String>();
        
        for(int i = 0; i < doc.getNumberOfPages(); i++) {
        	if(i>0 && !overlayPdf.equals(overlayPdfOtherPages)) {
        		overlayGuide.put(i+1, overlayPdfOtherPages);
        	} else {
            	overlayGuide.put(i+1, overlayPdf);        		
        	}
        }
        
        Overlay overlay = new Overlay();
        overlay.setInputPDF(doc);
        
        overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
        // Ausführen
        try {
			PDDocument output = overlay.overlay(overlayGuide);        
			// .. und speichern
	        File outputFile = new File(filenameOutput);
	        output.save(outputFile);
	        output.close();
	        // The overlay returns doc itself, now closed; a later call loads the file again.
	        doc = null;

		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "overlaying failed");
		}
        try {
			overlay.close();
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Overlay close failed");
		}        
	}
	
	/**
	 * Writes only the first page, with its overlay, to filenameOutput. The rest of the document is
	 * not included.
	 */
	public void addOverlayFirstpage(String overlayPdf, String filenameOutput) {
		// Nimmt die erste Seite in ein neues Dokument und legt das Overlay darüber.
		PDDocument newDoc = new PDDocument();
		Overlay overlay = new Overlay();
		try {
			loadPdf();
			newDoc.addPage(doc.getPage(0));
			
			
			HashMap<Integer, String> overlayGuide = new HashMap<Integer, String>();
			overlayGuide.put(1, overlayPdf);
			
			overlay.setInputPDF(newDoc);
			    
			overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
			// Ausführen
			PDDocument output = overlay.overlay(overlayGuide);        
			// .. und speichern
		    File outputFile = new File(filenameOutput);
		    output.save(outputFile);
		    output.close();
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "overlaying failed IO: "+e.toString());
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "overlaying failed; "+e.toString());
		} finally {
			// Also on failure: the new document and the overlay's loaded documents are closed.
			IOUtils.closeQuietly(overlay);
			IOUtils.closeQuietly(newDoc);
		}
	}

	/**
	 * Only page 1 is read. Returns an empty string when the field is empty or when Addresses
	 * rejects the address; message 102 is recorded only for an empty field.
	 */
	public String extractAddress() {
		// Extrahiert die Adresse der ersten Seite, die Prüfung erfolgt über Addresses
		loadPdf();
		String adresse = "";
		try  {
			HashMap<String, Double> pos = Addresses.getPosition(REDCarrier.scopeName);
			PDFTextStripperByArea stripperArea = new PDFTextStripperByArea();
				
			// Adressfeld in mm, umgerechnet in Punkte bei 72 dpi
			double x = convertMm2Point(pos.get("x"), 72);
			double y = convertMm2Point(pos.get("y"), 72);
			double w = convertMm2Point(pos.get("w"), 72);
			double h = convertMm2Point(pos.get("h"), 72);
			
			PDPageTree pages = doc.getDocumentCatalog().getPages();
			Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);

			// Textregion für das Adressfeld
			stripperArea.addRegion("addressField", rect);				
			stripperArea.extractRegions(pages.get(0));
			adresse = stripperArea.getTextForRegion("addressField");
			if(adresse.trim().length() == 0) {
				// Erkennt keine Adresse auf dem Dokument {0}
				messages.add(PdfPageSet.PDF_MESSAGE_GET_ADDRESS_ERROR);
			}
			
			ArrayList<PdfPageSet> liste = new ArrayList<PdfPageSet>();
			PdfPageSet set = new PdfPageSet();
			set.address = adresse;
			liste.add(set);
			liste = Addresses.checkAddresses(liste, REDCarrier.scopeName);
			
			if(liste.get(0).addressValid == false) {
				adresse = "";
			}
			
		} catch (IOException e) {
    		//Error 100
			messages.add(PdfPageSet.PDF_MESSAGE_NO_PAGES);
			e.printStackTrace();
		}
		return(adresse);
	}
}
