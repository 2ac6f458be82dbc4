// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib;

/** A received SMS. With no modem none is ever received, so nothing outside creates one. */
public class InboundMessage {

	public enum MessageClasses {
		ALL
	}

	private final String originator;
	private final String text;

	InboundMessage(String originator, String text) {
		this.originator = originator;
		this.text = text;
	}

	public String getOriginator() {
		return originator;
	}

	public String getText() {
		return text;
	}
}
