package jobs;

import datasets.PdfPageSet;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import main.Logger;
import main.REDCarrier;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

public class Pdf2 {

  private String filename;
  private PDDocument doc = null;
  public ArrayList<Integer> messages = new ArrayList<Integer>();

  public Pdf2(String filename) {
    this.filename = filename;
  }

  /**
   * This will load the PDF document which is defined by filename global field
   * and creates PDDocument doc global field.
   */
  public void loadPdf() {
    File f = new File(filename);
    if (!f.exists()) {
      return;
    }
    // A document that is already open is reused; each public method reloads and closes it, so doc
    // is only open during one call.
    if (this.doc != null) {
      return;
    }
    try {
      // The document is buffered in temporary files rather than main memory. On failure doc stays
      // null and callers dereferencing it throw NullPointerException.
      this.doc = PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly());
    }
    catch (InvalidPasswordException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "loadPdf (InvalidPasswordException): " + e.toString());
      e.printStackTrace();
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "loadPdf (IOException): " + this.filename + " - " + e.toString());
      e.printStackTrace();
    }
  }

  /**
   * This closes the opened document.
   */
  public void closeDoc() {
    // Safe to call repeatedly; doc is set back to null only when close succeeds.
    if (this.doc != null) {
      try {
        this.doc.close();
        this.doc = null;
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "closeDoc: " + e.toString());
        e.printStackTrace();
      }
    }
  }

  
  public void addBackpage() {
    
  }
  
  public void validatePdf() {
    
  }

  public ArrayList<Integer> getMessages() {
    return this.messages;
  }

  /**
   * Converter function for pt (1/72 of an inch) to milimeter.
   * 
   * @param point Input value in point.
   * @param dpi The resolution used for conversion.
   * @return The value in millimeter or at least the approximate because of the
   *         rounding to full point integers later.
   */
  public double convertPoint2Mm(double point, double dpi) {
    // Example: 72 pt at 72 dpi is 25.4 mm; at 100 dpi it is 18.288 mm.
    return (point * (25.4 / dpi));
  }

  /**
   * Converter function for millimeter to pt (1/72 of an inch).
   * 
   * @param mm Length in millimeter expected to be converted to point.
   * @param dpi The resolution used for conversion.
   * @return The value in point which can be floating because it might not be
   *         round to 0 or 0.5.
   */
  public double convertMm2Point(double mm, double dpi) {
    // Example: 210 mm at 72 dpi is about 595.28 pt.
    return (mm * (dpi / 25.4));
  }

  /**
   * This will get the page count of the PDF document.
   * 
   * @return Returns the page count of the doc. A message will be added in case
   *         of 0 being returned.
   */
  public Integer getPages() {
    this.loadPdf();
    // If loading failed, doc is null and this throws.
    Integer value = this.doc.getNumberOfPages();
    if (value == 0) {
      // Message 100 marks a document without pages.
      this.messages.add(PdfPageSet.PDF_MESSAGE_NO_PAGES);
    }
    this.closeDoc();
    return value;
  }

  /**
   * Get the creation date of the PDF document, 0 when it has none.
   */
  public long getCreationDate() {
    this.loadPdf();
    Calendar created = doc.getDocumentInformation().getCreationDate();
    long creationTime = (created != null) ? created.getTimeInMillis() : 0;
    this.closeDoc();
    return creationTime;
  }

  /**
   * This function will return the page format of the given document. It will
   * always return the page format of the first page of a document.
   * 
   * @return The PageFormat object.
   */
  public PageFormat getPageFormat() {
    this.loadPdf();
    PDFPageable pdfpage = new PDFPageable(doc);
    // Only the first page's format is returned, whatever the other pages use.
    PageFormat pageformat = pdfpage.getPageFormat(0);
    this.closeDoc();
    return pageformat;
  }

  /**
   * This function will generate a preview of one page of the PDF.
   * 
   * @param page Page number for which the preview should be generated.
   * @return Filename of preview image or null because of an error.
   */
  public String generatePreview(Integer page) {
    this.loadPdf();
    Integer dpi = 100;
    // The page argument is 1-based; the renderer expects a 0-based index.
    page = page - 1;
    String filename = null;
    try {
      File outFile = File.createTempFile("previewreservedareas", ".png");
      filename = outFile.getAbsolutePath();
      PDFRenderer pdfRenderer = new PDFRenderer(doc);
      BufferedImage bim = pdfRenderer.renderImageWithDPI(page, dpi, ImageType.RGB);
      ImageIOUtil.writeImage(bim, filename, dpi);
    }
    catch (Exception e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "generatePreview: " + e.toString());
      filename = null;
      this.closeDoc();
    }
    this.closeDoc();
    return filename;
  }

  /**
   * This will split the opened PDF to subfiles depending on given text marks.
   * 
   * @param textmarks This must be an ArrayList containing all text marks
   *        (strings) by which the PDF should be splitted.
   * @param splitPathRelative Target directory of the subfiles, relative to the
   *        flat DB path.
   * @return An ArrayList containing the relative filenames of the splitted
   *         PDFs.
   */
  public ArrayList<String> split_by_textmarks(ArrayList<String> textmarks, String splitPathRelative) {
    this.loadPdf();
    ArrayList<Integer> splitpages = new ArrayList<Integer>();
    String text = "";

    // ArrayList for splitted file names is being defined.
    ArrayList<String> filenames = new ArrayList<String>();
    try {

      PDFTextStripperByArea stripperArea = new PDFTextStripperByArea();
      PDPageTree pages = this.doc.getDocumentCatalog().getPages();
      // Page 1 always starts the first part, so splitpages is never empty and the size check below
      // never triggers; a text mark found on page 1 adds 1 a second time, which contains() treats
      // the same as once.
      splitpages.add(1);
      // The region covers a full A4 page from the top-left corner; text outside it on larger pages
      // is not searched.
      for (Integer i = 0; i < this.doc.getNumberOfPages(); i++) {
        // create rectangles for positioning on sheet
        double x = this.convertMm2Point(0, 72d);
        double y = this.convertMm2Point(0, 72d);
        double w = this.convertMm2Point(Document.A4_WIDTH, 72d);
        double h = this.convertMm2Point(Document.A4_HEIGHT, 72d);
        Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);

        // check pdf for present data
        stripperArea.addRegion("pageOverall", rect);
        stripperArea.extractRegions(pages.get(i));
        text = stripperArea.getTextForRegion("pageOverall");
        for (String textmark : textmarks) {
          int index = text.indexOf(textmark);
          if (index >= 0) {
            // The page holding a text mark starts a new part; only the first matching mark per
            // page counts.
            splitpages.add(i + 1);
            break;
          }
        }
      }
      // Returning here skips closeDoc(), leaving the document open.
      if (splitpages.size() == 0) {
        return new ArrayList<String>();
      }
      filenames = this.splitPdf(splitpages, splitPathRelative);
      this.closeDoc();
    }
    catch (IOException e) {
      this.messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
      e.printStackTrace();
      this.closeDoc();
      return new ArrayList<String>();
    }
    return filenames;
  }

  /**
   * This will split the opened PDF to subfiles depending on the recognized
   * addresses.
   * 
   * @return An ArrayList containing the relative filenames of the splitted
   *         PDFs.
   */
  public ArrayList<String> split_by_addresses(String splitPathRelative) {
    this.loadPdf();
    ArrayList<Integer> splitpages = new ArrayList<Integer>();
    
    ArrayList<PdfPageSet> infos = this.extractAllTexts();
    
    for (PdfPageSet set : infos) {
      // A page with a non-empty address postcode starts a new part; pages before the first such
      // page are dropped by splitPdf.
      if (set.addressPlz.length() > 0) {
        splitpages.add(set.pageNumber);
      }
    }
    // Returning here skips closeDoc(); the document stays open until another method closes it.
    if (splitpages.size() == 0) {
        return new ArrayList<String>();
    }
    ArrayList<String> filenames = this.splitPdf(splitpages, splitPathRelative);
    this.closeDoc();
    return filenames;
  }

  /**
   * This will split the PDF into several subfiles depending on the pagecount
   * per subfile.
   * 
   * @param pages Number of pages per subfile.
   * @return An ArrayList containing the relative filenames of the splitted
   *         PDFs.
   */
  public ArrayList<String> split_by_pages(String splitPathRelative, Integer pages) {
    this.loadPdf();
    ArrayList<Integer> splitpages = new ArrayList<Integer>();
    // getPages() closes the document; splitPdf reloads it, so the loadPdf() above only serves the
    // count.
    Integer pagesCount = this.getPages();
    // Each entry starts a new part of the given size. Example: 10 pages with pages = 4 gives
    // [1,5,9], so parts of 4, 4 and 2 pages. A value of 0 or less would never end this loop.
    if (pages < 1) {
      throw new IllegalArgumentException("split_by_pages: part size " + pages);
    }
    for (Integer i = 1; i <= pagesCount; i = i + pages) {
      splitpages.add(i);
    }
    ArrayList<String> filenames = this.splitPdf(splitpages, splitPathRelative);
    this.closeDoc();
    return filenames;
  }

  /**
   * This splitting method splits the input PDF depending on the pages input
   * object which should contain one page number for each splitting step.
   * 
   * @param pages Every page number contained in this object marks a single
   *        splitting step in the splitter.
   * @return An ArrayList containing the relative filenames of the splitted
   *         PDFs.
   */
  public ArrayList<String> splitPdf(ArrayList<Integer> pages, String splitPathRelative) {
    this.loadPdf();
    String splitPathAbsolute = REDCarrier.flatDBPath;
    // ArrayList for splitted file names is being defined.
    ArrayList<String> filenames = new ArrayList<String>();
    // split one document to several pages for easy save
    Splitter splitter = new Splitter();
    List<PDDocument> splittedDocuments = null;
    try {
      splittedDocuments = splitter.split(this.doc);
    }
    catch (IOException e1) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "splitPdf: " + e1.toString());
      e1.printStackTrace();
      this.closeDoc();
      return filenames;
    }
    File basedocument = new File(this.filename);
    File file = new File(splitPathAbsolute + File.separator + splitPathRelative);
    // Returns null rather than an empty list when the target directory is missing; callers
    // iterating the result must check for null. The split parts created above are closed first.
    if (!file.exists()) {
      for (PDDocument documentPart : splittedDocuments) {
        IOUtils.closeQuietly(documentPart);
      }
      this.closeDoc();
      return null;
    }


    Boolean running = false;
    Integer counter = 0;
    String nameRelative;
    String name;

    // iterate over all pages and if recognized as last page of subfile then
    PDDocument documentToSave = new PDDocument();
    DecimalFormat df = new DecimalFormat("0000");
    String filename;
    // Page numbers in pages are 1-based and mark the first page of a new part; the part before it
    // is saved under the number of its last page. Example: pages [1,4] on a 6-page file gives
    // "__0003.pdf" (pages 1-3) and "__0006.pdf" (pages 4-6).
    for (PDDocument documentPart : splittedDocuments) {
      counter = counter + 1;
      // execute save process for last running document part and then create
      // new blank save document to collect pages for next save.
      if (pages.contains(counter)) {
        // save running document (Filename has to match original Filename and
        // the new one)
        if (running) {
          try {
            filename = basedocument.getName() + "__" + df.format(counter - 1) + ".pdf";
            nameRelative = splitPathRelative + File.separator + filename;
            name = file.getAbsolutePath() + File.separator + filename;
            documentToSave.setDocumentInformation(this.doc.getDocumentInformation());
            documentToSave.save(name);
            documentToSave.close();
            filenames.add(nameRelative);
          }
          catch (IOException e) {
            Logger.write(Logger.LOG_LEVEL_ERROR, "splitPdf iteration: " + e.toString());
            e.printStackTrace();
          }
          // create new blank save document to collect pages for next save
          documentToSave = new PDDocument();
        }
        // Pages before the first listed page number are never collected, so if pages lacks 1 the
        // leading pages are dropped from the output.
        running = true;
      }

      // always add page to running save document if exists
      if (running) {
        try {
          documentToSave.importPage((PDPage) documentPart.getPage(0));
        }
        catch (IOException e) {
          Logger.write(Logger.LOG_LEVEL_ERROR, "splitPdf iteration running true: " + e.toString());
          e.printStackTrace();
        }
      }

      // cleanup of processed document part.
      try {
        documentPart.close();
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "splitPdf close documentPart: " + e.toString());
        e.printStackTrace();
      }
    }

    // If no last split page exists then this will bring out the "last" pages
    if (running) {
      try {
        // Incrementing first makes counter - 1 equal the last page number, matching the naming
        // used inside the loop.
        counter = counter + 1;
        filename = basedocument.getName() + "__" + df.format(counter - 1) + ".pdf";
        nameRelative = splitPathRelative + File.separator + filename;
        name = file.getAbsolutePath() + File.separator + filename;
        documentToSave.setDocumentInformation(this.doc.getDocumentInformation());
        documentToSave.save(name);
        documentToSave.close();
        filenames.add(nameRelative);
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "splitPdf: " + e.toString());
        e.printStackTrace();
      }
    }
    try {
      documentToSave.close();
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "splitPdf: " + e.toString());
      e.printStackTrace();
    }
    this.closeDoc();
    return filenames;
  }

  /**
   * This will append a backpage file to the opened document.
   * 
   * @param backpagePath Path of pdf to be added to document.
   * @return Success of backpage attachment.
   */
  public Boolean appendBackpage(String backpagePath) {
    this.loadPdf();
    PDDocument backpageDoc = null;
    File f = new File(backpagePath);
    if (!f.exists()) {
      return false;
    }
    try {
      backpageDoc = PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly());
    }
    catch (InvalidPasswordException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage (InvalidPasswordException): " + e.toString());
      e.printStackTrace();
      this.closeDoc();
      return false;
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage (IOException): " + e.toString());
      e.printStackTrace();
      this.closeDoc();
      return false;
    }

    // The back page is inserted after every page, so it must be a single page.
    if (backpageDoc.getNumberOfPages() > 1) {
      IOUtils.closeQuietly(backpageDoc);
      this.closeDoc();
      return false;
    }

    // create document pool to process all documents
    Splitter splitter = new Splitter();
    List<PDDocument> splittedDocuments = null;
    try {
      splittedDocuments = splitter.split(this.doc);
    }
    catch (IOException e1) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage (splitting): " + e1.toString());
      e1.printStackTrace();
    }

    PDDocument documentToSave = new PDDocument();
    PDPage backPage = backpageDoc.getPage(0);
    // always add page to running save document if exists
    for (PDDocument documentPart : splittedDocuments) {
      try {
        documentToSave.importPage((PDPage) documentPart.getPage(0));
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage: " + e.toString());
        e.printStackTrace();
      }
      try {
        // The same back page is imported after each page, producing page, back page, page, back
        // page and so on.
        documentToSave.importPage(backPage);
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage: " + e.toString());
        e.printStackTrace();
      }
    }

    Boolean success = true;
    try {
      documentToSave.setDocumentInformation(this.doc.getDocumentInformation());
      // The source file is still open, so the result is saved beside it and then moved over it.
      File saved = new File(this.filename + ".tmp");
      documentToSave.save(saved);
      documentToSave.close();
      this.closeDoc();
      Files.move(saved.toPath(), new File(this.filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage: " + e.toString());
      e.printStackTrace();
      IOUtils.closeQuietly(documentToSave);
      success = false;
    }
    try {
      backpageDoc.close();
      for (PDDocument documentPart : splittedDocuments) {
        documentPart.close();
      }
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "appendBackpage: " + e.toString());
      e.printStackTrace();
    }
    this.closeDoc();
    return success;
  }

  public boolean process() {
    return true;
  }



  /**
   * 
   * Appends attachments to PDF. can handle duplex and simplex.
   * 
   * @param attachments PDFs to append .
   * @param duplex simplex or duplex.
   * @return False if an attachment file does not exist, otherwise true.
   */
  public Boolean appendAttachments(ArrayList<String> attachments, Boolean duplex) {
    this.loadPdf();

    File fAttachment;
    File f = new File(this.filename);
    PDPage blankPage = null;
    // Duplex printing needs every document to start on a front side, so an odd page count gets one
    // blank page of the first page's size appended.
    if ((this.doc.getNumberOfPages() % 2) != 0 && duplex) {
      blankPage = new PDPage(this.doc.getPage(0).getMediaBox());
      try {
        this.doc.importPage(blankPage);
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR,
            "appendAttachments failure while importing pages: " + e.toString());
        e.printStackTrace();
      }
    }

    PDDocument docAttachment = null;
    ArrayList<PDDocument> docAttachments = new ArrayList<PDDocument>();
    for (String attachmentFilename : attachments) {
      fAttachment = new File(attachmentFilename);
      if (!fAttachment.exists()) {
        // Any blank pages added so far are not saved.
        this.closeDoc();
        return false;
      }
      try {
        docAttachment = PDDocument.load(fAttachment, MemoryUsageSetting.setupTempFileOnly());
        docAttachments.add(docAttachment);
        // Each odd-length attachment is padded too, so the next attachment also starts on a front
        // side.
        if ((docAttachment.getNumberOfPages() % 2) != 0 && duplex) {
          blankPage = new PDPage(this.doc.getPage(0).getMediaBox());
          try {
            docAttachment.importPage(blankPage);
          }
          catch (IOException e) {
            Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure while importing backpage: " + e.toString());
            e.printStackTrace();
          }
        }
        for (PDPage attachmentPage : docAttachment.getPages()) {
          // Attachment pages are forced to the first page's media box so the whole output has one
          // page size.
          attachmentPage.setMediaBox(this.doc.getPage(0).getMediaBox());
          try {
            this.doc.importPage(attachmentPage);
          }
          catch (IOException e) {
            Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure while importing attachment: " 
          + e.toString());
            e.printStackTrace();
          }
        }
      }
      catch (InvalidPasswordException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure: " + e.toString());
        e.printStackTrace();
      }
      catch (IOException e) {
        Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure: " + e.toString());
        e.printStackTrace();
      }
    }
    try {
      // The source file is still open, so the result is saved beside it and then moved over it.
      File saved = new File(this.filename + ".tmp");
      this.doc.save(saved);
      // Every loaded attachment is closed; an empty list closes none.
      for (PDDocument loaded : docAttachments) {
        loaded.close();
      }
      this.closeDoc();
      Files.move(saved.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "appendAttachments failure while save and close: " + e.toString());
      e.printStackTrace();
      for (PDDocument loaded : docAttachments) {
        IOUtils.closeQuietly(loaded);
      }
    }
    this.closeDoc();
    return true;
  }

  /**
   * This will return an ArrayList of every page of the given PDDocument
   * containing the complete page text as content. The text is extracted from a
   * region covering the whole A4 page.
   * 
   * @return An ArrayList containing the text per page.
   */
  public ArrayList<String> getRawText() {
    ArrayList<String> pagesList = new ArrayList<String>();
    this.loadPdf();
    String text = "";
    try {
      PDFTextStripperByArea stripperArea = new PDFTextStripperByArea();

      // create rectangles for positioning on sheet
      double x = this.convertMm2Point(0, 72d);
      double y = this.convertMm2Point(0, 72d);
      double w = this.convertMm2Point(Document.A4_WIDTH, 72d);
      double h = this.convertMm2Point(Document.A4_HEIGHT, 72d);
      PDPageTree pages = this.doc.getDocumentCatalog().getPages();
      Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);

      // check pdf for present data
      stripperArea.addRegion("completePage", rect);
      for (Integer i = 0; i < this.doc.getNumberOfPages(); i++) {
        stripperArea.extractRegions(pages.get(i));
        text = stripperArea.getTextForRegion("completePage");
        pagesList.add(text);
      }
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "getRawText failure: " + this.filename + " - " + e.toString());
      this.messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
      e.printStackTrace();
    }
    this.closeDoc();
    return pagesList;
  }

  /**
   * This will return an ArrayList of every page of the given PDDocument
   * containing the complete page text as content and the address part as well.
   * 
   * @return An ArrayList of PdfPageSet objects containing address part string, 
   *         page text and page number.
   */
  public ArrayList<PdfPageSet> extractAllTexts() {
    ArrayList<PdfPageSet> infos = new ArrayList<PdfPageSet>();
    this.loadPdf();
    String text = "";
    String address = "";
    try {
      PDFTextStripperByArea stripperArea = new PDFTextStripperByArea();
      PDPageTree pages = this.doc.getDocumentCatalog().getPages();
      
      // Get position of the address field
      HashMap<String, Double> pos = Addresses.getPosition(REDCarrier.scopeName);
      
      for (Integer i = 0; i < this.doc.getNumberOfPages(); i++) {
        // collect Address
        // create rectangles for positioning on sheet
        double xAddress = this.convertMm2Point(pos.get("x"), 72d);
        double yAddress = this.convertMm2Point(pos.get("y"), 72d);
        double wAddress = this.convertMm2Point(pos.get("w"), 72d);
        double hAddress = this.convertMm2Point(pos.get("h"), 72d);
        Rectangle2D.Double rectAddress = new Rectangle2D.Double(xAddress, yAddress, wAddress, hAddress);

        // check pdf for present data
        stripperArea.addRegion("addressField", rectAddress);
        stripperArea.extractRegions(pages.get(i));
        address = stripperArea.getTextForRegion("addressField");

        // collect complete page text
        // create rectangles for positioning on sheet
        double x = this.convertMm2Point(0, 72d);
        double y = this.convertMm2Point(0, 72d);
        // 210 x 297 mm is A4; at 72 dpi this is about 595.3 x 841.9 pt.
        double w = this.convertMm2Point(Document.A4_WIDTH, 72d);
        double h = this.convertMm2Point(Document.A4_HEIGHT, 72d);
        Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);
        // The region name is reused; addRegion replaces the address rectangle with the full-page
        // one, so the next iteration sets it back before extracting the address.
        stripperArea.addRegion("addressField", rect);
        stripperArea.extractRegions(pages.get(i));
        text = stripperArea.getTextForRegion("addressField");

        // generate info set per page
        PdfPageSet set = new PdfPageSet();
        set.address = address;
        set.pageNumber = i + 1;
        set.pageText = text;
        infos.add(i, set);
      }
      // generate message in failure case
      boolean pageNoText = true;
      for (PdfPageSet info : infos) {
        if (info.pageText.trim().length() != 0) {
          pageNoText = false;
          break;
        }
      }
      if (pageNoText) {
        this.messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
      }
      
      // Check the extracted addresses
      infos = Addresses.checkAddresses(infos, REDCarrier.scopeName);
      
      this.closeDoc();
      
    }
    catch (IOException e) {
      this.messages.add(PdfPageSet.PDF_MESSAGE_NO_TEXT_ERROR);
      e.printStackTrace();
      this.closeDoc();
      return infos;
    }
    return infos;
  }

  /**
   * Adds background overlay to every page.
   * 
   * @param overlayPdf
   *          PDF input as overlay for every page.
   * @param filenameOutput
   *          name of the output
   */
  public void addOverlay(String overlayPdf, String filenameOutput) {
    addOverlay(overlayPdf, filenameOutput, overlayPdf);
  }

  /**
   * Adds background overlay to pages.
   * 
   * @param overlayPdf
   *          PDF input as overlay for first page.
   * @param filenameOutput
   *          name of the output.
   * @param overlayPdfOtherPages
   *          PDF input as overlay for every but the first page.
   */
  public void addOverlay(String overlayPdf, String filenameOutput, String overlayPdfOtherPages) {
    this.loadPdf();

    // Crates Overlay Rule
    HashMap<Integer, String> overlayGuide = new HashMap<Integer, String>();
    for (int i = 0; i < this.doc.getNumberOfPages(); i++) {
      // When both overlay names are equal, every page simply gets overlayPdf. Overlay page keys
      // are 1-based.
      if (i > 0 && !overlayPdf.equals(overlayPdfOtherPages)) {
        overlayGuide.put(i + 1, overlayPdfOtherPages);
      }
      else {
        overlayGuide.put(i + 1, overlayPdf);
      }
    }

    // Does the Overlay
    Overlay overlay = new Overlay();
    overlay.setInputPDF(this.doc);
    overlay.setOverlayPosition(Overlay.Position.BACKGROUND);
    try {
      // close is called with overlay.close() !
      PDDocument output = overlay.overlay(overlayGuide);
      File outputFile = new File(filenameOutput);
      output.save(outputFile);
      output.close();
    }
    catch (IOException e) {
      // The document is closed here and again below; closeDoc() is a no-op once doc is null.
      Logger.write(Logger.LOG_LEVEL_ERROR, "overlaying failed");
      this.closeDoc();
    }
    
    try {
      overlay.close();
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "Overlay close failed");
    }
    this.closeDoc();
  }

  /**
   * Adds background overlay on first page.
   * 
   * @param overlayPdf
   *          PDF input as overlay.
   * @param filenameOutput
   *          Name of the output.
   */
  public void addOverlayFirstpage(String overlayPdf, String filenameOutput) {
    this.loadPdf();
    HashMap<Integer, String> overlayGuide = new HashMap<Integer, String>();
    overlayGuide.put(1, overlayPdf);
    Overlay overlay = new Overlay();
    overlay.setInputPDF(this.doc);
    overlay.setOverlayPosition(Overlay.Position.BACKGROUND);

    try {
      // close is called with overlay.close() !
      PDDocument output = overlay.overlay(overlayGuide);
      File outputFile = new File(filenameOutput);
      output.save(outputFile);
      output.close();
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "overlaying failed");
      this.closeDoc();
    }
    
    try {
      overlay.close();
    }
    catch (IOException e) {
      Logger.write(Logger.LOG_LEVEL_ERROR, "Overlay close failed");
    }
    this.closeDoc();
  }

  public String extractAddress() {
    this.loadPdf();
    String adresse = "";
    try {
      // read position of the address field
      HashMap<String, Double> pos = Addresses.getPosition(REDCarrier.scopeName);
      PDFTextStripperByArea stripperArea = new PDFTextStripperByArea();
      
      // create rectangles for positioning on sheet
      double x = this.convertMm2Point(pos.get("x"), 72d);
      double y = this.convertMm2Point(pos.get("y"), 72d);
      double w = this.convertMm2Point(pos.get("w"), 72d);
      double h = this.convertMm2Point(pos.get("h"), 72d);
      
      PDPageTree pages = this.doc.getDocumentCatalog().getPages();
      Rectangle2D.Double rect = new Rectangle2D.Double(x, y, w, h);

      // check pdf for present data
      stripperArea.addRegion("addressField", rect);
      // Only the first page is read for the address.
      stripperArea.extractRegions(pages.get(0));
      adresse = stripperArea.getTextForRegion("addressField");
      if (adresse.trim().length() == 0) {
        this.messages.add(100);
      }
      ArrayList<PdfPageSet> liste = new ArrayList<PdfPageSet>();
      PdfPageSet set = new PdfPageSet();
      set.address = adresse;
      liste.add(set);
      liste = Addresses.checkAddresses(liste, REDCarrier.scopeName);
      // A failed address check returns an empty string, although message 100 was only added for
      // blank text.
      if (!liste.get(0).addressValid) {
        adresse = "";
      }
    }
    catch (IOException e) {
      this.messages.add(PdfPageSet.PDF_MESSAGE_NO_PAGES);
      e.printStackTrace();
    }
    this.closeDoc();
    return adresse;
  }
}
