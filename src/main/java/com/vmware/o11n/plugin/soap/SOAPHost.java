/*
 * Holds the settings of one SOAP service (WSDL source, timeouts, proxy and authentication) and
 * hands operation lookup and invocation to an Axis2SOAPAdaptor that is built on first use, while
 * workflow creation goes to a WorkflowAdaptor that must be set beforehand. Adaptor failures other
 * than SOAPException are logged as warnings and turned into an empty list, null or a wrapping
 * SOAPException. activate copies the settings into a new host bound to a workflow builder and, for
 * per-user session modes, the caller's credentials. Equality and hash rest on id alone, ordering
 * on name, and IPropertyBean reads look up operations first and fields second.
 */
package com.vmware.o11n.plugin.soap;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;

import com.vmware.o11n.plugin.soap.auth.Authentication;
import com.vmware.o11n.plugin.soap.auth.HTTPBasicAuthentication;
import com.vmware.o11n.plugin.soap.auth.HTTPDigestAuthentication;
import com.vmware.o11n.plugin.soap.auth.KerberosAuthentication;
import com.vmware.o11n.plugin.soap.auth.NTLMAuthentication;
import com.vmware.o11n.plugin.soap.auth.NoneAuthentication;
import com.vmware.o11n.plugin.soap.axis2.Axis2SOAPAdaptor;
import com.vmware.o11n.plugin.soap.interceptors.SOAPInterceptor;
import com.vmware.o11n.plugin.soap.workflow.WorkflowBuilderAdaptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP host definition. Each host is basically defined by the WSDL URI.
 * 
 */
public final class SOAPHost implements Serializable, Comparable<SOAPHost>, IPropertyBean {

	private static final long serialVersionUID = -9179395136293193495L;
	private static final Logger log = LoggerFactory.getLogger(SOAPHost.class);

	/**
	 * Defaults applied to every new host until a setter or setProperty replaces them.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30;
	private static final int DEFAULT_REQUEST_TIMEOUT = 60;
	
	private static final String HOST_TYPE = "SOAP:Host";

	private String id;
	private String name;
	private String wsdlUri;
	private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
	private String wsdlFileContent;
	private String resourceId;
	private String preferredEndpointURL;
	private boolean wsdlLocal = false;
	/**
	 * Transient, so a deserialized host has no adaptors: soapAdaptor is rebuilt by getSOAPAdaptor
	 * on first use, but workflowAdaptor stays null until setWorkflowAdaptor, and createWorkflow
	 * throws until then.
	 */
	private transient SOAPAdaptor soapAdaptor;
	private transient WorkflowAdaptor workflowAdaptor;
	/**
	 * getProperties calls getType on this value, so it must not be null when properties are read.
	 */
	private Authentication authentication = Authentication.NONE;
	private String proxyHost;
	private int proxyPort;

	public SOAPHost() {
		// A random id per instance; activate overwrites it with setId so the copy keeps the
		// original identity.
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWsdlUri() {
		return wsdlUri;
	}

	public void setWsdlUri(String wsdlUri) {
		this.wsdlUri = wsdlUri;
	}

	public void setWsdlFileContent(String wsdlFile) {
		this.wsdlFileContent = wsdlFile;
	}

	public String getWsdlFileContent() {
		return wsdlFileContent;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
	
	public Authentication getAuthentication() {
		return authentication;
	}
	
	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}
	
	public synchronized void setPreferredEndpointURL(String preferredEndpointURL) {
		// The adaptor switches endpoint first and the field is updated only if that succeeds, so
		// after any failure the old value stays and the error is only logged.
		try {
			getSOAPAdaptor().setEndpointURL(preferredEndpointURL);
			this.preferredEndpointURL = preferredEndpointURL;
		} catch (Throwable ex) {
			logWarning(ex);
		}
	}

	public synchronized String getPreferredEndpointURL() {
		// The first read takes the adaptor's own endpoint; on failure the field becomes "", which
		// is not null, so later reads return "" without asking the adaptor again.
		if (preferredEndpointURL == null) {
			try {
				// initialize with the endpoint URL known by the adaptor
				preferredEndpointURL = getSOAPAdaptor().getEndpointURL();
			} catch (SOAPException e) {
				log.error(e.getMessage());
				preferredEndpointURL = "";
			} catch (Throwable ex) {
				logWarning(ex);
				preferredEndpointURL = "";
			}
		}
		return preferredEndpointURL;
	}
	
	public List<SOAPOperation> getOperations() {
		try {
			// Any failure, including building the adaptor, gives an empty list, so a caller cannot
			// tell an unreachable service from one without operations.
			return getSOAPAdaptor().getOperations();
		} catch (Throwable ex) {
			logWarning(ex);
			
			return Collections.emptyList();
		}
	}

	public SOAPOperation getOperation(String operationName) {
		try {
			return getSOAPAdaptor().getOperation(operationName);
		} catch (Throwable ex) {
			logWarning(ex);
			
			// null is returned on failure as well as for whatever the adaptor returns for an
			// unknown name.
			return null;
		}
	}

	/**
	 * Get operation names of this host.
	 * @return List containing all operation names of the SOAP service.
	 */
	public List<String> getOperationNames() throws SOAPException {
		List<SOAPOperation> operations = getOperations();

		List<String> operationNames = new ArrayList<String>(operations.size());
		
		for (SOAPOperation soapOperation : operations) {
			operationNames.add(soapOperation.getName());
		}
		
		return operationNames;
	}
	
	public Workflow createWorkflow(String operationName, String workflowName, WorkflowCategory category, Map<String, String> options) throws SOAPException {
		if (StringUtils.isBlank(operationName)) {
			throw new IllegalArgumentException(String.format(SOAPConstants.EXCEPTION_ARGUMENT_EMPTY, "operationName"));
		}
		// Java evaluates getWorkflowAdaptor() before the arguments, so a missing workflow adaptor
		// throws before the operation is looked up; a failed lookup passes null on to the adaptor.
		return getWorkflowAdaptor().createWorkflow(getOperation(operationName), workflowName, category, options);
	}

	/**
	 * Create an active SOAPHost.
	 * @param workflowBuilder workflow adaptor of the active host
	 * @return copy of this host, with per-user credentials where the session mode requires them
	 */
	public SOAPHost activate(String vcoServer, String vcoUsername, String vcoPassword, WorkflowBuilderAdaptor workflowBuilder) {
		log.debug("Activating SOAPHost '" + id + "' for vCO server '" + vcoServer + "' (username '" + vcoUsername + "')...");
		
		// The random id of the new host is replaced on the next line, so active.equals(this)
		// holds.
		SOAPHost active = new SOAPHost();
		active.setId(id);
		active.setName(name);
		active.setResourceId(this.resourceId);
		active.setWsdlLocal(wsdlLocal);
		active.setWsdlFileContent(wsdlFileContent);
		active.setWsdlUri(wsdlUri);
		active.setConnectionTimeout(connectionTimeout);
		active.setRequestTimeout(requestTimeout);
		active.setWorkflowAdaptor(workflowBuilder);
		// This also builds the copy's adaptor through getSOAPAdaptor, after the WSDL and timeout
		// fields are copied but before proxy and authentication; it may also build this host's
		// adaptor to read its endpoint.
		active.setPreferredEndpointURL(getPreferredEndpointURL());
		active.setProxyHost(proxyHost);
		active.setProxyPort(proxyPort);
		// Called last so the copy carries credentials derived for the given user rather than this
		// host's own object.
		active.setAuthentication(getActiveAuthentication(vcoUsername, vcoPassword));

		return active;
	}

	/**
	 * The authentication of a copy activated for the given user.
	 */
	public Authentication getActiveAuthentication(String vcoUsername, String vcoPassword) {
		// For a known type in SESSION_PER_USER mode a new object is built from the given user and
		// password, keeping NTLM domain and workstation or the Kerberos SPN; other modes get a
		// clone. E.g. Basic auth in per-user mode with user u becomes new
		// HTTPBasicAuthentication(SESSION_PER_USER, u, password). An unmatched type, or null,
		// falls through to Authentication.NONE.
		try {
			if (authentication instanceof NoneAuthentication) {
				return authentication.clone();
			} else if (authentication instanceof HTTPDigestAuthentication) {
				if (StringUtils.equals(authentication.getSessionMode(), Authentication.SESSION_PER_USER)) {
					return new HTTPDigestAuthentication(Authentication.SESSION_PER_USER, vcoUsername, vcoPassword);
				} else {
					return authentication.clone();
				}
			} else if (authentication instanceof HTTPBasicAuthentication) {
				if (StringUtils.equals(authentication.getSessionMode(), Authentication.SESSION_PER_USER)) {
					return new HTTPBasicAuthentication(Authentication.SESSION_PER_USER, vcoUsername, vcoPassword);
				} else {
					return authentication.clone();
				}
			} else if (authentication instanceof NTLMAuthentication) {
				if (StringUtils.equals(authentication.getSessionMode(), Authentication.SESSION_PER_USER)) {
					NTLMAuthentication ntlm = (NTLMAuthentication) authentication;
					return new NTLMAuthentication(Authentication.SESSION_PER_USER, vcoUsername, vcoPassword,
							ntlm.getDomain(), ntlm.getWorkstation());
				} else {
					return authentication.clone();
				}
			} else if (authentication instanceof KerberosAuthentication) {
				if (StringUtils.equals(authentication.getSessionMode(), Authentication.SESSION_PER_USER)) {
					return new KerberosAuthentication(Authentication.SESSION_PER_USER, vcoUsername, vcoPassword, ((KerberosAuthentication) authentication).getSPN());
				} else {
					return authentication.clone();
				}
			}
		} catch (CloneNotSupportedException e) {
			// Wrapped unchecked so activate and other callers need not handle a checked exception.
			throw new RuntimeException("Error...", e);
		}

		return Authentication.NONE;
	}
	

	/**
	 * Invoke the SOAP operation using the dynamic SOAP adaptor implementation.
	 * @param operation Operation to call
	 * @param soapRequest Request to invoke the service
	 * @return response of the service
	 */
	protected SOAPResponse invoke(String operation, SOAPRequest soapRequest) throws SOAPException {
		try {
			// SOAPException passes through untouched; any other throwable, including adaptor
			// construction errors, is logged and wrapped with this host's description.
			return getSOAPAdaptor().invoke(operation, soapRequest);
		} catch (SOAPException ex) {
			throw ex;
		} catch (Throwable ex) {
			logWarning(ex);

			throw new SOAPException("SOAP host is not available: " + this.toString(), ex);
		}
	}

	/**
	 * Invoke a service using an interceptor.
	 * @param operation Operation to call
	 * @param soapRequest Request to invoke the service
	 * @param interceptor interceptor executed during service invocation
	 * @return response of the service
	 */
	protected SOAPResponse invoke(String operation, SOAPRequest soapRequest, SOAPInterceptor interceptor) throws SOAPException {
		try {
			// Same error handling as the two-argument invoke, with the interceptor handed to the
			// adaptor.
			return getSOAPAdaptor().invoke(operation, soapRequest, interceptor);
		} catch (SOAPException ex) {
			throw ex;
		} catch (Throwable ex) {
			logWarning(ex);

			throw new SOAPException("SOAP host is not available: " + this.toString(), ex);
		}
	}
	public synchronized void resetSOAPAdaptor() {
		// The next getSOAPAdaptor call builds a fresh Axis2SOAPAdaptor with the current
		// preferredEndpointURL.
		soapAdaptor = null;
	}
	
	protected synchronized void setSOAPAdaptor(SOAPAdaptor soapAdaptor) {
		this.soapAdaptor = soapAdaptor;
	}

	/**
	 * Synchronized with the other adaptor accessors so concurrent callers share one adaptor; the
	 * preferred endpoint passed in may still be null.
	 */
	private synchronized SOAPAdaptor getSOAPAdaptor() {
		if (soapAdaptor == null) {
			soapAdaptor = new Axis2SOAPAdaptor(this, preferredEndpointURL);
		}
		return soapAdaptor;
	}

	protected void setWorkflowAdaptor(WorkflowAdaptor workflowAdaptor) {
		this.workflowAdaptor = workflowAdaptor;
	}

	private WorkflowAdaptor getWorkflowAdaptor() throws SOAPException {
		// Fails loudly instead of returning null, since only activate or a subclass sets the
		// workflow adaptor.
		if (workflowAdaptor == null) {
			throw new SOAPException("WorkflowAdaptor not initialized!");
		}
		return workflowAdaptor;
	}
	
	private void logWarning(Throwable ex) {
		log.warn("SOAP host is not available: " + this, ex);
	}

	@Override
	public String toString() {
		// Includes the authentication's toString; logWarning and invoke put this text into logs
		// and exception messages.
		return "SOAPHost[Id: " + id + ", Name: " + name + ", WSDL URI: " + wsdlUri + ", " + authentication + "]";
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is by id only, so two hosts with the same id but different names or settings
		// are equal, matching hashCode.
		if (obj == null) { 
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj.getClass() != getClass()) {
			return false;
		}

		SOAPHost host = (SOAPHost) obj;

		return new EqualsBuilder()
			.append(id, host.getId())
			.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(this.id)
				.toHashCode();
	}

	@Override
	public int compareTo(SOAPHost host) {
		// Orders by name: throws NullPointerException when this host's name is null, and returns 0
		// for different ids with the same name.
		return this.name.compareTo(host.getName());
	}


	@Override
	public Object getProperty(String key) throws NoSuchPropertyException {
		// first try operations
		try {
			// Operation names take precedence over fields, so an operation called "name" hides the
			// name field; getOperation catches its own failures and returns null, which falls
			// through to the field lookup.
			SOAPOperation operation = getOperation(key);
			if (operation != null) {
				return operation;
			}
		} catch (Exception e) {
			log.debug("Cannot get operation '" + key + "': " + e.getMessage());
		}

		// try property
		try {
			// forceAccess true reads private fields by name; an unknown name throws and becomes
			// NoSuchPropertyException.
			return FieldUtils.readField(this, key, true);
		} catch (Exception e) {
			log.debug("Cannot read field '" + key + "': " + e.getMessage());
			throw new NoSuchPropertyException();
		}		
	}

	@Override
	public void setProperty(String key, Object value) throws NoSuchPropertyException {
		// try property
		try {
			Object newValue = value;
			// Doubles are truncated to int so numbers can be written into the int timeout and port
			// fields, e.g. 30.7 becomes 30; this applies to any key, so a Double written to a
			// String field then fails.
			if (newValue instanceof Double) {
				newValue = ((Double) newValue).intValue();
			}
			FieldUtils.writeField(this, key, newValue, true);
		} catch (Exception e) {
			log.debug("Cannot write field '" + key + "': " + e.getMessage());
			throw new NoSuchPropertyException();
		}
	}

	@Override
	public HashMap<String, Object> getProperties() {
		HashMap<String, Object> properties = new HashMap<>(9);
		properties.put("id", this.id);
		properties.put("name", this.name);
		properties.put("resourceId", this.resourceId);
		properties.put("wsdlLocal", this.wsdlLocal);
		properties.put("wsdlFileContent", this.wsdlFileContent);
		properties.put("wsdlUri", this.wsdlUri);
		properties.put("connectionTimeout", this.connectionTimeout);
		properties.put("requestTimeout", this.requestTimeout);
		// Only the authentication type is exposed, not the authentication object or its
		// credentials.
		properties.put("authenticationType", this.authentication.getType());
		// Goes through the getter, so this read may build the adaptor and fill in the field.
		properties.put("preferredEndpointURL", getPreferredEndpointURL());
		properties.put("proxyHost", this.proxyHost);
		properties.put("proxyPort", this.proxyPort);

		return properties;
	}

	@Override
	public String getType() {
		return HOST_TYPE;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public boolean getWsdlLocal() {
		return wsdlLocal;
	}

	public void setWsdlLocal(boolean wsdlLocal) {
		this.wsdlLocal = wsdlLocal;
	}

	public boolean convert() {
		// Returns true only when a blank id was replaced by the name, telling the caller the host
		// changed; the name itself may be null.
		if (StringUtils.isBlank(id)) {
			// create id from name (used as default)
			id = name;
			return true;
		}
		return false;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	
	
	
}
