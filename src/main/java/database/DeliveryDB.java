/*
 * Persists delivery records and their links to documents and departments through the shared
 * connection REDCarrier.db.con. addDelivery stores the original document before the delivery row,
 * and updateDelivery passes its new modification time on to the stored documents through
 * DocumentDB. Deletion is soft: a deleted flag is set, and both loaders filter on deleted = 0. A
 * delivery is tied to a department through the mm_department_delivery table, and getDeliveryList
 * uses that table to return either one department's deliveries or, for a null id, those with no
 * department. Each loader rebuilds documents, attachments and backpage with three
 * DocumentDB.getDocuments calls per delivery.
 */
package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import jobs.Delivery;
import jobs.Document;

import main.Logger;
import main.REDCarrier;

public class DeliveryDB {
	
	/**
	 * Stores the original document and its relation to the delivery first, then the delivery row,
	 * then an optional department link. An SQLException is logged and sets the delivery's status
	 * to STATUS_ERROR instead of propagating, so callers learn of the failure only through that
	 * status.
	 */
	public static Delivery addDelivery(Delivery delivery) {
		try {
			DocumentDB.addDocument(delivery.originalDocument);
			DocumentDB.addDocumentRelations(delivery.uniqid, delivery.originalDocument.uniqid);
			
			// Parameter 1, the row id, is bound to NULL so that the database assigns it. The last
			// two columns are written as 0, which matches the deleted = 0 filter used by the loaders.
			PreparedStatement prepInsertDelivery = REDCarrier.db.con.prepareStatement("INSERT INTO delivery values(?,?,?,?,?,?,?,?,?,?)");
			prepInsertDelivery.setNull(1, Types.INTEGER);
			prepInsertDelivery.setString(2, delivery.uniqid);
			prepInsertDelivery.setInt(3, delivery.status);	
			prepInsertDelivery.setInt(4, delivery.splitted);	
			prepInsertDelivery.setString(5, delivery.splittedValue);	
			prepInsertDelivery.setString(6, delivery.originalDocument.uniqid);	
			prepInsertDelivery.setLong(7, delivery.created);	
			prepInsertDelivery.setLong(8, delivery.modified);	
			prepInsertDelivery.setInt(9, 0);
			prepInsertDelivery.setInt(10, 0);
			
			prepInsertDelivery.execute();
			prepInsertDelivery.close();
			
			// Deliveries without a department get no mapping row, and getDeliveryList(null) finds
			// exactly those through its LEFT JOIN with the IS NULL filter.
			if (delivery.departmentId != null) {
				PreparedStatement prep = REDCarrier.db.con.prepareStatement("INSERT INTO mm_department_delivery values(?,?)");
				prep.setString(1, delivery.departmentId);
				prep.setString(2, delivery.uniqid);
				prep.execute();
				prep.close();				
			}
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While adding job to database: " + delivery.originalDocument.nameFull + ": " + e.toString());
			delivery.status = Delivery.STATUS_ERROR;
		}
		return delivery;
	}
	
	/**
	 * Soft delete: the row stays, but the loaders' deleted = 0 filter hides it. Returns false only
	 * on SQLException, so a uniqid that matches no row still reports true.
	 */
	public static boolean deleteDelivery(Delivery delivery) {
		boolean success = true;
		try {
			PreparedStatement prepDeletedDelivery = REDCarrier.db.con.prepareStatement("UPDATE delivery SET deleted = 1 WHERE uniqid = ?");
			prepDeletedDelivery.setString(1,delivery.uniqid);
			prepDeletedDelivery.execute();
			prepDeletedDelivery.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While deleting delivery from database: " + delivery.uniqid + ": " + e.toString());
			success = false;
		}
		return success;
	}
	
	/**
	 * Writes status, split fields and a fresh timestamp to the delivery row. It then copies that
	 * same timestamp into the original document and saves it, along with every document in
	 * delivery.documents. The document saves come after the catch, so they run even if the
	 * delivery update failed, and the in-memory delivery.modified is not changed here.
	 */
	public static Delivery updateDelivery(Delivery delivery) {
		long modified = System.currentTimeMillis();
		try {
			
			PreparedStatement prepUpdateDelivery = REDCarrier.db.con.prepareStatement("UPDATE delivery SET status = ?, splitted = ?, splittedValue = ?, modified = ? WHERE uniqid = ?");
			prepUpdateDelivery.setInt(1, delivery.status);
			prepUpdateDelivery.setInt(2, delivery.splitted);
			prepUpdateDelivery.setString(3, delivery.splittedValue);
			prepUpdateDelivery.setLong(4, modified);
			prepUpdateDelivery.setString(5, delivery.uniqid);
			prepUpdateDelivery.executeUpdate();
			prepUpdateDelivery.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While updating delivery from database: " + delivery.uniqid + ": " + e.toString());
		}
		
		delivery.originalDocument.modified = modified;
		DocumentDB.updateDocument(delivery.originalDocument);
		for (Document doc : delivery.documents) { DocumentDB.updateDocument(doc); }
		
		return delivery;
	}
	
	/**
	 * Sets the inWork flag that both loaders read back; false is returned only on SQLException,
	 * not when no row matches.
	 */
	public static boolean setInWork(String uniqid, boolean set) {
		boolean success = true;
		try {
			PreparedStatement prepUpdateDelivery = REDCarrier.db.con.prepareStatement("UPDATE delivery SET inWork = ? WHERE uniqid = ?");
			prepUpdateDelivery.setBoolean(1, set);
			prepUpdateDelivery.setString(2, uniqid);
			prepUpdateDelivery.executeUpdate();
			prepUpdateDelivery.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While updating inWork from database: " + uniqid + ": " + e.toString());
			success = false;
		}
		return success;
	}
	
	/**
	 * A non-null departmentId selects that department's live deliveries through an inner join,
	 * while null selects live deliveries that have no mapping row at all. The id passed in is
	 * copied into each result, so unassigned deliveries carry null. On any exception the error is
	 * logged and the deliveries built so far are returned.
	 */
	public static ArrayList<Delivery> getDeliveryList(String departmentId) {
		ArrayList<Delivery> deliveries = new ArrayList<Delivery>();
		try {
			// The plain Statement is used only by the null branch but is created in both, and it
			// is closed at the end either way.
			Statement state = REDCarrier.db.con.createStatement();
			ResultSet resDelivery = null;
			if (departmentId != null) {
				PreparedStatement prepState = REDCarrier.db.con.prepareStatement("SELECT uniqid, status, splitted, splittedValue, originalDocument, created, modified, inWork FROM delivery JOIN mm_department_delivery ON mm_department_delivery.deliveryId = delivery.uniqid WHERE delivery.deleted = 0 AND mm_department_delivery.departmentId = ?");
				prepState.setString(1, departmentId);
				resDelivery = prepState.executeQuery();				
			} else {
				resDelivery = state.executeQuery("SELECT uniqid, status, splitted, splittedValue, originalDocument, created, modified, inWork FROM delivery LEFT JOIN mm_department_delivery ON mm_department_delivery.deliveryId = delivery.uniqid WHERE deleted = 0 AND mm_department_delivery.deliveryId IS NULL");				
			}
			 
			while (resDelivery.next()) {
				Delivery delivery = new Delivery();
				delivery.uniqid = resDelivery.getString("uniqid");
				delivery.status = resDelivery.getInt("status");
				delivery.splitted = resDelivery.getInt("splitted");	
				delivery.splittedValue = resDelivery.getString("splittedValue");	
				delivery.created = resDelivery.getLong("created");	
				delivery.modified = resDelivery.getLong("modified");	
				delivery.inWork = resDelivery.getBoolean("inWork");	
				delivery.departmentId = departmentId;
				delivery.originalDocument = DocumentDB.getDocument(resDelivery.getString("originalDocument"));
				
				// Load related documents by class: documents, attachments, backpage
				// Class 100 holds the delivery's documents, 101 the attachments of the original
				// document, and 102 its backpage.
				ArrayList<Document> documents = DocumentDB.getDocuments(delivery.uniqid, Document.TYPE_LETTER);
				for (Document doc: documents) {
					delivery.documents.add(doc);
				}
				ArrayList<Document> attachments = DocumentDB.getDocuments(delivery.uniqid, Document.TYPE_ATTACHMENT);
				for (Document att: attachments) {
					delivery.originalDocument.attachments.add(att);
				}
				ArrayList<Document> backpages = DocumentDB.getDocuments(delivery.uniqid, Document.TYPE_BACKPAGE);
				// Each backpage overwrites the previous one, so if several are returned the last
				// one wins.
				for (Document back: backpages) {
					delivery.originalDocument.backpage = back;
				}				
				
				deliveries.add(delivery);
			}			
			// Closes the statement that produced the result set, which is prepState in the
			// department branch and state otherwise.
			resDelivery.getStatement().close();
			state.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading delivery list from database (SQL): " + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading delivery list from database: " + e.toString());
			e.printStackTrace();
		}
		
		return deliveries;
	}
	
	/**
	 * Loads one live delivery with its department, original document and related documents. If no
	 * undeleted row matches, the freshly constructed Delivery is returned without any of these
	 * fields filled from the database, so callers must inspect the result to detect a miss.
	 * Exceptions are logged, and whatever was filled in so far is returned.
	 */
	public static Delivery getDelivery(String uniqid) {
		Delivery delivery = new Delivery();
		try {
			String originalDocumentId = "";
			PreparedStatement prep = REDCarrier.db.con.prepareStatement("SELECT uniqid, status, splitted, splittedValue, created, modified, originalDocument, inWork FROM delivery WHERE uniqid = ? AND deleted = 0");
			prep.setString(1, uniqid);	
			ResultSet res = prep.executeQuery();
			int count = 0;
			// Each matching row overwrites the fields, so with several rows the last one wins;
			// count only records whether any row was seen.
			while (res.next()) {
				count ++;
				delivery.uniqid = uniqid;
				delivery.status = res.getInt("status");	
				delivery.splitted = res.getInt("splitted");
				delivery.splittedValue = res.getString("splittedValue");
				delivery.created = res.getLong("created");
				delivery.modified = res.getLong("modified");	
				delivery.inWork = res.getBoolean("inWork");	
				originalDocumentId = res.getString("originalDocument");
			}			
			prep.close();
			if (count == 0) {
				return delivery;
			}
			
			prep = REDCarrier.db.con.prepareStatement("SELECT departmentId FROM mm_department_delivery WHERE deliveryId = ?");
			prep.setString(1, uniqid);
			res = prep.executeQuery();
			// Without a mapping row, departmentId stays as the constructor left it; with several
			// rows, the last one wins.
			while (res.next()) {
				delivery.departmentId = res.getString("departmentId");
			}
			prep.close();
			delivery.originalDocument = DocumentDB.getDocument(originalDocumentId);
			
			// Load related documents by class: documents, attachments, backpage
			ArrayList<Document> documents = DocumentDB.getDocuments(delivery.uniqid, Document.TYPE_LETTER);
			for (Document doc: documents) {
				delivery.documents.add(doc);
			}
			ArrayList<Document> attachments = DocumentDB.getDocuments(delivery.uniqid, Document.TYPE_ATTACHMENT);
			for (Document att: attachments) {
				delivery.originalDocument.attachments.add(att);
			}
			ArrayList<Document> backpages = DocumentDB.getDocuments(delivery.uniqid, Document.TYPE_BACKPAGE);
			for (Document back: backpages) {
				delivery.originalDocument.backpage = back;
			}				
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading delivery from database (SQL): " + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While loading delivery from database: " + e.toString());
			e.printStackTrace();
		}
		
		return delivery;
	}
	
	/**
	 * Touches only the modified column, unlike updateDelivery, which also rewrites status and
	 * split fields and saves the documents.
	 */
	public static boolean refreshModified(String uniqid) {
		boolean success = true;
		long modified = System.currentTimeMillis();
		try {
			PreparedStatement prepUpdateDelivery = REDCarrier.db.con.prepareStatement("UPDATE delivery SET modified = ? WHERE uniqid = ?");
			prepUpdateDelivery.setLong(1, modified);
			prepUpdateDelivery.setString(2, uniqid);
			prepUpdateDelivery.executeUpdate();
			prepUpdateDelivery.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,"While updating modified time for delivery from database: " + uniqid + ": " + e.toString());
			success = false;
		}
		return success;
	}
	
	/**
	 * Resolves the cost unit in two lookups: first the delivery's department id, then that
	 * department's costunit. Returns an empty string when there is no mapping, no department row
	 * or an SQLException. The department lookup ignores the deleted flag, so a soft-deleted
	 * department still supplies its cost unit.
	 */
	public static String getCostUnit(Delivery delivery) {
		String departmentId = "";
		String costUnit= "";		
		try {
			PreparedStatement prepState;
			ResultSet res;
			
			// Get department id. Stays empty if no department is assigned.
			prepState = REDCarrier.db.con.prepareStatement("SELECT departmentId FROM mm_department_delivery WHERE mm_department_delivery.deliveryId = ?");
			prepState.setString(1, delivery.uniqid);
			res = prepState.executeQuery();				
			while (res.next()) {
				departmentId = res.getString("departmentId");
			}
			prepState.close();
			
			// Get costunit.
			if (departmentId.length() > 0) {
			prepState = REDCarrier.db.con.prepareStatement("SELECT `costunit` FROM department WHERE department.id = ?");
			prepState.setString(1, departmentId);
			res = prepState.executeQuery();
			while (res.next()) {
				costUnit = res.getString("costunit"); 
			}	
			prepState.close();
			}			
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR, e.toString());
		}
		
		return costUnit;
	}

}
