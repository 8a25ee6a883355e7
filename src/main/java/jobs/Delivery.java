/*
 * Manages one print job: it stores an uploaded PDF as the job's original, splits it into letter
 * documents, keeps attachments and a backpage in step with the stored copy, and sends finished
 * jobs to the carrier as zip packages. A job is usually created from an upload, then split, then
 * updated, and last sent through one of the sendToPrint variants. Files live under
 * REDCarrier.flatDBPath, and each Document keeps its path relative to that root in nameFull.
 * REDCarrier.inWorkDelivieries and REDCarrier.deliveryQueue are static state shared by every
 * instance. setInWork marks a job as busy, both in memory and in the database, while delete, split
 * or a queued task runs on it.
 */
package jobs;

import database.DeliveryDB;
import database.DocumentDB;
import database.SuggestionDB;

import datasets.DeliverySet;
import datasets.PdfPageSet;
import datasets.TransferPartSet;
import datasets.TransferSet;
import datasets.TransferSetNew;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.annotation.XmlRootElement;

import main.FileUtils;
import main.Logger;
import main.REDCarrier;
import main.ZipAndEncode;

import org.apache.pdfbox.io.IOUtils;

import torveFen.TorveFenClient;
import torveFen.TorveFenClientNew;

/**
 * Fields such as uniqid, status, splitted, originalDocument and documents come from DeliverySet.
 * The JAXB root-element annotation lets an instance be marshalled as an XML document.
 */
@XmlRootElement
public class Delivery extends DeliverySet {

	/*
	 * constructors / setup
	 */
	
	public Delivery(String deliveryId) {
        // Loads the stored job and copies its fields one by one. Each field is a reference
        // assignment, so this instance shares the loaded Document objects and lists rather than
        // holding copies of them.
        Delivery d = DeliveryDB.getDelivery(deliveryId);
    	this.uniqid = d.uniqid;
    	this.status = d.status;
		this.splitted = d.splitted;
    	this.splittedValue = d.splittedValue;
    	this.created = d.created;
    	this.modified = d.modified;
    	this.originalDocument = d.originalDocument;
    	this.documents = d.documents;
    	this.inWork = d.inWork;
    	this.departmentId = d.departmentId;
    	this.originalDocument.attachments = d.originalDocument.attachments;
    	this.originalDocument.backpage = d.originalDocument.backpage;
	}

	/**
	 * Creates a new job from an uploaded delivery, whose uniqid and originalDocument.uniqid must
	 * already be set because the storage path is built from them before the database insert.
	 * this.originalDocument is the same object as the argument's, so the changes below also show
	 * in the argument.
	 */
	public Delivery(Delivery delivery) {
		/*
		 * setup first document
		 */
		
		this.originalDocument = delivery.originalDocument;
		
		/*
		 * setup filename
		 */
		
		String deliveryPathAbsolute = REDCarrier.flatDBPath;
		// For a delivery "d1" and an original "o1" this gives deliveries/d1/originals/o1.pdf,
		// which is later stored in nameFull without the absolute root.
		String deliveryPathRelative = "deliveries" + File.separator + delivery.uniqid + File.separator + "originals" + File.separator + delivery.originalDocument.uniqid + ".pdf";
		String filename = deliveryPathAbsolute + File.separator + deliveryPathRelative;
		
        /* 
         * create the directory for the original file
         */
		
        File file = new File(new File(deliveryPathAbsolute + File.separator + deliveryPathRelative).getParent());
        // A failed directory creation only logs and sets the error status. The steps below still
        // run, and the analysis result further down sets the status again.
        if(!file.mkdirs()){
			Logger.write(Logger.LOG_LEVEL_ERROR, "While creating job: subdir 'originals' creation failed: " + new File(deliveryPathAbsolute + File.separator + deliveryPathRelative).getParent());
        	this.status = STATUS_ERROR;
        }
		
        /*
		 * get binary data
		 */
		File encodedBinary = null;
		File decodedBinary = null;
		
		try {
			// The uploaded bytes are written to one temp file and then decoded and unzipped by
			// ZipAndEncode into a second temp file. The decoder works on files, so the bytes
			// cannot be passed in memory.
			encodedBinary = File.createTempFile("encodedBinary", ".tmp");
			decodedBinary = File.createTempFile("decodedBinary", ".tmp");
			FileOutputStream fos = new FileOutputStream(encodedBinary.getAbsoluteFile());
			fos.write(delivery.originalDocument.binary);
			fos.close();
			
			try {
				// A decoding failure is only logged here and does not change the status. The copy
				// below then copies whatever the decoded temp file holds.
				ZipAndEncode.decodeAndUnzip_lz7(encodedBinary, decodedBinary);
			} catch (Exception e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "While decoding and unzip job");
			}
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While decoding and unzip job");
        	this.status = STATUS_ERROR;
		}
		
		
		/*
		 * save original pdf
		 */
        
		try {
		     // REPLACE_EXISTING lets a repeated upload of the same original overwrite the earlier
		     // file instead of failing.
		     Files.copy(Paths.get(decodedBinary.getAbsolutePath()), Paths.get(filename), StandardCopyOption.REPLACE_EXISTING);
		     Logger.write(Logger.LOG_LEVEL_DEBUG, "Created (copied from tmp) original data file at: " + filename);
		} catch (FileNotFoundException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While creating job: original data file (" + filename + ") creation failed");
        	this.status = STATUS_ERROR;
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "While creating job: original data file (" + filename + ") creation failed");
        	this.status = STATUS_ERROR;
		}
		
		this.originalDocument.nameFull = deliveryPathRelative;
		
        // clean tmp files
		encodedBinary.delete();
		decodedBinary.delete();
		
		/*
		 * analyse pdf file
		 */
		
		if (this.originalDocument.analyse()) {
	        this.status = STATUS_ANALYSED;
		} else {
	        this.status = STATUS_ERROR;
		} 
		
		/*
		 * check address
		 */
		
        ArrayList<PdfPageSet> pdfPageSetList = new ArrayList<PdfPageSet>();
        PdfPageSet pdfPageSet = new PdfPageSet();
        pdfPageSet.address = this.originalDocument.address;
        pdfPageSetList.add(pdfPageSet);
        pdfPageSetList = Addresses.checkAddresses(pdfPageSetList, REDCarrier.scopeName);
        this.originalDocument.addressZip = pdfPageSetList.get(0).addressPlz;
        this.originalDocument.addressTarifregion = pdfPageSetList.get(0).addressTarifregion;
        SuggestionDB.addList(this.originalDocument, pdfPageSetList.get(0).addressSuggestions);
        
        /*
		 * add to db
		 */
        
        this.originalDocument.type = Document.TYPE_ORIGINAL;
        this.originalDocument.uniqidDelivery = delivery.uniqid;
        
        // Both timestamps get the same value, and the argument gets the same status and times,
        // because the argument is what addDelivery stores.
        this.created = System.currentTimeMillis();
        this.modified = this.created;
		delivery.created = this.created;
		delivery.modified = this.modified;
		delivery.status = this.status;
		
		// addDelivery returns the stored delivery, and this instance takes its uniqid from that
		// returned object.
		delivery = DeliveryDB.addDelivery(delivery);
		
		this.uniqid = delivery.uniqid;

		// A clone of the original, typed TYPE_LETTER, is the job's only letter until split()
		// replaces the letters.
		Document documentClone = Document.clone(this.originalDocument);
		documentClone.type = Document.TYPE_LETTER;
		new Document(documentClone, true);
		
        // The relation row links the new letter to the job, so the letter is found when the job is
        // loaded again.
        DocumentDB.addDocumentRelations(delivery.uniqid, documentClone.uniqid);
        
        // Called last, once the original's bytes have been written to disk and analysed.
        this.originalDocument.dropBinary();
	}

	/**
	 * JAXB needs a no-argument constructor to create instances while unmarshalling.
	 */
	public Delivery() {
	}
	
	/*
	 * static
	 */
	
    public static ArrayList<Delivery> getDeliveryList(String departmentId) {
        // Passes through the list that DeliveryDB builds for the department.
        ArrayList<Delivery> deliveries = DeliveryDB.getDeliveryList(departmentId);
        return deliveries;
    }
	
	/*
	 * actions
	 */
    
    public boolean delete() {
    	// The busy flag stays set during the whole removal and is cleared in the finally block,
    	// even when a step throws.
    	Delivery.setInWork(this.uniqid, true);
    	boolean success = true;
    	try {
    		File originalDocumentPath = new File(REDCarrier.flatDBPath + File.separator + this.originalDocument.nameFull);
    		originalDocumentPath = new File(originalDocumentPath.getParent());
    		File deliveryPath = new File(originalDocumentPath.getParent());
    		// If the folder is already gone, success stays true and the database cleanup still
    		// runs.
    		if(deliveryPath.exists()) {        		
    			FileUtils.deleteFiles(deliveryPath);
    			success = deliveryPath.delete();
    		}
    		// Each later step runs only while every earlier step has succeeded, so the first
    		// failure stops the chain and is returned. In order the steps remove the letter files,
    		// the original and letter rows, the attachment and backpage relations, and last the
    		// job row.
    		if (success) success = Document.delDocuments(REDCarrier.flatDBPath + File.separator + "documents" + File.separator + "letters" + File.separator + this.uniqid);
    		if (success) success = DocumentDB.delDocuments(this.uniqid, Document.TYPE_ORIGINAL);
    		if (success) success = DocumentDB.delDocuments(this.uniqid, Document.TYPE_LETTER);
    		if (success) success = DocumentDB.delDocumentRelations(this.uniqid, Document.TYPE_ATTACHMENT);
    		if (success) success = DocumentDB.delDocumentRelations(this.uniqid, Document.TYPE_BACKPAGE);
    		if (success) success = DeliveryDB.deleteDelivery(this);
    		// The preview image is removed whether or not the chain succeeded, because the delete
    		// result is not checked.
    		File preview = new File(REDCarrier.flatDBPath + File.separator + "documents" + File.separator + "previewreservedareas" + File.separator + this.originalDocument.uniqid + ".png");
    		preview.delete();
    	} catch (Exception e) {
    		Logger.write(Logger.LOG_LEVEL_ERROR, "Error while deleting delivery: " + e.toString());
    		success = false;
    	} finally {
    		Delivery.setInWork(this.uniqid, false);
    	}	
        return success;
    }

    
	/**
	 * Rebuilds the job's letters from the original PDF by the rule in splitted. It keeps the
	 * address edits made by hand, appends the backpage and attachments to each letter, checks the
	 * addresses and stores everything. It returns false on any exception and true otherwise, even
	 * when the job ends with the error status.
	 */
	public boolean split() {
		
		/*
		 * splittedValue must not be null unless splitting by pages
		 */
		if (this.splittedValue == null && this.splitted != SPLIT_NONE) {
			this.splittedValue = "";
		}
		
		Delivery.setInWork(this.uniqid, true);
		try { 

			String  splitPathAbsolute = REDCarrier.flatDBPath;
			String  splitPathRelative = "documents" + File.separator + "letters" + File.separator + this.uniqid;
			
			/*
			 * merke die zu sichernden ChangedAddress Daten
			 */

			ArrayList<Document> addressChangedDocuments = new ArrayList<Document>();
			
			// Only letters that were edited or franked by hand are kept, so their address data can
			// be put back on the new letters further down.
			for(Document doc : this.documents) {
				if (doc.type.equals(Document.TYPE_LETTER)) {
					if (doc.isAddressChanged || doc.isAddressFranked) {
						addressChangedDocuments.add(doc);
					}
				}
			}
			
			/*
			 * delete old letters (if exists)
			 */
			
			Document.delDocuments(splitPathAbsolute + File.separator + splitPathRelative);
			DocumentDB.delDocuments(this.uniqid, Document.TYPE_LETTER);

			/*
			 * split document
			 */

			ArrayList<String> names = new ArrayList<String>();
			Pdf pdf = null;

			// The target folder documents/letters/<uniqid> must exist before the Pdf split writes
			// into it. The result of mkdirs is not checked.
			new File(splitPathAbsolute + File.separator + splitPathRelative).mkdirs();
			
			switch (this.splitted) {
				// no split: one letter with all pages
			case SPLIT_NONE: {
				// Splitting by a chunk size equal to the original's page count gives a single
				// letter holding every page.
				this.splitted = SPLIT_NONE;
				this.splittedValue = null;
				this.documents = new ArrayList<Document>();
				pdf = new Pdf(REDCarrier.flatDBPath + File.separator + this.originalDocument.nameFull);
				names = pdf.split_by_pages(splitPathRelative, this.originalDocument.pages);
				pdf.closeDoc();

				for (String name:names) {
					Document doc = new Document(name, "");
					doc.uniqidDelivery = this.uniqid;
					doc.type = Document.TYPE_LETTER;
					this.documents.add(doc);
				}

			}; break;

			// split by text marks
			case SPLIT_BY_TEXTMARKS: {
				this.splitted = SPLIT_BY_TEXTMARKS;
				this.documents = new ArrayList<Document>();
				pdf = new Pdf(REDCarrier.flatDBPath + File.separator + this.originalDocument.nameFull);
				// The text-mark split takes a list of marks, and here it holds exactly one, the
				// job's splittedValue. splittedValueAfter is passed to split_by_textmarks as well.
				ArrayList<String> splitValues = new ArrayList<String>();
				splitValues.add(splittedValue);
				names = pdf.split_by_textmarks(splitValues, splitPathRelative, splittedValueAfter);
				pdf.closeDoc();

				for (String name:names) {
					Document doc = new Document(name, "");
					doc.uniqidDelivery = this.uniqid;
					doc.type = Document.TYPE_LETTER;
					this.documents.add(doc);
				}

			}; break;

			// split by count

			case SPLIT_BY_PAGES: {
				this.splitted = SPLIT_BY_PAGES;
				this.documents = new ArrayList<Document>();
				pdf = new Pdf(REDCarrier.flatDBPath + File.separator + this.originalDocument.nameFull);
				// splittedValue holds the page count as text. A value that is not a number throws,
				// and the outer catch turns that into a false result.
				names = pdf.split_by_pages(splitPathRelative, Integer.parseInt(this.splittedValue));
				pdf.closeDoc();

				for (String name:names) {
					Document doc = new Document(name, "");
					doc.uniqidDelivery = this.uniqid;
					doc.type = Document.TYPE_LETTER;
					this.documents.add(doc);
				}

			}; break;

			// split by address

			case SPLIT_BY_ADDRESSES: {
				this.splitted = SPLIT_BY_ADDRESSES;
				// A split by addresses needs no value, so splittedValue is cleared for this mode.
				this.splittedValue = null;
				this.documents = new ArrayList<Document>();
				pdf = new Pdf(REDCarrier.flatDBPath + File.separator + this.originalDocument.nameFull);
				names = pdf.split_by_addresses(splitPathRelative);
				pdf.closeDoc();

				for (String name:names) {
					Document doc = new Document(name, "");
					doc.uniqidDelivery = this.uniqid;
					doc.type = Document.TYPE_LETTER;
					this.documents.add(doc);
				}

			}; break;

			}
			
			
			/*
			 * Rückseite entfernen, wenn nicht duplex
			 */

			if (this.originalDocument.duplex == false) {
				// split() ends by calling update(), which compares the job with its stored copy.
				// Clearing the backpage here therefore also deletes the stored backpage row and
				// its relations.
				this.originalDocument.backpage = null;
			}
			

			/*
			 * save documents to db and eventually append attachments and backpage and check addresses
			 */
			int pageCounter = 0;
			// Each letter is inserted and linked to the job first. The later changes to it, such
			// as pages, addresses and print settings, are written by updateDocument at the end of
			// this loop.
			for (Document doc : this.documents) {

				DocumentDB.addDocument(doc);
				DocumentDB.addDocumentRelations(this.uniqid, doc.uniqid);
				
				/*
				 * append backpage if exists
				 */
				if (this.originalDocument.backpage != null) {
					// The backpage is appended to each letter's PDF file in place, so it counts
					// toward the page number that analyse() reads below.
					pdf = new Pdf(REDCarrier.flatDBPath + File.separator + doc.nameFull);
					pdf.appendBackpage(REDCarrier.flatDBPath + File.separator + this.originalDocument.backpage.nameFull);
					pdf.closeDoc();
				}

				/*
				 * append attachments if exists
				 */
				if (this.originalDocument.attachments != null && this.originalDocument.attachments.size() > 0) {
					// The attachment paths are made absolute. The duplex flag is passed along with
					// them to appendAttachments.
					ArrayList <String> liste = new ArrayList<String>();
					for (Document docAttachment : this.originalDocument.attachments) {
						liste.add(REDCarrier.flatDBPath + File.separator + docAttachment.nameFull);
					}
					pdf = new Pdf(REDCarrier.flatDBPath + File.separator + doc.nameFull);
					pdf.appendAttachments(liste, this.originalDocument.duplex);
					pdf.closeDoc();
				}

				/*
				 * set parameters
				 */
				
				doc.color = this.originalDocument.color;
				doc.duplex = this.originalDocument.duplex;
				doc.mailtype = this.originalDocument.mailtype;
				doc.analyse();
				
				// pageOriginal is the page the letter starts at in the split sequence, counted from 1
				// like the first letter's. It is summed from the page count that analyse() returns
				// after the backpage and attachments are added. For example, letters of 2, 3 and 2
				// pages start at 1, 3 and 6.
				doc.pageOriginal = pageCounter + 1;
				pageCounter += doc.pages;
				
				/*
				 * Wenn der Brief manuell geändert wurde, so muss die Adresse von den neuen 
				 * Dateien rekuperiert werden
				 */
				
				for (Document changedDocument: addressChangedDocuments) {
					// An edited letter is matched to a new letter by the page where both start.
					// For example, an edit on the letter that started at page 3 goes to the new
					// letter that starts at page 3. Removing the entry and breaking at once keeps
					// the for-each loop from reading on after the list has changed.
					if (changedDocument.pageOriginal == doc.pageOriginal) {
						doc.address = changedDocument.address;
						doc.addressZip = changedDocument.addressZip;
						doc.addressTarifregion = changedDocument.addressTarifregion;
						doc.isValid = changedDocument.isValid;
						doc.isAddressValid = changedDocument.isAddressValid;
						doc.isAddressFranked = changedDocument.isAddressFranked;
						doc.isAddressChanged = changedDocument.isAddressChanged;
						doc.messages = changedDocument.messages;
						addressChangedDocuments.remove(changedDocument);
						break;
					}
				}
				
				/*
				 * check address
				 */
				
		        ArrayList<PdfPageSet> pdfPageSetList = new ArrayList<PdfPageSet>();
		        PdfPageSet pdfPageSet = new PdfPageSet();
		        pdfPageSet.address = doc.address;
		        pdfPageSetList.add(pdfPageSet);
		        pdfPageSetList = Addresses.checkAddresses(pdfPageSetList, REDCarrier.scopeName);
		        if (pdfPageSetList.get(0).addressSuggestions != null) SuggestionDB.addList(doc, pdfPageSetList.get(0).addressSuggestions);
		        doc.addressZip = pdfPageSetList.get(0).addressPlz;
		        doc.addressTarifregion = pdfPageSetList.get(0).addressTarifregion;
		        								
				/*
				 * store into db
				 */
				
				DocumentDB.updateDocument(doc);
				
			}

			// Any invalid letter sets the job to error. When all letters are valid the status is
			// left as it was.
			if (!this.lettersValid()) {
				this.status = STATUS_ERROR;
			}

			// Saves the job with update(), which also brings attachments and the backpage in line
			// with the stored copy.
			this.update();

			return true;
		} catch (Exception e) {
			// At this point the old letters may already be deleted and only some new letters
			// stored, since the steps before are not undone.
			Logger.write(Logger.LOG_LEVEL_ERROR, "Error while splitting delivery: " + e.toString());
			return false;
		} finally {
			// The busy flag is cleared whether the split succeeded or failed.
			Delivery.setInWork(this.uniqid, false);
		}
	}

	/**
	 * Compares this job's attachments and backpage with the copy in the database and applies the
	 * differences. It then recomputes prices and saves the job. The save in the last line runs
	 * even after a caught exception, and its result is returned.
	 */
	public Delivery update() {
		/*
		 * Neue/gelöschte Anlagen verwalten
		 */
		
		try{			
			ArrayList<Document> newAttachments = new ArrayList<Document>();
			// A fresh load gives the stored state, so the changes made in memory on this instance
			// can be found by uniqid.
			Delivery deliveryDB = new Delivery(this.uniqid);
			
			// The loop walks a copy of the list because entries are removed from the stored list
			// inside it.
			for (Document attachmentDB:new ArrayList<Document>(deliveryDB.originalDocument.attachments)) {
				boolean enthalten = false;
				if (this.originalDocument.attachments != null) for (Document attachment:this.originalDocument.attachments) {
					if (attachment.uniqid.equals(attachmentDB.uniqid)) {
						enthalten = true;
						break;
					}
				}
				// An attachment that is stored but no longer in this job's list is deleted,
				// together with its relations.
				if (enthalten == false){
					DocumentDB.delDocument(attachmentDB.uniqid, Document.TYPE_ATTACHMENT);
					DocumentDB.delDocumentRelations(attachmentDB.uniqid);
					deliveryDB.originalDocument.attachments.remove(attachmentDB);
				}
			}
			
			// A null list and an empty list both remove every attachment relation of the job. Only
			// a non-empty list is compared entry by entry.
			if (this.originalDocument.attachments != null) {
				if (this.originalDocument.attachments.size() == 0) {
					DocumentDB.delDocumentRelations(this.uniqid, Document.TYPE_ATTACHMENT);
				} else {
					for (Document attachment:this.originalDocument.attachments) {
						  boolean attachmentNew = true;
						  for (Document attachmentDB:deliveryDB.originalDocument.attachments) {
							if (attachment.uniqid.equals(attachmentDB.uniqid)) {
								attachmentNew = false;
								break;
							}
						}
						if (attachmentNew) {
							Document attachmentFromPool = new Document(attachment.uniqid);
							// A new attachment that refers to a pool document is queued so a copy
							// of it can be made. Any other existing document keeps its own uniqid,
							// gets its stored nameFull and is linked to the job directly.
							if ((attachmentFromPool.uniqid != null) && (attachmentFromPool.type.equals(Document.TYPE_ATTACHMENT_POOL))) {
								newAttachments.add(attachmentFromPool);
							} else {
								if (attachmentFromPool.uniqid != null) {
									Document attachmentFromDb = new Document(attachment.uniqid);
									if (attachmentFromDb.uniqid != null) {
										attachment.nameFull = attachmentFromDb.nameFull;
										DocumentDB.addDocumentRelations(this.uniqid, attachmentFromDb.uniqid);
									}
								}
							}
						}
					}
				}
			} else {
				DocumentDB.delDocumentRelations(this.uniqid, Document.TYPE_ATTACHMENT);
			}
			
			for (Document newAttachment: newAttachments) {
				// The pool entry is taken out of the list first by equals and then by uniqid, and
				// a clone typed TYPE_ATTACHMENT goes in its place. The job then links to the
				// clone, not to the pool document.
				this.originalDocument.attachments.remove(newAttachment);
				for (Document attToRemove:this.originalDocument.attachments) {
					if(attToRemove.uniqid.equals(newAttachment.uniqid)) {
						this.originalDocument.attachments.remove(attToRemove);
						break;
					}
				}
				Document neuetAttachi = Document.clone(newAttachment);
				neuetAttachi.type = Document.TYPE_ATTACHMENT;
				this.originalDocument.attachments.add(neuetAttachi);
				new Document(neuetAttachi);
				DocumentDB.addDocumentRelations(this.uniqid, neuetAttachi.uniqid);
			}

			/*
			 * neue/gelöschte Rückseite
			 */
			
			boolean neueBackpage = false;
			// There are three cases. A different backpage replaces the stored one, whose row and
			// relations are deleted. A backpage added where none was stored is new. A backpage
			// removed here deletes the stored one.
			if (this.originalDocument.backpage != null) {
				if (deliveryDB.originalDocument.backpage != null) {
					if (!this.originalDocument.backpage.uniqid.equals(deliveryDB.originalDocument.backpage.uniqid)) {
						DocumentDB.delDocument(deliveryDB.originalDocument.backpage.uniqid, Document.TYPE_BACKPAGE);
						DocumentDB.delDocumentRelations(deliveryDB.originalDocument.backpage.uniqid);
						neueBackpage = true;
					}
				} else {
					if (this.originalDocument.backpage != null) {
						neueBackpage = true;
					}
				}
			} else {
				if (deliveryDB.originalDocument.backpage != null) {
					DocumentDB.delDocument(deliveryDB.originalDocument.backpage.uniqid, Document.TYPE_BACKPAGE);
					DocumentDB.delDocumentRelations(deliveryDB.originalDocument.backpage.uniqid);
				}
			}
			
			if (neueBackpage) {
				// Pool backpages are cloned as TYPE_BACKPAGE and linked to the job. Other existing
				// documents are linked as they are, with nameFull taken from the stored row.
				Document backpageFromPool = new Document(this.originalDocument.backpage.uniqid);
				if ((backpageFromPool.uniqid != null) && (backpageFromPool.type.equals(Document.TYPE_BACKPAGE_POOL))) {
					Document neueBacki = Document.clone(backpageFromPool);
					neueBacki.type = Document.TYPE_BACKPAGE;
					this.originalDocument.backpage = neueBacki;
					new Document(neueBacki);
					DocumentDB.addDocumentRelations(this.uniqid, neueBacki.uniqid);
				} else {
					if (backpageFromPool.uniqid != null) {
						Document backpageFromDb = new Document(this.originalDocument.backpage.uniqid);
						if (backpageFromDb.uniqid != null) {
							this.originalDocument.backpage.nameFull = backpageFromDb.nameFull;
							DocumentDB.addDocumentRelations(this.uniqid, backpageFromDb.uniqid);
						}
					}
				}
			}
			
			// Prices are recomputed after the attachments and backpage change, so the new page
			// makeup is included.
			this.originalDocument.updatePrice();
						
			for (Document doc : this.documents ) {
				// Only color and duplex are copied down to the letters here; mailtype is left
				// unchanged.
				doc.color = this.originalDocument.color;
				doc.duplex = this.originalDocument.duplex;
				doc.updatePrice();
			}
			
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Error while updating delivery: " + e.toString());
		}
		
		
		return DeliveryDB.updateDelivery(this);
	}

	/**
	 * Changes the objects in memory only. Nothing is stored until update() or another save runs.
	 */
	public void setDuplex(Boolean isDuplex) {
		this.originalDocument.duplex = isDuplex;
		for (Document doc : this.documents ) {
			doc.duplex = isDuplex;
		}
	}
	
	/**
	 * Like setDuplex, sets the value on the original and on every document in documents, without
	 * saving.
	 */
	public void setColor(Boolean isColor) {
		this.originalDocument.color = isColor;
		for (Document doc : this.documents ) {
			doc.color = isColor;
		}
	}
	
	/**
	 * Changes mailtype in memory only, on the original and on every document in documents.
	 */
	public void setMailtype(Integer mailtype) {
		this.originalDocument.mailtype = mailtype;
		for (Document doc : this.documents ) {
			doc.mailtype = mailtype;
		}
	}
	
	/*
	 * test
	 */
    public boolean exists() {
    	// A missing job gives a result without a uniqid. Any exception while reading it is also
    	// treated as not existing.
    	Delivery delivery = DeliveryDB.getDelivery(this.uniqid);
    	try {
			if (delivery.uniqid == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
    }
	
	/**
	 * Only TYPE_LETTER documents are checked, and the first invalid one ends the loop. An empty
	 * list gives true.
	 */
	public boolean lettersValid() {
		boolean success = true;
		for(Document document : this.documents) {
			if(document.type.equals(Document.TYPE_LETTER)) {
				if (!document.isValid) {
					success = false;
					break;
				}
			}
		}
		return success;
	}
	
	/**
	 * When marking a job busy, the modified time is refreshed first, and the database flag is
	 * written only if that refresh worked. When clearing, the in-memory entry is removed and the
	 * database flag is cleared in every case.
	 */
	public static boolean setInWork(String uniqid, boolean set) {
		boolean success = true;
		if (set) {
			REDCarrier.inWorkDelivieries.add(uniqid);
			success = DeliveryDB.refreshModified(uniqid);
		} else {
			REDCarrier.inWorkDelivieries.remove(uniqid);
		}
		if (success) success = DeliveryDB.setInWork(uniqid, set);
    	return success;
    }
	

	public static boolean inWork(String uniqid) {
		// Reads only the in-memory set held by this process, not the database flag.
		if (REDCarrier.inWorkDelivieries.contains(uniqid) == true) {
			return true;
		}
		return false;
    }
	
	/*
	 * output
	 */
	
	public static boolean sendToPrint(String deliveryId) {
		boolean success = true;
		
		try {
			Delivery delivery = new Delivery(deliveryId);
			ZipOutputStream zos = null;
			try {
				// A job that was already sent is refused and left unchanged.
				if (delivery.status.equals(STATUS_TRANSFERRED_TO_OMS)) {
					return false;
				}
				
				/*
				 * create compressed package
				 */

				String fileIdent = deliveryId.replace("-", "");
				String filename = fileIdent	+ ".zip";
		        
				File fstream = File.createTempFile(fileIdent, ".zip");
		        FileOutputStream fos = new FileOutputStream(fstream);
		        zos = new ZipOutputStream(fos);
		        
			    String costUnit = delivery.getCostUnit();
		        
		        /*
		         * max address lines
		         */
		        
		        int maxAddressLines = 0;
				// Every letter gets as many address columns as the longest address has lines, with
				// at least 4. Addresses of 3 and 6 lines give 6 columns, and addresses of 2 and 3
				// lines give 4.
				for (Document document : delivery.documents) {
					if (document.address.split("\n").length > maxAddressLines) {
						maxAddressLines = document.address.split("\n").length;
					}
				}
				
				if (maxAddressLines < 4) {
					maxAddressLines = 4;
				}
				
		        /*
		         * create csv header
		         */
		        String csvLine = "filename;plz;tarifregion;iscolordoc;isduplex;frank;classfirst;";
				for (int i = 1; i <= maxAddressLines; i++ ) {
					csvLine += "addr" + i + ";";
				}
		        // This strips the trailing ";" from the header before the newline. Each data row below
		        // is cut the same way, because addressLine always ends with ";".
		        csvLine = csvLine.substring(0, csvLine.length()-1) + "\n";
				
		        /*
		         * for each document in delivery
		         */
		        
		        int z=0;
				for (Document document : delivery.documents) {
					
					z++;
					// The counter starts at 1 and is padded to four digits, so the first letter of
					// "ab12" is ab12_0001.pdf.
					String documentName = fileIdent + "_" + String.format("%04d", z) + ".pdf";
					
					/*
					 * add document
					 */
			        FileUtils.addToZipFile(REDCarrier.flatDBPath + File.separator + document.nameFull, documentName, zos);
			        
					/*
					 * create csv address line
					 */
			        String addressLine = document.address;
			        if (maxAddressLines < 4) {
			        	 maxAddressLines = 4; 
			        }

					
					// Each line is trimmed, double quotes are doubled as CSV needs, and the line
					// is wrapped in quotes. Missing lines become "". For a two-line address and 4
					// columns this gives "A";"B";"";""; and the trailing semicolon is removed
					// after the row is joined.
					ArrayList<String> addressLines = new ArrayList<String>(Arrays.asList(addressLine.split("\n")));
					addressLine = "";

					for (int i=0; i < maxAddressLines; i++) {
						
						if (i < addressLines.size()) {
							addressLine += "\"" + addressLines.get(i).trim().replace("\n","").replace("\"", "\"\"") + "\"" + ";";
						} else {
							addressLine += "\"\";";
						}
					}
					
					/*
					 * create csv line data
					 */
					String frank = "0";
					if (document.isAddressFranked) {
						frank = "1";
					}
					String classfirst = "0";
					if (document.mailtype.equals(Document.MAILTYPE_FIRSTCLASS)) {
						classfirst = "1";
					}
					
					/*
					 * add csv data
					 */
					
					csvLine += documentName + ";" + document.addressZip + ";" + document.addressTarifregion + ";" + (delivery.originalDocument.color?1:0) + ";" + (delivery.originalDocument.duplex?1:0) + ";" + frank + ";" + classfirst + ";" +  addressLine;
					csvLine = csvLine.substring(0, csvLine.length()-1) + "\n";
				}
				
				/*
				 * save csv to zip package
				 */
				File csvStream = File.createTempFile(fileIdent, ".csv");
		        BufferedWriter bw = new BufferedWriter(new FileWriter(csvStream));
		        bw.write(csvLine);
		        bw.close();
				FileUtils.addToZipFile(csvStream.getAbsolutePath(), fileIdent + ".csv", zos);

				/*
				 * save endefile.inuse to zip package
				 */

								String endeLine = "serial=" + REDCarrier.serial + "\n";
				endeLine += "color=" + (delivery.originalDocument.color?1:0) + "\n";
				endeLine += "duplex=" + (delivery.originalDocument.duplex?1:0) + "\n";
				endeLine += "fileident=" + fileIdent + "\n";
				endeLine += "skipFallback=0\n";
				endeLine += "skipredoc=1\n";
				endeLine += "csvfile="+fileIdent+".csv\n";
				endeLine += "additional_costUnit="+costUnit+"\n";
				endeLine += "additional_carrierServiceVersion="+REDCarrier.serviceVersion+"\n";
				
				File endeStream = File.createTempFile(fileIdent, ".inuse");
		        bw = new BufferedWriter(new FileWriter(endeStream));
		        bw.write(endeLine);
		        bw.close();
				FileUtils.addToZipFile(endeStream.getAbsolutePath(), fileIdent + ".inuse", zos);
		        
		        // The zip is closed before hashing, so the MD5 covers the finished archive.
		        zos.close();
		        fos.close();
		        
		        /*
		         * output to carrier
		         */

				/**
				 * Übertragen der Daten
				 */
				
		        String fileToTransfer = fstream.getAbsolutePath();
		        String hashOfFileToTransfer = FileUtils.getMd5Hash(fileToTransfer);
				
				TorveFenClient client = new TorveFenClient();
				TransferSet transfer = new TransferSet();
				// Each attempt gets a new random transfer id. The carrier sees the zip under the
				// file-ident name, and REDCarrier.scopeName is used as the storage point.
				transfer.transferIdent = UUID.randomUUID().toString();
				transfer.hashOfFileToTransfer = hashOfFileToTransfer;
				transfer.originalFileName = filename;
				transfer.storagePoint = REDCarrier.scopeName;
				
				// The transfer is opened, one part is sent, and then it is ended. end() is also
				// called when open() failed.
				if(client.open(transfer)) {
					Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer started: " + deliveryId + ", fileIdent: " + fileIdent);
					
					Path paths = Paths.get(fileToTransfer);
					
					TransferPartSet transferPart = new TransferPartSet();
					transferPart.transferIdent = transfer.transferIdent;
					// The whole zip is read into memory and sent as one part.
					transferPart.part = Files.readAllBytes(paths);
					if(client.send(transferPart)) {
						Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery part was sent: " + deliveryId + ", fileIdent: " + fileIdent);
					} else {
						Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed: " + deliveryId + ", fileIdent: " + fileIdent);
						success = false;
					}
				} else {
					Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery transfer start failed: " + deliveryId + ", fileIdent: " + fileIdent);
					success = false;
				}
				if(client.end(transfer)){
					Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer ended: " + deliveryId + ", fileIdent: " + fileIdent);
				} else {
					Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery end failed: " + deliveryId + ", fileIdent: " + fileIdent);
					success = false;
				}

				// The temp files are removed only when no exception happened before this point.
				fstream.delete();
				csvStream.delete();
				endeStream.delete();

			} catch (FileNotFoundException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "FileNotFoundException: " + e.toString());
				success = false;
			} catch (IOException e) {
				Logger.write(Logger.LOG_LEVEL_ERROR, "IOException: " + e.toString());
				success = false;
			} finally {
				// A package that an exception left half-written has its zip and file streams closed too.
				IOUtils.closeQuietly(zos);
			}
			
			if (success) {
				// The status is written only after a fully successful transfer, so a failed job
				// can be sent again.
				delivery.status = STATUS_TRANSFERRED_TO_OMS;
				delivery.modified = System.currentTimeMillis();
				DeliveryDB.updateDelivery(delivery);
			}
			
			return success;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Error while sending delivery: " + e.toString());
			success = false;
		}
		return success;
	}


	/**
	 * Sends several jobs, grouped into one package per cost unit, each package being uploaded in a
	 * single part. If any job was already sent, the method returns false before any package is
	 * built. The result is true only if every package succeeded, but each successful package's
	 * jobs are marked as sent either way.
	 */
	public static boolean sendToPrint(ArrayList<String> deliveryIds) {
		boolean success = true;
		HashMap <String, ArrayList<Delivery>>packages = new HashMap <String, ArrayList<Delivery>>();
		HashMap <String, Integer>maxAddressLines = new HashMap <String, Integer>();
		
		// Jobs with a blank cost unit share this key, so they go into one package together.
		String packageKeyEmpty = "__EMPTYKEY__";
		ZipOutputStream zos = null;
		
		try {
			/*
			 * create package queue
			 */
			for (String deliveryId: deliveryIds) { // Deliveries parsen
				Delivery delivery = new Delivery(deliveryId); // Delivery halen
				
				if (delivery.status.equals(STATUS_TRANSFERRED_TO_OMS)) {
					return false;
				}
				
				String packageKey = delivery.getCostUnit(); // costunit key
				if (packageKey.trim().length() == 0) {
					packageKey = packageKeyEmpty;
				}
				System.out.println(packageKey); 
				        
				/*
				 * max address lines
				 */
				if (!maxAddressLines.containsKey(packageKey)) {
					maxAddressLines.put(packageKey, 0);
				};
				
				for (Document document : delivery.documents) {
					if (document.address.split("\n").length > maxAddressLines.get(packageKey)) {
						maxAddressLines.put(packageKey, document.address.split("\n").length);
					}
				}
				if (!packages.containsKey(packageKey)) {
					packages.put(packageKey, new ArrayList<Delivery>());
				}
				
				ArrayList<Delivery> packageDeliveries = packages.get(packageKey);
				
				packageDeliveries.add(delivery);
				
				packages.put(packageKey, packageDeliveries); 
			}				

			/*
			 * create packages
			 */

			for (String key : packages.keySet()) {
			
					boolean packageSuccess = true;
					// The package id without hyphens names the zip, the PDFs, the CSV and the
					// .inuse entry, and it is also used as the transfer id.
					String packageUniqid = UUID.randomUUID().toString().replace("-", "");
					String filenameZip = packageUniqid + ".zip";
					
					/*
					 * create compressed package
					 */
					
					File fstream = null; 
					FileOutputStream fos = null;
					zos = null;
					
					try {
						fstream = File.createTempFile(packageUniqid, ".zip");
					    fos = new FileOutputStream(fstream);
					    zos = new ZipOutputStream(fos);
					} catch (IOException e) {
						Logger.write(Logger.LOG_LEVEL_ERROR, "Error creating temp-file / output-stream: " + e.toString());
					}
					
					System.out.println("CREATE ZIP FILE " + filenameZip);
					                
			        /*
			         * create csv header
			         */
			        
					int addrLinesM = maxAddressLines.get(key) > 4 ? maxAddressLines.get(key) : 4;
					String costUnit = "";
					
			        // Unlike the single-job CSV, columns here get a leading ";" as they are added,
			        // so no trailing separator has to be removed.
			        String csvLine = "filename;plz;tarifregion;iscolordoc;isduplex;frank;classfirst";
			        
					for (Integer i = 1; (i <= addrLinesM); i++ ) {
						csvLine += ";addr" + i;
					}
			        csvLine += "\n";
					
					System.out.println(csvLine);
					
					
			        /*
			         * for each document in delivery
			         */
					
					int pdfCounter = 0;
					for (Delivery delivery : packages.get(key)) {
						// The cost unit written to the .inuse file is the last job's in the group.
						// All jobs in a group share it, except in the blank-key group.
						costUnit = delivery.getCostUnit();
						
						/*
						 * for each document
						 */
						

						for (Document document : delivery.documents) { /* Document holen */
							
							/*
							 * Add Document to zip
							 */
							
							pdfCounter++;
							// Numbering runs across all jobs of the package, padded to five
							// digits, so the third PDF is <packageid>_00003.pdf.
							String documentName = packageUniqid + "_" + String.format("%05d", pdfCounter) + ".pdf";
							FileUtils.addToZipFile(REDCarrier.flatDBPath + File.separator + document.nameFull, documentName, zos);
							
							/*
							 * create csv line data
							 */
							
							String frank = "0";
							if (document.isAddressFranked) {
								frank = "1";
							}
							
							String classfirst = "0";
							if (document.mailtype.equals(Document.MAILTYPE_FIRSTCLASS)) {
								classfirst = "1";
							}
							
							/*
							 * add csv data
							 */
							
							csvLine += documentName + ";" + document.addressZip + ";" + document.addressTarifregion + ";" + (delivery.originalDocument.color?1:0) + ";" + (delivery.originalDocument.duplex?1:0) + ";" + frank + ";" + classfirst;
							ArrayList<String> addressLines = new ArrayList<String>(Arrays.asList(document.address.split("\n"))); 
							for (Integer i = 1; i <= addrLinesM; i++){											
								if (i > addressLines.size()){
									csvLine += ";\"\"";
								} else {
									// i starts at 1 and the list index is i-1. Lines past the end
									// of the address become empty quoted fields.
									csvLine += ";\"" + addressLines.get(i-1).trim().replace("\n","").replace("\"", "\"\"") + "\"";
								}
							}
							csvLine += "\n";
						}
					}
					
					/*
					 * save csv to zip package
					 */
					File csvStream = File.createTempFile(packageUniqid, ".csv");
			        BufferedWriter bw = new BufferedWriter(new FileWriter(csvStream));
			        bw.write(csvLine);
			        bw.close();
					FileUtils.addToZipFile(csvStream.getAbsolutePath(), packageUniqid + ".csv", zos);

					/*
					 * save endefile.inuse to zip package
					 */

										String endeLine = "serial=" + REDCarrier.serial + "\n";
					endeLine += "fileident=" + packageUniqid + "\n";
					endeLine += "skipFallback=0\n";
					endeLine += "skipredoc=1\n";
					endeLine += "csvfile="+packageUniqid+".csv\n";
					endeLine += "additional_costUnit="+costUnit+"\n";
					endeLine += "additional_carrierServiceVersion="+REDCarrier.serviceVersion+"\n"; 
					
					File endeStream = File.createTempFile(packageUniqid, ".inuse");
			        bw = new BufferedWriter(new FileWriter(endeStream));
			        bw.write(endeLine);
			        bw.close();
					FileUtils.addToZipFile(endeStream.getAbsolutePath(), packageUniqid + ".inuse", zos);
			        
			        // The zip and its stream are closed before the temp CSV and .inuse files are
			        // removed and the zip is hashed.
			        zos.close();
			        fos.close();
			        
			        /*
			         * output to carrier
			         */
			        
			        csvStream.delete();
					endeStream.delete();

					/**
					 * Übertragen der Daten
					 */
					
			        String fileToTransfer = fstream.getAbsolutePath();
			        String hashOfFileToTransfer = FileUtils.getMd5Hash(fileToTransfer);
					
					TorveFenClient client = new TorveFenClient();
					TransferSet transfer = new TransferSet();
					transfer.transferIdent = packageUniqid;
					transfer.hashOfFileToTransfer = hashOfFileToTransfer;
					transfer.originalFileName = filenameZip;
					transfer.storagePoint = REDCarrier.scopeName;
					
					if(client.open(transfer)) {
						Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer started: " + packageUniqid);
						
						Path paths = Paths.get(fileToTransfer);
						
						TransferPartSet transferPart = new TransferPartSet();
						transferPart.transferIdent = transfer.transferIdent;
						
						try {
							transferPart.part = Files.readAllBytes(paths);
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(client.send(transferPart)) {
							Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery part was sent: " + packageUniqid);
						} else {
							Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed: " + packageUniqid);
							packageSuccess = false;
						}
					} else {
						Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery transfer start failed: " + packageUniqid);
						packageSuccess = false;
					}
					if(client.end(transfer)){
						// The zip temp file is removed only when the transfer ended successfully.
						fstream.delete();
						Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer ended: " + packageUniqid);
					} else {
						Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery end failed: " + packageUniqid);
						packageSuccess = false;
					}

					
					// A failed package sets the overall result to false but does not stop the
					// remaining packages.
					success &= packageSuccess;
					if (packageSuccess) {
						for (Delivery deliveryTmp : packages.get(key)) {
							// Each job is loaded again by id before its status is set, so the save
							// writes current data and not the copy read at the start.
							Delivery delivery = new Delivery(deliveryTmp.uniqid);
							delivery.status = STATUS_TRANSFERRED_TO_OMS;
							delivery.modified = System.currentTimeMillis();
							DeliveryDB.updateDelivery(delivery);
						}
						
					}
			}
		} catch (FileNotFoundException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "FileNotFoundException: " + e.toString());
			success = false;
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "IOException: " + e.toString());
			success = false;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Error while sending delivery: " + e.toString());
			success = false;
		} finally {
			// A package that an exception left half-written has its zip and file streams closed too.
			IOUtils.closeQuietly(zos);
		}

		return success;
	}
	
	
	/**
	 * Wraps the id in a one-element list and sends it through the chunked multi-job path.
	 */
	public static boolean sendToPrintNew(String deliveryId) {
		ArrayList<String> deliveryIds = new ArrayList<String>();
		deliveryIds.add(deliveryId);
		return sendToPrintNew(deliveryIds);
	}
	
	/**
	 * Works like sendToPrint(ArrayList) but uploads each zip in numbered parts of at most 1 MiB
	 * through TorveFenClientNew. The number of parts is announced when the transfer is opened.
	 */
	public static boolean sendToPrintNew(ArrayList<String> deliveryIds) {
		boolean success = true;
		HashMap <String, ArrayList<Delivery>>packages = new HashMap <String, ArrayList<Delivery>>();
		HashMap <String, Integer>maxAddressLines = new HashMap <String, Integer>();
		
		String packageKeyEmpty = "__EMPTYKEY__";
		ZipOutputStream zos = null;
		
		try {
			/*
			 * create package queue
			 */
			for (String deliveryId: deliveryIds) { // Deliveries parsen
				Delivery delivery = new Delivery(deliveryId); // Delivery halen
				
				if (delivery.status.equals(STATUS_TRANSFERRED_TO_OMS)) {
					return false;
				}
				
				String packageKey = delivery.getCostUnit(); // costunit key
				if (packageKey.trim().length() == 0) {
					packageKey = packageKeyEmpty;
				}
				System.out.println(packageKey); 
				        
				/*
				 * max address lines
				 */
				if (!maxAddressLines.containsKey(packageKey)) {
					maxAddressLines.put(packageKey, 0);
				};
				
				for (Document document : delivery.documents) {
					if (document.address.split("\n").length > maxAddressLines.get(packageKey)) {
						maxAddressLines.put(packageKey, document.address.split("\n").length);
					}
				}
				if (!packages.containsKey(packageKey)) {
					packages.put(packageKey, new ArrayList<Delivery>());
				}
				
				ArrayList<Delivery> packageDeliveries = packages.get(packageKey);
				
				packageDeliveries.add(delivery);
				
				packages.put(packageKey, packageDeliveries); 
			}				

			/*
			 * create packages
			 */

			for (String key : packages.keySet()) {
			
					boolean packageSuccess = true;
					String packageUniqid = UUID.randomUUID().toString().replace("-", "");
					String filenameZip = packageUniqid + ".zip";
					
					/*
					 * create compressed package
					 */
					
					File fstream = null; 
					FileOutputStream fos = null;
					zos = null;
					
					try {
						fstream = File.createTempFile(packageUniqid, ".zip");
					    fos = new FileOutputStream(fstream);
					    zos = new ZipOutputStream(fos);
					} catch (IOException e) {
						Logger.write(Logger.LOG_LEVEL_ERROR, "Error creating temp-file / output-stream: " + e.toString());
					}
					
					Logger.write(Logger.LOG_LEVEL_DEBUG, "CREATE ZIP FILE " + filenameZip);
					                
			        /*
			         * create csv header
			         */
			        
					int addrLinesM = maxAddressLines.get(key) > 4 ? maxAddressLines.get(key) : 4;
					String costUnit = "";
					
			        String csvLine = "filename;plz;tarifregion;iscolordoc;isduplex;frank;classfirst";
			        
					for (Integer i = 1; (i <= addrLinesM); i++ ) {
						csvLine += ";addr" + i;
					}
			        csvLine += "\n";
					
					System.out.println(csvLine);
					
					
			        /*
			         * for each document in delivery
			         */
					
					int pdfCounter = 0;
					for (Delivery delivery : packages.get(key)) {
						costUnit = delivery.getCostUnit();
						
						/*
						 * for each document
						 */
						

						for (Document document : delivery.documents) { /* Document holen */
							
							/*
							 * Add Document to zip
							 */
							
							pdfCounter++;
							String documentName = packageUniqid + "_" + String.format("%05d", pdfCounter) + ".pdf";
							FileUtils.addToZipFile(REDCarrier.flatDBPath + File.separator + document.nameFull, documentName, zos);
							
							/*
							 * create csv line data
							 */
							
							String frank = "0";
							if (document.isAddressFranked) {
								frank = "1";
							}
							
							String classfirst = "0";
							if (document.mailtype.equals(Document.MAILTYPE_FIRSTCLASS)) {
								classfirst = "1";
							}
							
							/*
							 * add csv data
							 */
							
							csvLine += documentName + ";" + document.addressZip + ";" + document.addressTarifregion + ";" + (delivery.originalDocument.color?1:0) + ";" + (delivery.originalDocument.duplex?1:0) + ";" + frank + ";" + classfirst;
							ArrayList<String> addressLines = new ArrayList<String>(Arrays.asList(document.address.split("\n"))); 
							for (Integer i = 1; i <= addrLinesM; i++){											
								if (i > addressLines.size()){
									csvLine += ";\"\"";
								} else {
									csvLine += ";\"" + addressLines.get(i-1).trim().replace("\n","").replace("\"", "\"\"") + "\"";
								}
							}
							csvLine += "\n";
						}
					}
					
					/*
					 * save csv to zip package
					 */
					File csvStream = File.createTempFile(packageUniqid, ".csv");
			        BufferedWriter bw = new BufferedWriter(new FileWriter(csvStream));
			        bw.write(csvLine);
			        bw.close();
					FileUtils.addToZipFile(csvStream.getAbsolutePath(), packageUniqid + ".csv", zos);

					/*
					 * save endefile.inuse to zip package
					 */

										String endeLine = "serial=" + REDCarrier.serial + "\n";
					endeLine += "fileident=" + packageUniqid + "\n";
					endeLine += "skipFallback=0\n";
					endeLine += "skipredoc=1\n";
					endeLine += "csvfile="+packageUniqid+".csv\n";
					endeLine += "additional_costUnit="+costUnit+"\n";
					endeLine += "additional_carrierServiceVersion="+REDCarrier.serviceVersion+"\n"; 
					
					File endeStream = File.createTempFile(packageUniqid, ".inuse");
			        bw = new BufferedWriter(new FileWriter(endeStream));
			        bw.write(endeLine);
			        bw.close();
					FileUtils.addToZipFile(endeStream.getAbsolutePath(), packageUniqid + ".inuse", zos);
			        
			        zos.close();
			        fos.close();
			        
			        /*
			         * output to carrier
			         */
			        
			        csvStream.delete();
					endeStream.delete();

					/**
					 * Übertragen der Daten (in Teilen)
					 */
					
			        String fileToTransfer = fstream.getAbsolutePath();
			        String hashOfFileToTransfer = FileUtils.getMd5Hash(fileToTransfer);
					
			        TorveFenClientNew client = new TorveFenClientNew();
			        TransferSetNew transfer = new TransferSetNew();
			        byte[] complete = Files.readAllBytes(Paths.get(fileToTransfer));
			        // One MiB, 1048576 bytes, is the largest part size.
			        double maxPackageSize = 1024*1024;
			        
					transfer.transferIdent = packageUniqid;
					transfer.hashOfFileToTransfer = hashOfFileToTransfer;
					transfer.originalFileName = filenameZip;
					transfer.storagePoint = REDCarrier.scopeName;
					// A zip of 2621440 bytes gives ceil(2.5) = 3 parts. An empty zip gives 0
					// parts, and then no part is sent.
					transfer.parts = (int) Math.round(Math.ceil(complete.length / maxPackageSize));

					
					System.out.println("START TRANSFER ");
					System.out.println("START TRANSFER IN "+transfer.parts+" PARTS");
					
					if(client.open(transfer)) {
						Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer started: " + packageUniqid);
						System.out.println("START TRANSFER PARTS");
				
						TransferPartSet transferPart = new TransferPartSet();
						transferPart.transferIdent = transfer.transferIdent;
						
						for (Integer i = 0; i < transfer.parts; i++) {
							System.out.println("START TRANSFER PART " + i);
							
							// Part i covers [i*1048576, (i+1)*1048576), cut at the file end. For
							// 2621440 bytes the last part is [2097152, 2621440).
							Integer from = (int)(i * Math.round(maxPackageSize));
							Integer to = from + (int)Math.round(maxPackageSize);
							
							if (to > complete.length) {
								to = complete.length;
							}
							
					        byte[] part = Arrays.copyOfRange(complete, from, to);
					        System.out.println("TRYING TO SEND PART");
					        System.out.println(part.length);
					        // Parts are numbered from "0" as decimal text, and every part reuses
					        // the same TransferPartSet object.
					        transferPart.number = i.toString();
						    transferPart.part = part;
						    if(client.send(transferPart)) {
								Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery part was sent: " + packageUniqid);
							} else {
								Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery part sent failed: " + packageUniqid);
								packageSuccess = false;
							}
						}
						// In this variant end() is called only after a successful open(), and the
						// zip temp file is removed only when it succeeds.
						if(client.end(transfer)){
							fstream.delete();
							Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer ended: " + packageUniqid);
						} else {
							Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery end failed: " + packageUniqid);
							packageSuccess = false;
						}
					} else {
						Logger.write(Logger.LOG_LEVEL_ERROR, "Delivery transfer start failed: " + packageUniqid);
						packageSuccess = false;
					}
					
					// The deliveries of this package are marked as sent (status 50) only when its own
					// transfer succeeded; a failure in another package does not keep them unmarked.
					success &= packageSuccess;
					if (packageSuccess) {
						for (Delivery deliveryTmp : packages.get(key)) {
							Delivery delivery = new Delivery(deliveryTmp.uniqid);
							delivery.status = STATUS_TRANSFERRED_TO_OMS;
							delivery.modified = System.currentTimeMillis();
							DeliveryDB.updateDelivery(delivery);
						}
						
					}
			}
		} catch (FileNotFoundException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "FileNotFoundException: " + e.toString());
			success = false;
		} catch (IOException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "IOException: " + e.toString());
			success = false;
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, "Error while sending delivery: " + e.toString());
			success = false;
		} finally {
			// A package that an exception left half-written has its zip and file streams closed too.
			IOUtils.closeQuietly(zos);
		}
		Logger.write(Logger.LOG_LEVEL_DEBUG, "Delivery transfer ended with succes: " + success);
		return success;
	}
	
	private String getCostUnit() {
		// Reads the cost unit from the database on every call. The send methods use it for
		// grouping and for the .inuse file.
		return DeliveryDB.getCostUnit(this);
	}
	
	/*
	 * queue management
	 */
	public boolean toQueue(String type) {
		// Queues a task with no following action, so the key ends in ":".
		return toQueue(type, "");
	}
	
	public boolean toQueue(String type, String following_action) {
		// The job is marked busy when it is queued, and nextQueueTask clears the mark once the
		// task has run.
		boolean success = true;
		success = setInWork(this.uniqid, true);
		Long unixnow = Instant.now().getEpochSecond();
		// The key is <epoch seconds>-<random UUID>-<type>:<following action>, for example
		// 1700-…-update:split. Type and action must contain no "-" and no ":" for nextQueueTask to
		// parse them back.
		String queueKey = unixnow.toString() +  "-" + UUID.randomUUID().toString();
		REDCarrier.deliveryQueue.put(queueKey + "-" + type + ":" + following_action, this);
		return success;
	}
	
	/**
	 * Runs every queued task once and removes it. The types handled are "update", with an optional
	 * following "split", then "split" and "sendToPrint". Entries of any other type stay in the
	 * queue and their jobs stay busy.
	 */
	public static void nextQueueTask() {
		// Each finished entry is removed from the map while the loop is still walking its entry
		// set; REDCarrier.deliveryQueue is a ConcurrentHashMap, whose iteration allows that.
		for (Map.Entry<String, Delivery> task: REDCarrier.deliveryQueue.entrySet()) {
			Delivery delivery = task.getValue();
			String key = task.getKey();
			
			// The type lies between the last "-" and the last ":". For "...-update:split" this
			// gives type "update" and following action "split".
			Integer indexType = key.lastIndexOf("-") + 1;
			Integer indexTypeEnd = key.lastIndexOf(":");
			String type = key.substring(indexType, indexTypeEnd);
			String following_action = key.substring(indexTypeEnd + 1);
			
			if (type.equals("update")) {
				delivery.update();
				if (following_action.equalsIgnoreCase("split")) delivery.split();
				REDCarrier.deliveryQueue.remove(key);
				setInWork(delivery.uniqid, false);
			} else if (type.equals("split")) {
				delivery.split();
				REDCarrier.deliveryQueue.remove(key);
				setInWork(delivery.uniqid, false);
			} else if (type.equals("sendToPrint")) {
				// The job is sent by uniqid alone, so sendToPrint loads its current state from the
				// database again.
				sendToPrint(delivery.uniqid);
				REDCarrier.deliveryQueue.remove(key);
				setInWork(delivery.uniqid, false);
			}
		}
	}
}
