/*
 * Lets a textmark record check for a duplicate and attach itself to a user, a group or the global
 * scope, and lets callers delete or list textmarks by those same scopes.
 */
package main;

import database.TextmarkDB;

import datasets.TextmarkSet;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Facade over TextmarkDB; every method forwards to the matching TextmarkDB call.
 */
@XmlRootElement
public class Textmark extends TextmarkSet {

	/**
	 * The instance methods pass this object to the database layer, while the static ones need only
	 * an id.
	 */
	public boolean alreadyExists() {
		return TextmarkDB.alreadyExists(this);
	}

	public boolean addToUser(String userId) {
		return TextmarkDB.addToUser(this, userId);
	}

	public boolean addToGroup(String groupId) {
		return TextmarkDB.addToGroup(this, groupId);
	}

	public boolean addGlobal() {
		return TextmarkDB.addGlobal(this);
	}

	/**
	 * The three deletes differ only in which TextmarkDB method receives the id.
	 */
	public static boolean deleteFromUser(String textmarkId) {
		return TextmarkDB.deleteFromUser(textmarkId);
	}

	public static boolean deleteFromGroup(String textmarkId) {
		return TextmarkDB.deleteFromGroup(textmarkId);
	}

	public static boolean deleteGlobal(String textmarkId) {
		return TextmarkDB.deleteGlobal(textmarkId);
	}

	public static ArrayList<Textmark> getFromUser(String userId) {
		return TextmarkDB.getFromUser(userId);
	}

	public static ArrayList<Textmark> getFromGroup(String groupId) {
		return TextmarkDB.getFromGroup(groupId);
	}

	public static ArrayList<Textmark> getFromGlobal() {
		return TextmarkDB.getFromGlobal();
	}
}
