package com.vmware.o11n.plugin.soap.axis2.wsdl;

import com.ibm.wsdl.xml.WSDLReaderImpl;
import com.vmware.o11n.plugin.soap.httpclient.HttpClientHelper;

import java.io.IOException;
import java.net.URI;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;

import org.apache.commons.httpclient.HttpClient;
import org.xml.sax.InputSource;

/**
 * WSDL reader that fetches the documents a WSDL imports through the SOAP host's HTTP client, so
 * that the host's authentication, proxy and SSL settings apply to them.
 */
public class SOAPHostWSDLReader extends WSDLReaderImpl {

    private final HttpClient client;

    public SOAPHostWSDLReader(HttpClient client) {
        this.client = client;
    }

    /**
     * Definitions are created by this factory rather than by a new instance of its class.
     */
    public void setWSDLFactory(WSDLFactory factory) {
        this.factory = factory;
    }

    @Override
    public Definition readWSDL(final String documentBaseURI, final InputSource inputSource) throws WSDLException {
        // imports are read through the locator
        loc = new WSDLLocator() {

            private String latestImportURI;

            public InputSource getBaseInputSource() {
                return inputSource;
            }

            public InputSource getImportInputSource(String parentLocation, String importLocation) {
                try {
                    latestImportURI = parentLocation == null ? importLocation
                            : URI.create(parentLocation).resolve(importLocation).toString();
                    InputSource importSource = new InputSource(HttpClientHelper.getContentAsInputStream(client,
                            latestImportURI));
                    importSource.setSystemId(latestImportURI);
                    return importSource;
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to read '" + importLocation + "': " + e.getMessage(), e);
                } catch (IllegalArgumentException e) {
                    throw new IllegalStateException("Invalid import location: " + importLocation, e);
                }
            }

            public String getBaseURI() {
                return documentBaseURI;
            }

            public String getLatestImportURI() {
                return latestImportURI;
            }

            public void close() {
            }
        };
        try {
            return super.readWSDL(documentBaseURI, inputSource);
        } finally {
            loc = null;
        }
    }
}
