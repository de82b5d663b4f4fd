/*
 * WSDL factory tied to one SOAP host: the constructor builds a single HttpClient for that host,
 * and each reader from newWSDLReader shares it.
 */
package com.vmware.o11n.plugin.soap.axis2.wsdl;

import com.ibm.wsdl.factory.WSDLFactoryImpl;
import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.httpclient.HttpClientHelper;

import javax.wsdl.xml.WSDLReader;

import org.apache.commons.httpclient.HttpClient;

public class SOAPHostWSDLFactory extends WSDLFactoryImpl {

    private final HttpClient client;

    public SOAPHostWSDLFactory(SOAPHost host) {
        super();
        this.client = HttpClientHelper.createHttpClient(host);

    }

    public WSDLReader newWSDLReader() {
        final SOAPHostWSDLReader reader = new SOAPHostWSDLReader(this.client);
        // Names this subclass as the factory implementation, and the next line links the reader
        // back to this instance.
        reader.setFactoryImplName(SOAPHostWSDLFactory.class.getName());
        reader.setWSDLFactory(this);
        return reader;
    }

}
