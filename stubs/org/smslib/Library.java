// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib;

public final class Library {

	private Library() {
	}

	/** Names this stand-in, so that a log line cannot be mistaken for a real SMSLib. */
	public static String getLibraryVersion() {
		return "stand-in without modem (not SMSLib)";
	}
}
