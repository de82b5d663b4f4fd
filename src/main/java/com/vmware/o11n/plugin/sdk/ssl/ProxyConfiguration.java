/*
 * A serializable proxy host and port; until they are set, the host is null and the port is 0.
 */
package com.vmware.o11n.plugin.sdk.ssl;

import java.io.Serializable;

public class ProxyConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	private String host;
	private int port;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
