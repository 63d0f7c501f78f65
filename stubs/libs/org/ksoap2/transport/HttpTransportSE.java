// Stands in for ksoap2's HttpTransportSE (org.ksoap2.transport): a SOAP transport to a URL; the app only
// builds one and never sends a call through it.
package org.ksoap2.transport;

public class HttpTransportSE {
	protected String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}
}
