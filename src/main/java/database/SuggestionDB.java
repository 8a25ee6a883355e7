/*
 * Stores and loads the address suggestions attached to a document, keyed by the document's uniqid
 * in the suggestion table. addList replaces a document's list: it calls resetList and then inserts
 * one row per SuggestionSet. getList reads the rows back into new SuggestionSet objects. Failures
 * are logged and reported as false or as a partly filled list.
 */
package database;

import datasets.SuggestionSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import jobs.Document;

import main.Logger;
import main.REDCarrier;

public class SuggestionDB
{
	/**
	 * Adds a suggestion list to database
	 *
	 * @param document
	 * @param addressSuggestions
	 */
	public static boolean addList(Document document, ArrayList<SuggestionSet> addressSuggestions)
	{
		boolean success = true;
		
		// The reset result seeds success, so a failed delete makes addList return false even if
		// every insert works; the inserts run either way. A null document throws from resetList,
		// whose catch handles only SQLException, before the try below is reached.
		success = SuggestionDB.resetList(document);
		
		try
		{
			for (SuggestionSet suggestion : addressSuggestions)
			{
				// Each suggestion gets its own statement and catch, so a failed insert is logged
				// and the loop goes on with the remaining suggestions.
				try (PreparedStatement prepInsertDelivery = REDCarrier.db.con.prepareStatement("INSERT INTO suggestion values(?,?,?,?,?,?,?)"))
				{
					prepInsertDelivery.setString(1, document.uniqid);
					prepInsertDelivery.setString(2, suggestion.address);
					prepInsertDelivery.setDouble(3, suggestion.probability);
					prepInsertDelivery.setString(4, suggestion.dps);
					prepInsertDelivery.setString(5, suggestion.postcode);
					prepInsertDelivery.setString(6, suggestion.cbc);
					prepInsertDelivery.setString(7, suggestion.tarifregion);
					prepInsertDelivery.execute();
				}
				catch (SQLException e)
				{
					Logger.write(Logger.LOG_LEVEL_ERROR, "While adding suggestion to database: " + document.uniqid + ": " + e.toString());
					success = false;
				}
			}
		}
		// Catch NPE if no suggestions found
		catch (NullPointerException npe)
		{
			success = false;
		}
		
		return success;
	}

	/**
	 * Returns suggestion list for document
	 *
	 * @param document
	 */
	public static ArrayList<SuggestionSet> getList(Document document)
	{
		// Also returned on error, so a caller gets an empty or partly filled list rather than
		// null.
		ArrayList<SuggestionSet> suggestionList = new ArrayList<SuggestionSet>();

		try (PreparedStatement prep = REDCarrier.db.con
					.prepareStatement("SELECT documentId, address, probability, dps, postcode, cbc, tarifregion FROM suggestion WHERE documentId = ?"))
		{
			prep.setString(1, document.uniqid);
			// The result set is not closed separately; closing the statement at the end of the
			// try-with-resources block closes it too.
			ResultSet res = prep.executeQuery();

			while (res.next())
			{
				SuggestionSet suggestion = new SuggestionSet();
				suggestion.address = res.getString("address");
				suggestion.probability = res.getDouble("probability");
				suggestion.dps = res.getString("dps");
				suggestion.postcode = res.getString("postcode");
				suggestion.cbc = res.getString("cbc");
				suggestion.tarifregion = res.getString("tarifregion");

				suggestionList.add(suggestion);
			}

			return suggestionList;
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading suggestion list from database (SQL): " + s.toString());
			s.printStackTrace();
		}
		catch (Exception e)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While loading suggestion list from database: " + e.toString());
			e.printStackTrace();
		}

		return suggestionList;
	}

	/**
	 * Resets suggestion list for document
	 *
	 * @param document
	 */
	public static boolean resetList(Document document)
	{
		boolean success = true;

		// Removes every row of the document; zero affected rows still counts as success.
		try (PreparedStatement prep = REDCarrier.db.con.prepareStatement("DELETE FROM suggestion WHERE documentId = ?"))
		{
			prep.setString(1, document.uniqid);
			prep.executeUpdate();
		}
		catch (SQLException s)
		{
			Logger.write(Logger.LOG_LEVEL_ERROR, "While deleting suggestion list from database: " + s.toString());
			s.printStackTrace();
			success = false;
		}

		return success;
	}
}
