/*
 * Lets a hotfolder record check for a duplicate and attach itself to a user, a group or the global
 * scope, and lets callers delete or list hotfolders by those same scopes.
 */
package main;

import database.HotfolderDB;

import datasets.HotfolderSet;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Facade over HotfolderDB; every method forwards to the matching HotfolderDB call.
 */
@XmlRootElement
public class Hotfolder extends HotfolderSet {

	/**
	 * The instance methods pass this object to the database layer, while the static ones need only
	 * an id.
	 */
	public boolean alreadyExists() {
		return HotfolderDB.alreadyExists(this);
	}

	public boolean addToUser(String userId) {
		return HotfolderDB.addToUser(this, userId);
	}

	public boolean addToGroup(String groupId) {
		return HotfolderDB.addToGroup(this, groupId);
	}

	public boolean addGlobal() {
		return HotfolderDB.addGlobal(this);
	}

	/**
	 * The three deletes differ only in which HotfolderDB method receives the id.
	 */
	public static boolean deleteFromUser(String hotfolderId) {
		return HotfolderDB.deleteFromUser(hotfolderId);
	}

	public static boolean deleteFromGroup(String hotfolderId) {
		return HotfolderDB.deleteFromGroup(hotfolderId);
	}

	public static boolean deleteGlobal(String hotfolderId) {
		return HotfolderDB.deleteGlobal(hotfolderId);
	}

	public static ArrayList<Hotfolder> getFromUser(String userId) {
		return HotfolderDB.getFromUser(userId);
	}

	public static ArrayList<Hotfolder> getFromGroup(String groupId) {
		return HotfolderDB.getFromGroup(groupId);
	}

	public static ArrayList<Hotfolder> getFromGlobal() {
		return HotfolderDB.getFromGlobal();
	}
}
