/*
 * Decides whether a request with a session key and client IP may proceed. A failed session check
 * logs "Session expired" and denies. For a valid session it walks license and rights branches
 * driven by local flags and returns true early for a super user. Otherwise it returns true unless
 * a branch flag denies.
 */
package main;

import userManagement.User;

public class SecurityLayer {
	
	public static boolean access(String sessionKey, String ip_address) {
		Session session = Session.checkSession(sessionKey, ip_address);
		boolean onlineLicensing = false;
		boolean onlineRightsMgm = false;
		boolean licence = false;
		boolean rights = false;
		
		if(session.successful) {
			StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
			// Index 2 skips getStackTrace and access itself, giving the method that called access;
			// it is only printed.
			StackTraceElement callingMethod = stacktrace[2];
			System.out.println("callingMethod: "+callingMethod);
			if (onlineLicensing) {
				if(licence) {
					Logger.write(Logger.LOG_LEVEL_WARNING, "Online licensing failed");
					return false;
				}
			} else {
				if(licence) {
					Logger.write(Logger.LOG_LEVEL_WARNING, "Local licensing failed");
					return false;
				}
			}

			if(onlineRightsMgm) { 
				if(rights) {
					Logger.write(Logger.LOG_LEVEL_WARNING, "Online right-check failed");
					return false;
				}
			} else {
				// The user is looked up only on the local rights path, before the rights flag is
				// checked.
				User user = Session.getUser(sessionKey);
				if(user.isSU()) {
					return true;
				}
				if(rights) {
					Logger.write(Logger.LOG_LEVEL_WARNING, "Local right-check failed");
					return false;
				}
			}
			return true;
		} else {
			Logger.write(Logger.LOG_LEVEL_WARNING, "Session expired");
			return false;
		}
	}
}
