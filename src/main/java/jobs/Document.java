/*
 * Represents a PDF document, with its metadata kept in DocumentDB and its LZ7-compressed binary in
 * the flat spool under REDCarrier.flatDBPath. Constructors either reload a stored document,
 * describe a file already in the spool, or store a given document: check its address, save
 * suggestions, write the binary into a directory chosen by type, optionally analyse it, then
 * insert it into the DB. analyse opens the file named by nameFull and collects messages for page
 * size, reserved areas and address, then derives isValid and the price from them. update and
 * delete both end by recomputing the owning delivery's status from Delivery.lettersValid.
 */
package jobs;

import database.DocumentDB;
import database.SuggestionDB;

import datasets.DocumentSet;
import datasets.PdfPageSet;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.bind.annotation.XmlRootElement;

import main.Checksum;
import main.FileUtils;
import main.Logger;
import main.Misc;
import main.REDCarrier;
import main.ZipAndEncode;

import restManagementWebservice.RestManagementWebservice;

@XmlRootElement
public class Document extends DocumentSet
{
    /**
     * Copies every stored attribute from the DB row, including mailtype, then loads the binary
     * from flatDBPath joined with nameFull, the relative path set when the document was stored.
     */
    public Document(String uniqid)
    {
        //Einspielen aus DB
        Document document = DocumentDB.getDocument(uniqid);
        this.color = document.color;
        this.duplex = document.duplex;
        this.name = document.name;
        this.nameFull = document.nameFull;
        this.pages = document.pages;
        this.address = document.address;
        this.uniqid = document.uniqid;
        this.uniqidDelivery = document.uniqidDelivery;
        this.checksum = document.checksum;
        this.created = document.created;
        this.modified = document.modified;
        this.messages = document.messages;
        this.type = document.type;
        this.rawAddressesCount = document.rawAddressesCount;
        this.addressZip = document.addressZip;
        this.addressTarifregion = document.addressTarifregion;
        this.isValid = document.isValid;
        this.isAddressValid = document.isAddressValid;
        this.isAddressFranked = document.isAddressFranked;
        this.isAddressChanged = document.isAddressChanged;
        this.mailtype = document.mailtype;
        this.price = document.price;
        this.pageOriginal = document.pageOriginal;

         //ToDo: Binary cachen!
        String pathBaseAbsolute = REDCarrier.flatDBPath;

        //Binaerdaten einspielen
        this.readBinary(pathBaseAbsolute + File.separator + this.nameFull);

    }

    /**
     * Metadata-only variant: copies the DB row without mailtype and without reading the binary,
     * and loads the address suggestions saved for this document instead.
     */
    public Document(String uniqid,boolean meta)
    {
        //Einspielen aus DB
        Document document = DocumentDB.getDocument(uniqid);
        this.color = document.color;
        this.duplex = document.duplex;
        this.name = document.name;
        this.nameFull = document.nameFull;
        this.pages = document.pages;
        this.address = document.address;
        this.uniqid = document.uniqid;
        this.uniqidDelivery = document.uniqidDelivery;
        this.checksum = document.checksum;
        this.created = document.created;
        this.modified = document.modified;
        this.messages = document.messages;
        this.type = document.type;
        this.rawAddressesCount = document.rawAddressesCount;
        this.addressZip = document.addressZip;
        this.addressTarifregion = document.addressTarifregion;
        this.isValid = document.isValid;
        this.isAddressValid = document.isAddressValid;
        this.isAddressFranked = document.isAddressFranked;
        this.isAddressChanged = document.isAddressChanged;
        this.price = document.price;
        this.pageOriginal = document.pageOriginal;
        this.suggestions = SuggestionDB.getList(document);

    }

    /**
     * Legt ein neues Document-Objekt fuer ein im Flatspool liegendes PDF an.
     *
     * @param filename
     */

    public Document(String filename, String unused)
    {
        // If the file is missing, the object keeps its default fields, including a null uniqid.
        File f = new File(REDCarrier.flatDBPath + File.separator + filename);
        if (!f.exists()) return;

        this.checksum = Checksum.file(REDCarrier.flatDBPath + File.separator + filename);
        this.created = f.lastModified();
        this.modified = this.created;
        // Each call creates a fresh random uniqid, so registering the same spool file twice gives
        // two distinct identities.
        this.uniqid = UUID.randomUUID().toString();
        this.nameFull = filename;
        // name is only the last path component, while nameFull keeps the relative path exactly as
        // passed in.
        this.name = f.getName();
    }

    /**
     * Stores the given document: all fields set here (addressZip, addressTarifregion, nameFull,
     * analysis results) are written to the passed document, which is what gets inserted into the
     * DB.
     */
    public Document(Document document,boolean doNotAnalyze)
    {
        String pathBaseAbsolute = REDCarrier.flatDBPath;
        String pathBaseRelative = "documents";

        // Selects the subdirectory by type, for example TYPE_LETTER gives documents/letters; any
        // unlisted type falls into documents/others.
        if(document.type == TYPE_ATTACHMENT)
            pathBaseRelative += File.separator + "attachments";
        else if(document.type == TYPE_BACKPAGE)
            pathBaseRelative += File.separator + "backpages";
        else if(document.type == TYPE_LETTER)
            pathBaseRelative += File.separator + "letters";
        else
            pathBaseRelative += File.separator + "others";

        //Path relativ pruefen bzw. Verzeichnis erzeugen?
        if (!new File(pathBaseAbsolute + File.separator + pathBaseRelative).exists())
            new File(pathBaseAbsolute + File.separator + pathBaseRelative).mkdirs();

        // checkAddresses works on page-set lists, so the address is wrapped in a one-element list
        // and the result is read back at index 0.
        ArrayList<PdfPageSet> pdfPageSetList = new ArrayList<>();
        PdfPageSet pdfPageSet = new PdfPageSet();
        pdfPageSet.address = document.address;

        pdfPageSetList.add(pdfPageSet);
        //addressSuggestions enthaelt ab jetzt Vorschlaege fuer Adressen
        pdfPageSetList = Addresses.checkAddresses(pdfPageSetList, REDCarrier.scopeName);
        document.addressZip = pdfPageSetList.get(0).addressPlz;
        document.addressTarifregion = pdfPageSetList.get(0).addressTarifregion;

        // Suggestions are saved before the file is written and before the DB insert of the
        // document itself.
        SuggestionDB.addList(document,pdfPageSetList.get(0).addressSuggestions);

        // The file is named after the uniqid, so documents with equal names do not overwrite each
        // other; nameFull stays relative so every reader prefixes flatDBPath.
        pathBaseRelative = pathBaseRelative + File.separator + document.uniqid + ".pdf";
        document.writeBinary(pathBaseAbsolute + File.separator + pathBaseRelative);
        document.nameFull = pathBaseRelative;


        //Attribute aus dem Ergebnis
        if(!doNotAnalyze)
            document.analyse();

        //In DB speichern
        DocumentDB.addDocument(document);
    }

    /**
     * Stores the given document with analysis enabled.
     */
    public Document(Document documentClone)
    {
        this(documentClone, false);
    }
    /**
     * Legt ein neues Document an
     */
    public Document()
    {

        // An unstored document has no uniqid; clone assigns one right after construction.
        uniqid = null;
    }

    public static ArrayList<Document> getDocumentList(Integer type)
    {
        ArrayList<Document> documents = DocumentDB.getDocuments(type);
        return documents;
    }

    public static ArrayList<Document> getDocumentListForGroup(Integer type, String groupId)
    {
        ArrayList<Document> documents = DocumentDB.getDocumentsForGroup(type, groupId);
        return documents;
    }

    public  void writeBinary(String outputFilename)
    {
        // Uses the same COMPRESS_LZ7 mode as readBinary, so a written file can be read back by
        // either loading path.
        ZipAndEncode.writeStreamToFile(this.binary,outputFilename, ZipAndEncode.COMPRESS_LZ7);
    }

    public  void dropBinary()
    {
        this.binary = null;
    }

    public  boolean readBinary(String filename)
    {
        // A null stream means the file could not be read; the method then reports false and binary
        // stays null.
        this.binary =  ZipAndEncode.getStreamFromFile(filename,ZipAndEncode.COMPRESS_LZ7);

        if(this.binary == null)
            return false;

        return true;
    }

    public static String generatePreview(String name, Integer page)
    {
        String filename = null;
        // Opens the PDF at the given path, renders one page to a file and closes the document
        // before returning that file's name.
        Pdf pdf = new Pdf(name);
        filename = pdf.generatePreview(page);
        pdf.closeDoc();
        return filename;
    }

    public boolean delete()
    {
        boolean success = true;
        String pathBaseAbsolute = REDCarrier.flatDBPath;
        String deliveryId = null;

        // For letters the delivery id is fetched first, before the document's rows and relations
        // are removed below.
        if(this.type.equals(TYPE_LETTER))
        {
            deliveryId = DocumentDB.getDeliveryId(this);
        }

        // Each step runs only if the previous one succeeded, so a failed file delete leaves the DB
        // rows and relations untouched.
        if(success)
            success = new File(pathBaseAbsolute + File.separator + this.nameFull).delete();
        if(success)
            success = DocumentDB.delDocument(this.uniqid,this.type);
        if(success)
            success = DocumentDB.delDocumentRelations(this.uniqid);


        // The delivery status is recomputed for letters whether or not the deletion steps
        // succeeded: STATUS_ERROR if any remaining letter is invalid, otherwise STATUS_ANALYSED.
        if(this.type.equals(TYPE_LETTER))
        {
            Delivery delivery = new Delivery(deliveryId);
            if(!delivery.lettersValid())
                delivery.status = Delivery.STATUS_ERROR;
            else
                delivery.status = Delivery.STATUS_ANALYSED;

            delivery.update();
        }

        return success;
    }

    /**
     * Deletes the files under path and then the directory itself. It returns false when the
     * directory stays, or on an exception, which is logged; a missing directory counts as deleted.
     */
    public static boolean delDocuments(String path)
    {

        boolean success = true;

        try
        {
            File filePath = new File(path);
            FileUtils.deleteFiles(filePath);
            success = filePath.delete() || !filePath.exists();
        }
        catch (Exception e)
        {
            Logger.write(Logger.LOG_LEVEL_ERROR, "While delDocuments: " + e.toString());
            success = false;
        }

        return success;
    }

    public Boolean analyse()
    {
        Boolean retval = true;
        String pathBaseAbsolute = REDCarrier.flatDBPath;

        // Page count, creation date and the initial message list come from the PDF itself and
        // replace earlier values; later checks append to that same list.
        Pdf pdf = new Pdf(pathBaseAbsolute + File.separator + this.nameFull);
        ArrayList<PdfPageSet> infos = pdf.extractAllTexts();
        this.pages = pdf.getPages();
        this.created = pdf.getCreationDate();
        this.messages = pdf.getMessages();
        this.rawText = new ArrayList<>();
        this.rawAddressesCount = 0;

        // The loop stops at the first wrong-sized page, so the page-size message is added at most
        // once per analysis.
        for (int i = 0; i < this.pages; i++)
        {
            // The page format's own size follows the orientation; its paper is always portrait.
            PageFormat p = pdf.getPageFormat(i);

            long h = Misc.pointsToMM(p.getHeight());
            long w = Misc.pointsToMM(p.getWidth());

            // Nur A4 hochkant zulaessig
            if (h != A4_HEIGHT || w != A4_WIDTH)
            {
                this.messages.add(PdfPageSet.PDF_MESSAGE_PAGESIZE_WRONG);
                break;
            }
        }

        if (!PdfReservedAreas.checkAreas(new File(pathBaseAbsolute + File.separator + this.nameFull), 2))
        {
            this.messages.add(PdfPageSet.PDF_MESSAGE_RESERVED_AREAS);
        }

        String country = null;
        for (PdfPageSet set:  infos)
        {
            // Only the first page supplies the document's address and the address-validity flag.
            if (set.pageNumber == 1)
            {
                this.address = set.address;
                country = set.addressLand;

                if (!set.addressValid)
                {
                    this.messages.add(PdfPageSet.PDF_MESSAGE_GET_ADDRESS_ERROR);
                    this.isAddressValid = false;
                }
                else
                    this.isAddressValid = true;
            }

            this.rawText.add(set.pageText);

            // rawAddressesCount counts pages whose extracted postcode is non-empty, for example 2
            // for a three-page letter with addresses on pages 1 and 3.
            if (set.addressPlz.length() > 0)
            {
                this.rawAddressesCount++;
            }
        }


        // updateValidState must run after all messages are collected, and updatePrice needs the
        // final address and page count.
        this.updateValidState();
        this.updatePrice();

        // Any message, including those reported by the PDF library, makes the result false.
        if (this.messages.size() > 0)
            retval = false;

        pdf.closeDoc();
        return retval;
    }

    public static byte[] getPreviewReservedAreas(String previewPdfPath)
    {
        // Returns the compressed bytes of a PNG preview of the first page with the scope-specific
        // reserved-areas overlay applied, or null if an IO or security exception occurs.
        Pdf previewPdf = new Pdf(previewPdfPath);
        byte[] out = null;

        try
        {
            // The overlay is written to a temporary file and rendered to a PNG. Both are deleted
            // after reading.
            File tmpFilePdf = File.createTempFile("reservedareaspreview", null);
            // The overlay file is looked up per scope as
            // assetsPath/reservedareas/overlay_<scopeName>_firstpage.pdf.
            System.out.println("USING OVERLAY " + REDCarrier.assetsPath + File.separator + "reservedareas" + File.separator + "overlay_" + REDCarrier.scopeName + "_firstpage.pdf");
            previewPdf.addOverlayFirstpage(REDCarrier.assetsPath + File.separator + "reservedareas" + File.separator + "overlay_" + REDCarrier.scopeName + "_firstpage.pdf", tmpFilePdf.getAbsolutePath());
            Pdf previewPdf2 = new Pdf(tmpFilePdf.getAbsolutePath());
            String previewPng = previewPdf2.generatePreview(1);

            out = ZipAndEncode.getStreamFromFile(previewPng, ZipAndEncode.COMPRESS_LZ7);

            previewPdf2.closeDoc();
            previewPdf.closeDoc();

            previewPdf2 = null;
            new File(previewPng).delete();
            tmpFilePdf.delete();
        }
        catch (IOException e)
        {
            Logger.write(Logger.LOG_LEVEL_ERROR, "While getPreviewReservedAreas: " + e.toString());
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            Logger.write(Logger.LOG_LEVEL_ERROR, "While getPreviewReservedAreas (SecurityEx): " + e.toString());
            e.printStackTrace();
        }
        finally
        {
            // The source PDF is closed here as well, so it is also released when an exception
            // skips the close in the try block.
            previewPdf.closeDoc();
            previewPdf = null;
        }

        return out;
    }

    /**
     * Builds a shallow copy with a new uniqid; the clone is not written to the DB or the spool
     * here.
     */
    public static Document clone(Document document)
    {
        Document newDocument = new Document();

        newDocument.uniqid = UUID.randomUUID().toString();
        newDocument.uniqidDelivery = document.uniqidDelivery;
        newDocument.address = document.address;
        newDocument.binary = document.binary; // Achtung: binary wird geteilt, kann nicht gemeinsam geändert werden ?!
        newDocument.checksum = document.checksum;
        newDocument.color = document.color;
        newDocument.created = document.created;
        newDocument.duplex = document.duplex;
        newDocument.messages = document.messages; // Achtung: messages wird geteilt, kann nicht gemeinsam geändert werden ?!
        newDocument.modified = document.modified;
        newDocument.name = document.name;
        newDocument.nameFull = document.nameFull;
        newDocument.pages = document.pages;
        newDocument.rawAddressesCount = document.rawAddressesCount;
        newDocument.rawText = document.rawText; // Achtung: rawText wird geteilt, kann nicht gemeinsam geändert werden ?!
        newDocument.type = document.type;
        newDocument.addressZip = document.addressZip;
        newDocument.addressTarifregion = document.addressTarifregion;
        newDocument.isValid = document.isValid;
        newDocument.isAddressValid = document.isAddressValid;
        newDocument.isAddressFranked = document.isAddressFranked;
        newDocument.isAddressChanged = document.isAddressChanged;
        newDocument.price = document.price;
        newDocument.pageOriginal = document.pageOriginal;

        return newDocument;
    }

    public boolean update()
    {
        boolean success = true;

        this.updateValidState();
        // modified is stamped before the DB write, so the stored row carries the update time.
        this.modified = System.currentTimeMillis();

        // In the webpost scope a franked address always has its tariff region forced to dm before
        // saving.
        if(this.isAddressFranked && REDCarrier.scopeName.equals("webpost"))
        {
            this.addressTarifregion = "dm";
        }

        DocumentDB.updateDocument(this);

        // Unlike delete, this runs for every type, and the owning delivery is refreshed with the
        // same valid/error rule.
        String deliveryId = DocumentDB.getDeliveryId(this);
            Delivery delivery = new Delivery(deliveryId);
            if(!delivery.lettersValid())
                delivery.status = Delivery.STATUS_ERROR;
            else
                delivery.status = Delivery.STATUS_ANALYSED;

            delivery.update();

        return success;
    }

    public void updateValidState()
    {
        // Validity depends only on whether any message is present; an empty message list means
        // valid.
        if(this.messages.size() > 0)
            this.isValid = false;
            else
            this.isValid = true;
    }

    public void updatePrice()
    {
        // A minimal first-page set wrapping the current address lets checkAddresses derive the
        // country for the price query; the page text is a fixed value.
        PdfPageSet set = new PdfPageSet();

        set.address = this.address;
        set.addressOriginal = this.address;
        set.pageNumber = 1;
        set.pageText = "nix";

        ArrayList<PdfPageSet> infos = new ArrayList<>();
        infos.add(0, set);
        infos = Addresses.checkAddresses(infos, REDCarrier.scopeName);

        String country = infos.get(0).addressLand;
        // Flags are encoded as strings: duplex gives "0" and simplex "1", color gives "1" and
        // black-and-white "0"; a three-page simplex colour letter sends "1", "1", "3" plus country
        // and mailtype. Double.parseDouble throws if the service answer is not numeric.
        this.price = Double.parseDouble(RestManagementWebservice.getPrice((this.duplex ? "0":"1"), (this.color ? "1":"0"), this.pages.toString() ,country, this.mailtype));
    }

    public boolean linkToGroup(String groupId)
    {
        boolean success = true;

        // The result is whatever DocumentDB.linkToGroup reports for this document and group.
        success = DocumentDB.linkToGroup(this, groupId);

        return success;
    }
}
