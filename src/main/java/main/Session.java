/*
 * Issues random session keys, checks them against the caller's address and idle time, and links a
 * user id to a key so the user can be read back. All state is kept in one static concurrent map.
 */
package main;

import constants.Constants;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlRootElement;

import userManagement.User;

/**
 * A client session, kept in memory. The key is bound to the address that registered it and
 * expires after Constants.sessionValidity milliseconds without use.
 */
@XmlRootElement
public class Session {
	public String sessionKey = null;
	public boolean successful = false;

	String ip = null;
	long lastUsed = 0;
	String userId = null;

	static Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public static Session registerSession(Session session, String ip_address) {
		Session sess = new Session();
		sess.sessionKey = UUID.randomUUID().toString();
		sess.ip = ip_address;
		sess.lastUsed = System.currentTimeMillis();
		sess.successful = true;
		sessions.put(sess.sessionKey, sess);
		Logger.write(Logger.LOG_LEVEL_DEBUG, "Session registered for " + ip_address);
		return sess;
	}

	public static Session checkSession(String sessionKey, String ip_address) {
		// Returns a new object rather than the stored session, so callers get only the key and the
		// success flag.
		Session result = new Session();
		result.sessionKey = sessionKey;
		Session sess = (sessionKey != null) ? sessions.get(sessionKey) : null;
		long now = System.currentTimeMillis();
		// A null or unknown key, a different address or an idle gap above sessionValidity fails;
		// success refreshes lastUsed, so each use restarts the expiry window.
		if (sess != null && sess.ip.equals(ip_address) && now - sess.lastUsed <= Constants.sessionValidity) {
			sess.lastUsed = now;
			result.successful = true;
		}
		return result;
	}

	public static void setUser(String sessionKey, String userId) {
		Session sess = sessions.get(sessionKey);
		if (sess != null) {
			sess.userId = userId;
		}
	}

	/**
	 * A missing session, or one with no user linked yet, gives an empty User instead of null.
	 */
	public static User getUser(String sessionKey) {
		Session sess = sessions.get(sessionKey);
		if (sess == null || sess.userId == null) {
			return new User();
		}
		return User.read(sess.userId);
	}
}
