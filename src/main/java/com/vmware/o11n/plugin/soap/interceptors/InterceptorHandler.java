package com.vmware.o11n.plugin.soap.interceptors;

/**
 * To allow usage of anonymous methods.
 * An interceptor can only process xml strings as input and output parameters.
 *
 *
 */
public interface InterceptorHandler {

    /**
     * Method that handles the header or body of a soap request or response.
     * The method handle() will be called every time when header or body should be processed for request or response.
     *
     * @param headerOrBody
     *            the header or body of the soap request or response
     * @return the processed header or body
     */
    String handle(String headerOrBody);

}
