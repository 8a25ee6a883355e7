/*
 * Static helpers keep document rows and their links to deliveries and groups in step with the
 * database, all through the shared connection REDCarrier.db.con. Every list query first fetches
 * matching uniqids and then loads each one with getDocument, so each result row costs one more
 * query. Delete methods gather numeric ids first and then issue separate DELETE statements, each
 * in its own try block, so one failure is logged and returned as false while the other steps still
 * run. The message list is stored as comma-separated text: addDocument and updateDocument write it
 * and getDocument parses it. getDocument, updateDocument and addDocument all use the mailtype
 * column, which update_1_3_15 adds to older tables, so it needs to run before them.
 */
package database;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import jobs.Document;

import main.Logger;
import main.REDCarrier;

import org.apache.commons.lang3.StringUtils;

/**
 * All methods are static and hold no state of their own; SQL failures are logged or printed rather
 * than thrown to the caller.
 */
public class DocumentDB {

	/**
	 * Always returns a Document, even when nothing matches or a query fails; in that case the
	 * fields keep whatever defaults the Document constructor gives them.
	 */
	public static Document getDocument(String uniqid) {
		Document document = new Document();
		try {
			PreparedStatement prep = REDCarrier.db.con.prepareStatement("SELECT id, color, duplex, name, nameFull, pages, address, uniqid, uniqidDelivery, checksum, created, modified, messages, type, rawAddressesCount, addressZip, addressTarifregion, valid, addressValid, addressFranked, addressChanged, price, pageOriginal, mailtype FROM document WHERE uniqid = ?");
			prep.setString(1, uniqid);
			ResultSet res = prep.executeQuery();
			// If several rows share the uniqid, each row overwrites the fields, so the last row
			// wins, but messages from every row pile up in the same list.
			while (res.next()) {
				document.color = res.getBoolean("color");
				document.duplex = res.getBoolean("duplex");
				document.name = res.getString("name");
				document.nameFull = res.getString("nameFull");
				document.pages = res.getInt("pages");
				document.address = res.getString("address");
				document.uniqidDelivery = res.getString("uniqidDelivery");
				document.uniqid = res.getString("uniqid");
				document.checksum = res.getString("checksum");
				document.created = res.getLong("created");
				document.modified = res.getLong("modified");
				document.mailtype = res.getInt("mailtype");
				// A NULL messages column makes trim throw; the generic catch below logs it, and
				// the caller gets a document filled only up to this point.
				String msgString = res.getString("messages").trim();
				// StringUtils.split drops empty tokens, so "" gives no messages and " 3, 7"
				// becomes 3 and 7 after the per-item trim; a non-numeric item throws
				// NumberFormatException, which the generic catch handles.
				for (String item : StringUtils.split(msgString, ",")) {
					document.messages.add(Integer.parseInt(item.trim()));
				}
				document.type = res.getInt("type");
				document.rawAddressesCount = res.getInt("rawAddressesCount");
				document.addressZip = res.getString("addressZip");
				document.addressTarifregion = res
						.getString("addressTarifregion");
				document.isValid = res.getBoolean("valid");
				document.isAddressValid = res.getBoolean("addressValid");
				document.isAddressFranked = res.getBoolean("addressFranked");
				document.isAddressChanged = res.getBoolean("addressChanged");
				document.price = res.getDouble("price");
				document.pageOriginal = res.getInt("pageOriginal");
			}
			prep.close();
			return document;
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While loading document from database (SQL): "
							+ e.toString());
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While loading document from database: " + e.toString());
		}
		return document;
	}

	/**
	 * Schema upgrade that can safely run more than once: it adds the mailtype column only if the
	 * table does not have it yet.
	 */
	public static void update_1_3_15() {
		try {
			boolean found = false;
			PreparedStatement state = REDCarrier.db.con
					.prepareStatement("PRAGMA table_info('document')");
			ResultSet res = state.executeQuery();
			while (res.next()) {
				if (res.getString(2).equals("mailtype")) {
					found = true;
					break;
				}
			}
			if (!found) {
				PreparedStatement prep = REDCarrier.db.con
						.prepareStatement("ALTER TABLE document ADD COLUMN 'mailtype' integer DEFAULT '10001'");
				prep.execute();
				prep.close();
			}
			state.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While updating 1_3_15 (SQL): " + e.toString());
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While updating 1_3_15: " + e.toString());
		}
	}

	/**
	 * Returns documents of the given type that are linked to the delivery; on an SQL error it
	 * prints the stack trace and returns the documents collected so far, possibly none.
	 */
	public static ArrayList<Document> getDocuments(String uniqidDelivery,
			Integer type) {
		ArrayList<Document> documents = new ArrayList<Document>();
		try {
			// get document list
			PreparedStatement prepState = REDCarrier.db.con
					.prepareStatement("SELECT document.uniqid AS uniqid FROM document JOIN mm_document_delivery ON document.uniqid = mm_document_delivery.document_uniqid WHERE document.type = ? AND mm_document_delivery.delivery_uniqid = ?");
			prepState.setInt(1, type);
			prepState.setString(2, uniqidDelivery);
			ResultSet resDoc = prepState.executeQuery();
			while (resDoc.next()) {
				String uniqid = resDoc.getString("uniqid");
				// Loads the full row by a second lookup; a failure inside getDocument is logged
				// there and still adds a default Document to the list.
				documents.add(DocumentDB.getDocument(uniqid));
			}
			prepState.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return documents;
	}

	/**
	 * Same pattern as above, but it takes every document of the type, with no delivery filter.
	 */
	public static ArrayList<Document> getDocuments(Integer type) {
		ArrayList<Document> documents = new ArrayList<Document>();
		try {
			// get document list
			PreparedStatement prepState = REDCarrier.db.con
					.prepareStatement("SELECT uniqid FROM document WHERE document.type = ?");
			prepState.setInt(1, type);
			ResultSet resDoc = prepState.executeQuery();
			while (resDoc.next()) {
				String uniqid = resDoc.getString("uniqid");
				documents.add(DocumentDB.getDocument(uniqid));
			}
			prepState.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return documents;
	}

	/**
	 * Same pattern, joined through mm_document_group, so only documents linked to groupId are
	 * returned.
	 */
	public static ArrayList<Document> getDocumentsForGroup(Integer type,
			String groupId) {
		ArrayList<Document> documents = new ArrayList<Document>();
		try {
			// get document list
			PreparedStatement prepState = REDCarrier.db.con
					.prepareStatement("SELECT uniqid FROM document JOIN mm_document_group ON mm_document_group.documentId = document.uniqid WHERE document.type = ? AND mm_document_group.groupId = ?");
			prepState.setInt(1, type);
			prepState.setString(2, groupId);
			ResultSet resDoc = prepState.executeQuery();
			while (resDoc.next()) {
				documents.add(DocumentDB.getDocument(resDoc.getString("uniqid")));
			}
			prepState.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return documents;
	}

	/**
	 * Removes only the link rows between the delivery and its documents of the given type; the
	 * document rows themselves stay.
	 */
	public static boolean delDocumentRelations(String uniqidDelivery,
			Integer type) {
		boolean success = true;
		String ids_mm = "";
		try {
			// gather all ids for delete from mm_document_delivery
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("SELECT mm_document_delivery.id AS idmm FROM document JOIN mm_document_delivery ON document.uniqid = mm_document_delivery.document_uniqid WHERE document.type = ? AND mm_document_delivery.delivery_uniqid = ?");
			prep.setInt(1, type);
			prep.setString(2, uniqidDelivery);
			ResultSet resDoc = prep.executeQuery();

			while (resDoc.next()) {
				// The ids are collected into a comma-separated list because a single bound
				// parameter cannot stand for a whole IN list; getInt keeps each entry numeric.
				ids_mm += resDoc.getInt("idmm") + ",";
			}
			prep.close();

			// remove last ','
			if (ids_mm.length() > 1) {
				ids_mm = ids_mm.substring(0, ids_mm.length() - 1);
			}
		} catch (SQLException e) {
			Logger.write(
					Logger.LOG_LEVEL_ERROR,
					"While selecting documents for delete from database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}

		// delete from mm_document_delivery
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("DELETE FROM mm_document_delivery WHERE id IN ("
							+ ids_mm + ")");
			prep.executeUpdate();
			prep.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While deleting mm_document_delivery from database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Drops every delivery link of one document, whatever delivery it belongs to; the document row
	 * itself is kept.
	 */
	public static boolean delDocumentRelations(String uniqidDocument) {
		boolean success = true;

		// delete from mm_document_delivery
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("DELETE FROM mm_document_delivery WHERE document_uniqid = ?");
			prep.setString(1, uniqidDocument);
			prep.executeUpdate();
			prep.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While deleting mm_document_delivery from database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Values are positional, so the document uniqid goes to the second column and the delivery
	 * uniqid to the third, following the table's column order.
	 */
	public static boolean addDocumentRelations(String uniqidDelivery,
			String uniqidDocument) {
		boolean success = true;
		// add relations to mm_document_delivery
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("INSERT INTO mm_document_delivery VALUES (?,?,?)");
			prep.setString(2, uniqidDocument);
			prep.setString(3, uniqidDelivery);
			prep.execute();
			prep.close();
		} catch (SQLException e) {
			Logger.write(
					Logger.LOG_LEVEL_ERROR,
					"While creating documents relations to database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Removes the documents of the given type linked to the delivery, along with their link rows,
	 * and for letters also their PDF files.
	 */
	public static boolean delDocuments(String uniqidDelivery, Integer type) {
		boolean success = true;
		String ids_mm = "";
		String ids_doc = "";
		try {
			// gather all ids for delete from mm_document_delivery
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("SELECT mm_document_delivery.id AS idmm,document.id AS iddoc FROM document JOIN mm_document_delivery ON document.uniqid = mm_document_delivery.document_uniqid WHERE document.type = ? AND mm_document_delivery.delivery_uniqid = ?");
			prep.setInt(1, type);
			prep.setString(2, uniqidDelivery);
			ResultSet resDoc = prep.executeQuery();

			while (resDoc.next()) {
				Integer iddoc = resDoc.getInt("iddoc");
				// Both id lists grow in step, one entry per joined row, so a document linked twice
				// to the same delivery shows up twice in ids_doc.
				ids_mm += resDoc.getInt("idmm") + ",";
				ids_doc += iddoc.toString() + ",";
				// if type is letter, delete the document files
				if (type.equals(Document.TYPE_LETTER)) {
					PreparedStatement prepSelect = REDCarrier.db.con
							.prepareStatement("SELECT uniqid FROM document WHERE id = ?");
					prepSelect.setInt(1, iddoc);
					ResultSet resSelect = prepSelect.executeQuery();
					while (resSelect.next()) {
						// The file path is built as flatDBPath/documents/letters/<uniqid>.pdf.
						Document.delDocuments(REDCarrier.flatDBPath
								+ File.separator + "documents" + File.separator
								+ "letters" + File.separator
								+ resSelect.getString("uniqid") + ".pdf");
					}
					prepSelect.close();
				}
			}
			prep.close();

			// remove last ','-chars
			if (ids_mm.length() > 1) {
				ids_mm = ids_mm.substring(0, ids_mm.length() - 1);
			}
			if (ids_doc.length() > 1) {
				ids_doc = ids_doc.substring(0, ids_doc.length() - 1);
			}
		} catch (SQLException e) {
			Logger.write(
					Logger.LOG_LEVEL_ERROR,
					"While selecting documents for delete from database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}

		// delete documents
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("DELETE FROM document WHERE id IN ("
							+ ids_doc + ")");
			prep.executeUpdate();
			prep.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While deleting document from database: " + e.toString());
			e.printStackTrace();
			success = false;
		}

		// delete from mm_document_delivery
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("DELETE FROM mm_document_delivery WHERE id IN ("
							+ ids_mm + ")");
			prep.executeUpdate();
			prep.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While deleting mm_document_delivery from database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Type is part of the WHERE clause, so a uniqid stored with a different type deletes nothing
	 * and the method still returns true.
	 */
	public static boolean delDocument(String uniqidDocument, Integer type) {
		boolean success = true;
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("DELETE FROM document WHERE uniqid = ? AND type = ?");
			prep.setString(1, uniqidDocument);
			prep.setInt(2, type);
			prep.executeUpdate();
			prep.close();
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While deleting document from database: " + e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Writes every editable column back to the row with the same uniqid. id, created and
	 * uniqidDelivery are not touched. The same object is returned whether or not the update
	 * worked.
	 */
	public static Document updateDocument(Document document) {
		try {
			PreparedStatement prepUpdateDocument = REDCarrier.db.con
					.prepareStatement("UPDATE document SET color = ?, duplex = ?, name = ?, nameFull = ?, pages = ?, address = ?, checksum = ?, modified = ?, messages = ?, type = ?, rawAddressesCount = ?, addressZip = ?, addressTarifregion = ?,valid = ?, addressValid = ?, addressFranked = ?, addressChanged = ?, price = ?, pageOriginal = ?, mailtype = ? WHERE uniqid = ?");
			prepUpdateDocument.setBoolean(1, document.color);
			prepUpdateDocument.setBoolean(2, document.duplex);
			prepUpdateDocument.setString(3, document.name);
			prepUpdateDocument.setString(4, document.nameFull);
			prepUpdateDocument.setInt(5, document.pages);
			// A null address throws NullPointerException, which is not caught here, since only
			// SQLException is handled.
			prepUpdateDocument.setString(6, document.address.trim());
			prepUpdateDocument.setString(7, document.checksum);
			prepUpdateDocument.setLong(8, document.modified);
			// The leading space keeps substring valid when the list is empty: no messages give ""
			// and messages 3 and 7 give " 3,7". The space is stored as is, and getDocument trims
			// it when reading.
			String msgString = " ";
			for (Integer msg : document.messages) {
				msgString = msgString + msg + ",";
			}
			msgString = msgString.substring(0, (msgString.length() - 1));
			prepUpdateDocument.setString(9, msgString);
			prepUpdateDocument.setInt(10, document.type);
			prepUpdateDocument.setInt(11, document.rawAddressesCount);
			prepUpdateDocument.setString(12, document.addressZip);
			prepUpdateDocument.setString(13, document.addressTarifregion);
			prepUpdateDocument.setBoolean(14, document.isValid);
			prepUpdateDocument.setBoolean(15, document.isAddressValid);
			prepUpdateDocument.setBoolean(16, document.isAddressFranked);
			prepUpdateDocument.setBoolean(17, document.isAddressChanged);
			prepUpdateDocument.setDouble(18, document.price);
			prepUpdateDocument.setDouble(19, document.pageOriginal);
			prepUpdateDocument.setInt(20, document.mailtype);
			prepUpdateDocument.setString(21, document.uniqid);
			prepUpdateDocument.executeUpdate();
			prepUpdateDocument.close();

			return document;
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While updating document from database: " + document.uniqid
							+ ": " + e.toString());
		}
		return document;
	}

	/**
	 * Inserts the row by position, so the order of the 24 values must match the table's column
	 * order, including mailtype at the end.
	 */
	public static Document addDocument(Document document) {
		try {
			PreparedStatement prepInsertDocument = REDCarrier.db.con
					.prepareStatement("INSERT INTO document values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// color and duplex are bound as 1/0 integers, while the other flags below use
			// setBoolean.
			prepInsertDocument.setInt(2, document.color ? 1 : 0);
			prepInsertDocument.setInt(3, document.duplex ? 1 : 0);
			prepInsertDocument.setString(4, document.name);
			prepInsertDocument.setString(5, document.nameFull);
			prepInsertDocument.setInt(6, document.pages);
			prepInsertDocument.setString(7, document.address.trim());
			prepInsertDocument.setString(8, document.uniqid);
			// Position 9 always gets an empty string; the link to a delivery is held in
			// mm_document_delivery through addDocumentRelations.
			prepInsertDocument.setString(9, "");
			prepInsertDocument.setString(10, document.checksum);
			prepInsertDocument.setLong(11, document.created);
			prepInsertDocument.setLong(12, document.modified);
			String msgString = " ";
			for (Integer msg : document.messages) {
				msgString = msgString + msg + ",";
			}
			msgString = msgString.substring(0, msgString.length() - 1);
			// Unlike updateDocument, the joined string is trimmed, so messages 3 and 7 are stored
			// as "3,7" and an empty list as "".
			prepInsertDocument.setString(13, msgString.trim());
			prepInsertDocument.setInt(14, document.type);
			prepInsertDocument.setInt(15, document.rawAddressesCount);
			prepInsertDocument.setString(16, document.addressZip);
			prepInsertDocument.setString(17, document.addressTarifregion);
			prepInsertDocument.setBoolean(18, document.isValid);
			prepInsertDocument.setBoolean(19, document.isAddressValid);
			prepInsertDocument.setBoolean(20, document.isAddressFranked);
			prepInsertDocument.setBoolean(21, document.isAddressChanged);
			prepInsertDocument.setDouble(22, document.price);
			prepInsertDocument.setInt(23, document.pageOriginal);
			prepInsertDocument.setInt(24, document.mailtype);

			prepInsertDocument.execute();
			prepInsertDocument.close();

			return document;
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While adding document to database: " + document.nameFull
							+ ": " + e.toString());
			e.printStackTrace();
		}
		return document;
	}

	/**
	 * Returns "-" when the document has no delivery link or the query fails; if there are several
	 * links, the last row read wins.
	 */
	public static String getDeliveryId(Document document) {
		String deliveryId = "-";
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("SELECT delivery_uniqid FROM mm_document_delivery WHERE document_uniqid = ?");
			prep.setString(1, document.uniqid);
			ResultSet res = prep.executeQuery();
			while (res.next()) {
				deliveryId = res.getString("delivery_uniqid");
			}
			prep.close();
			return deliveryId;
		} catch (SQLException e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While loading delivery id from database (SQL): "
							+ e.toString());
		} catch (Exception e) {
			Logger.write(Logger.LOG_LEVEL_ERROR,
					"While loading delivery id from database: " + e.toString());
		}
		return deliveryId;
	}

	/**
	 * Adds one link row pairing the document uniqid with groupId; getDocumentsForGroup reads these
	 * links back.
	 */
	public static boolean linkToGroup(Document document, String groupId) {
		boolean success = true;
		try {
			PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("INSERT INTO mm_document_group VALUES (?,?)");
			prep.setString(1, document.uniqid);
			prep.setString(2, groupId);
			prep.execute();
			prep.close();
		} catch (SQLException e) {
			Logger.write(
					Logger.LOG_LEVEL_ERROR,
					"While creating documents-group relation to database: "
							+ e.toString());
			e.printStackTrace();
			success = false;
		}
		return success;
	}

}
