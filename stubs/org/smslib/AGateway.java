// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib;

/** A gateway a Service sends and receives through. Here none ever gets past STARTING. */
public abstract class AGateway {

	public enum GatewayStatuses {
		STOPPED, STARTING
	}

	private final String gatewayId;
	private boolean inbound;
	private boolean outbound;
	GatewayStatuses status = GatewayStatuses.STOPPED;

	protected AGateway(String gatewayId) {
		this.gatewayId = gatewayId;
	}

	public String getGatewayId() {
		return gatewayId;
	}

	public void setInbound(boolean inbound) {
		this.inbound = inbound;
	}

	public void setOutbound(boolean outbound) {
		this.outbound = outbound;
	}

	/** Opens the device behind the gateway, or throws saying why it cannot. */
	protected abstract void start() throws Exception;
}
