package com.vmware.o11n.plugin.soap.axis2;

import com.vmware.o11n.plugin.soap.SOAPOperation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis2.description.AxisService;

/**
 * Manages the caching of {@link AxisService} instances of all known SOAP hosts.
 */
public final class HostDefinitionCacheManager {

	/**
	 * Created lazily under the class lock in getSingleInstance.
	 */
	private static HostDefinitionCacheManager singletonManager;

	private Map<String, AdaptorDefinition> definitionCache;

	private HostDefinitionCacheManager() {
		// ConcurrentHashMap lets get, put and remove run without further locking. It rejects null
		// keys and values, so hostId and definition must be non-null.
		this.definitionCache = new ConcurrentHashMap<String, AdaptorDefinition>();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HostDefinitionCacheManager getSingleInstance() {
		if (singletonManager == null) {
			singletonManager = new HostDefinitionCacheManager();
		}
		return singletonManager;
	}

	public Object clone() throws CloneNotSupportedException {
		// Cloning is refused so that the single instance stays the only one.
		throw new CloneNotSupportedException();
	}

	/**
	 * Retrieves all available operations for the given host. Returns null if no operations were ever cached or have
	 * been explicitly expired.
	 * 
	 * @param hostId
	 *            The id of the host to retrieve operations for
	 */
	public AdaptorDefinition getCachedOperations(String hostId) {
		return definitionCache.get(hostId);
	}

	/**
	 * Adds and overwrites the current {@link AdaptorDefinition} for the given host.
	 * 
	 * @param hostId
	 *            The id of a SOAPHost
	 * @param definition
	 *            The {@link AdaptorDefinition} for the given host.
	 */
	public void cacheDefinition(String hostId, AdaptorDefinition definition) {
		// Replaces any earlier definition for the host, so the last call wins.
		definitionCache.put(hostId, definition);
	}

	/**
	 * Invalidates the cache marking all entries as expired.
	 */
	public void invalidateCache() {
		// getCachedOperations returns null for every host until definitions are cached again.
		definitionCache.clear();
	}

	/**
	 * Invalidates the given host in the cache
	 */
	public void invalidateCache(String hostId) {
		definitionCache.remove(hostId);
	}

	/**
	 * Simple wrapper class that wraps the AxisService and all operations of the given Host.
	 */
	static class AdaptorDefinition {

		private AxisService service;
		/**
		 * The map is stored as given, so later changes made by the caller show through
		 * getOperations.
		 */
		private Map<String, SOAPOperation> operations;

		public AdaptorDefinition(AxisService service, Map<String, SOAPOperation> operations) {
			super();
			this.service = service;
			this.operations = operations;
		}

		public Map<String, SOAPOperation> getOperations() {
			return operations;
		}

		public AxisService getService() {
			return service;
		}
	}

}
