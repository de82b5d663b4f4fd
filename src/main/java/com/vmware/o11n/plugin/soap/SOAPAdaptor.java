package com.vmware.o11n.plugin.soap;

import com.vmware.o11n.plugin.soap.interceptors.SOAPInterceptor;

import java.util.List;

/**
 * SOAP Adapter Interface - implementors supporting SOAP interception / invocation via different SOAP capable libraries, e.g axis, jaxws.
 * 
 */
public interface SOAPAdaptor {

    /**
     * @return the collection of operation covered by this adaptor, never
     *         <code>null</code>, but might be empty
     */
    List<SOAPOperation> getOperations();

    /**
     * @param operationId the qualified operation name, never
     *            <code>null</code> or empty
     * @return the operation with the specified qualified name or
     *         <code>null</code> if it could not be found
     */
    SOAPOperation getOperation(String operationId);

    /**
     * Invokes the specified SOAP operation with the provided argument map.
     * 
     * @param operationId the qualified operation name
     * @param request the request parameter collection, never
     *            <code>null</code>
     * @return the response object, never <code>null</code>
     * @throws SOAPException this exception is thrown if the service to be called was not found or the
     *             operation could not be completed for some other reason
     */
    SOAPResponse invoke(String operationId, SOAPRequest request) throws SOAPException;

    /**
     * Invokes the specified SOAP operation with the provided argument map.
     * 
     * @param operationName the qualified operation name
     * @param request the request parameter collection, never
     *            <code>null</code>
     * @param interceptor the interceptor
     * @return the response object, never <code>null</code>
     * @throws SOAPException this exception is thrown if the executed operation was vetoed by the interceptor, the service to be called was not found or the
     *             operation could not be completed for some other reason
     */
    SOAPResponse invoke(String operationName, SOAPRequest request,
        SOAPInterceptor interceptor) throws SOAPException;

    /**
     * Sets the endpoint URL, specified as http[s]://host:port/endpoint, never
     * <code>null</code>, callers must ensure that the URL fits the user
     * specified host
     * 
     * @param endpointURL the endpoint URL, specified as http[s]://host:port/endpoint, never <code>null</code>
     */
    void setEndpointURL(String endpointURL);

    /**
     * Returns the endpoint URL, specified as http://host:port/endpoint,
     * 
     * @return the endpoint URL, specified as http://host:port/endpoint
     * @throws SOAPException this exception is thrown if the webservice url couldn't be retrieved
     * 
     */
    String getEndpointURL() throws SOAPException;

}
