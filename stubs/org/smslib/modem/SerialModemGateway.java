// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib.modem;

import org.smslib.AGateway;

/** A GSM modem on a serial port. There is none behind this stand-in, so it never starts. */
public class SerialModemGateway extends AGateway {

	private final String port;
	private final int baudRate;
	private final String manufacturer;
	private final String model;
	private String simPin;
	private String smscNumber;

	public SerialModemGateway(String id, String port, int baudRate, String manufacturer, String model) {
		super(id);
		this.port = port;
		this.baudRate = baudRate;
		this.manufacturer = manufacturer;
		this.model = model;
	}

	public void setSimPin(String simPin) {
		this.simPin = simPin;
	}

	public void setSmscNumber(String smscNumber) {
		this.smscNumber = smscNumber;
	}

	/** The manufacturer given to the constructor. */
	public String getManufacturer() {
		return manufacturer;
	}

	/** The model given to the constructor. */
	public String getModel() {
		return model;
	}

	/** Only a modem can tell its serial number, and there is none. */
	public String getSerialNo() {
		throw new IllegalStateException("no modem on " + port + ": no serial number");
	}

	@Override
	protected void start() throws Exception {
		throw new Exception("no modem: SMSLib stand-in, gateway " + getGatewayId() + " on port " + port
				+ " at " + baudRate + " baud cannot start");
	}
}
