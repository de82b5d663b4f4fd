package com.vmware.o11n.plugin.soap.interceptors;

/**
 * Interceptor for SOAP requests and responses.
 * Here can handler implementations can be referenced to implement the
 * request and response interceptors for a action.
 */
public class SOAPInterceptor {

    /**
     * Each of the four handlers is optional. A getter returns null for any handler never set, and
     * a setter replaces the previous handler.
     */
    private InterceptorHandler requestHeaderInterceptor;

    private InterceptorHandler requestBodyInterceptor;

    private InterceptorHandler responseHeaderInterceptor;

    private InterceptorHandler responseBodyInterceptor;

    /**
     * @param responseHeaderInterceptor the responseHeaderInterceptor to set
     */
    public void setResponseHeaderInterceptor(InterceptorHandler responseHeaderInterceptor) {
        this.responseHeaderInterceptor = responseHeaderInterceptor;
    }

    /**
     * @return the responseHeaderInterceptor
     */
    public InterceptorHandler getResponseHeaderInterceptor() {
        return responseHeaderInterceptor;
    }

    /**
     * @return the requestHeaderInterceptor
     */
    public InterceptorHandler getRequestHeaderInterceptor() {
        return requestHeaderInterceptor;
    }

    public void setRequestHeaderInterceptor(InterceptorHandler requestHeaderInterceptor) {
        this.requestHeaderInterceptor = requestHeaderInterceptor;
    }

    /**
     * @return the requestBodyInterceptor
     */
    public InterceptorHandler getRequestBodyInterceptor() {
        return requestBodyInterceptor;
    }

    public void setRequestBodyInterceptor(InterceptorHandler requestBodyInterceptor) {
        this.requestBodyInterceptor = requestBodyInterceptor;
    }

    public InterceptorHandler getResponseBodyInterceptor() {
        return responseBodyInterceptor;
    }

    public void setResponseBodyInterceptor(InterceptorHandler responseBodyInterceptor) {
        this.responseBodyInterceptor = responseBodyInterceptor;
    }

}
