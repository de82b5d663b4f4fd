/*
 * Keeps SOAP hosts in a concurrent map keyed by host id, with mutators and most readers also
 * synchronized on the repository. replaceContent swaps in a full list and sets the flag
 * isInitialized reports; updateHost carries the resource id of the replaced host over to its
 * replacement.
 */
package com.vmware.o11n.plugin.soap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository with all SOAP hosts, keyed by host id.
 * 
 */
public final class SOAPHostRepository {

	private static final Logger log = LoggerFactory.getLogger(SOAPHostRepository.class);
	
	private final Map<String, SOAPHost> hosts = new ConcurrentHashMap<String, SOAPHost>();
	private boolean initialized;

	public SOAPHostRepository() {
		log.info("SOAPHostRepository created.");
	}
	
	public synchronized SOAPHost addHost(SOAPHost host) throws IllegalArgumentException {
		// A host with an existing id silently replaces the old one, and unlike updateHost its
		// resource id is not kept.
		hosts.put(host.getId(), host);

		return host;
	}

	public synchronized SOAPHost updateHost(SOAPHost host) throws IllegalArgumentException {
		SOAPHost oldHost = hosts.remove(host.getId());
		if (oldHost != null) {
			// keep the resource id of the replaced host
			host.setResourceId(oldHost.getResourceId());
		}
		hosts.put(host.getId(), host);

		return host;
	}

	public boolean containsHost(String name) {
		// The lookup is by map key, which is the host id.
		return hosts.containsKey(name);
	}
	
	public synchronized SOAPHost removeHost(String id) throws IllegalArgumentException {
		if (StringUtils.isBlank(id)) {
			throw new IllegalArgumentException(String.format(SOAPConstants.EXCEPTION_ARGUMENT_EMPTY, "id"));
		}

		return hosts.remove(id);
	}

	public synchronized List<SOAPHost> getHosts() {
		// A new list each call, so changing it does not touch the repository, though the hosts in
		// it are the stored objects.
		return new ArrayList<SOAPHost>(hosts.values());
	}

	public List<String> getHostNames() {
		return new ArrayList<String>(hosts.keySet());
	}

	public synchronized SOAPHost getHost(String id) throws IllegalArgumentException {
		if (StringUtils.isBlank(id)) {
			throw new IllegalArgumentException(String.format(SOAPConstants.EXCEPTION_ARGUMENT_EMPTY, "id"));
		}

		return hosts.get(id);
	}

	public synchronized void replaceContent(List<SOAPHost> all) {
		// Set even for an empty list; when ids repeat in the list, the later host wins.
		initialized = true;
		hosts.clear();
		for (SOAPHost soapHost : all) {
			hosts.put(soapHost.getId(), soapHost);
		}
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}
	
	
}
