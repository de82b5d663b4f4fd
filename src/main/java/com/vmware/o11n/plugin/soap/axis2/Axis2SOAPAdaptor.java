/*
 * Connects a SOAP host described by WSDL to Axis2. The host's WSDL is parsed once into an
 * AxisService and a map of operation templates, which are then used to build, send and decode
 * calls. Construction goes through initDefitions, which either reuses a definition cached per host
 * id in the shared HostDefinitionCacheManager or parses the WSDL and walks each message's XML
 * schema into nested SOAPParameterTemplate trees, using lookup caches that live only for that
 * walk. invoke turns a SOAPRequest into Axiom elements and lets optional interceptors rewrite the
 * raw header and body text. It then sends the request through a fresh ServiceClient built on one
 * lazily created Options object, and reparses the reply into a DOM that is matched against the
 * operation's output templates to give SOAPParameter trees. Failures surface as SOAPException,
 * except that a parse failure is only recorded and reported later by validateWSDL.
 */
package com.vmware.o11n.plugin.soap.axis2;

import com.vmware.o11n.plugin.sdk.ssl.HttpClient3PluginSSLSocketFactory;
import com.vmware.o11n.plugin.sdk.ssl.PluginHostnameVerifier;
import com.vmware.o11n.plugin.sdk.ssl.PluginSSLSocketFactory;
import com.vmware.o11n.plugin.soap.Namespace;
import com.vmware.o11n.plugin.soap.SOAPAdaptor;
import com.vmware.o11n.plugin.soap.SOAPException;
import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.SOAPOperation;
import com.vmware.o11n.plugin.soap.SOAPParameter;
import com.vmware.o11n.plugin.soap.SOAPParameterTemplate;
import com.vmware.o11n.plugin.soap.SOAPRequest;
import com.vmware.o11n.plugin.soap.SOAPResponse;
import com.vmware.o11n.plugin.soap.auth.Authentication;
import com.vmware.o11n.plugin.soap.auth.HTTPBasicAuthentication;
import com.vmware.o11n.plugin.soap.auth.HTTPDigestAuthentication;
import com.vmware.o11n.plugin.soap.auth.KerberosAuthentication;
import com.vmware.o11n.plugin.soap.auth.NTLMAuthentication;
import com.vmware.o11n.plugin.soap.auth.NoneAuthentication;
import com.vmware.o11n.plugin.soap.axis2.wsdl.SOAPHostAxisService;
import com.vmware.o11n.plugin.soap.axis2.wsdl.SOAPHostWSDLFactory;
import com.vmware.o11n.plugin.soap.httpclient.HttpClientHelper;
import com.vmware.o11n.plugin.soap.interceptors.InterceptorHandler;
import com.vmware.o11n.plugin.soap.interceptors.SOAPInterceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultNode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultRole;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.wsdl.SOAPHeaderMessage;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAnnotated;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaExternal;
import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaImport;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The endpoint choice, the options and the operation copies belong to the SOAPHost given at
 * construction, while the parsed AxisService may be shared with other adaptors built for the same
 * host id.
 */
public final class Axis2SOAPAdaptor implements SOAPAdaptor {
    
    private static final Logger log = LoggerFactory.getLogger(Axis2SOAPAdaptor.class);
    
    /**
     * Converts the host timeouts, given in seconds, to milliseconds, so a timeout of 30 becomes
     * 30000.
     */
    private static final int MS_IN_SECOND = 1000;
    
    /**
     * Charset used for request bytes, for reserializing the response before DOM parsing, and for
     * every string handed to or read from an interceptor.
     */
    private static final String DEFAULT_CHARSET_ENCODING = "UTF-8";
    
    /**
     * Local type names treated as leaves: elements of these types are added without expanding any
     * schema, and content restrictions or extensions based on them stop here. The match is exact
     * and case-sensitive and ignores the namespace, so "string" from any namespace counts.
     */
    private static final String[] SIMPLE_TYPES = {"string", "byte", "short", "int", "integer", "long",
            "float", "double", "decimal", "dateTime", "hexBinary", "base64Binary", "anyType", "anyURI", "boolean", 
            "duration", "time", "date"};
    
    /**
     * Name of the single child template created for a SOAP-encoded array's item type; that
     * template is flagged as an array.
     */
    private static final String ARRAY_ITEM = "Item";

    /**
     * Name and type of the root template built for each operation's request body and for its
     * request headers.
     */
    private static final String IN_PARAMETER_LABEL = "Input";
    
    /**
     * Name and type of the root template built for each operation's response body and for its
     * response headers.
     */
    private static final String OUT_PARAMETER_LABEL = "Output";
    
    /**
     * Message directions of the client-side service: the request goes out, the response comes in.
     */
    private static final String IN_PARAMETER_TYPE = "out";
    
    private static final String OUT_PARAMETER_TYPE = "in";
    
    /**
     * Name and type used where no schema type is known: elements without a type or ref name,
     * unresolved refs to a schema element, and response elements that match no template. A
     * response parameter of this type turns each element child into a serialized XML value.
     */
    private static final String ANY_PARAMATER_TYPE = "any";
    
    /**
     * Type given to templates for xs:any wildcards. A parameter of this type travels as a raw XML
     * string, which is parsed on the way out and serialized on the way in.
     */
    private static final String ANY_ELEMENT = "any element";
    
    /**
     * Local name under which an unresolved element reference is still accepted and mapped to the
     * any type instead of failing the parse.
     */
    private static final String SCHEMA_ELEMENT = "schema";
    
    /**
     * Options property key under which the connection manager of the shared HttpClient is stored
     * next to the client.
     */
    private static final String CONN_MANAGER_KEY = "CONN_MANAGER_KEY";
    
    /**
     * Local name of the attribute that carries a SOAP-encoded array's item type, and of the ref
     * that points at it.
     */
    private static final String ARRAY_TYPE = "arrayType";
    
    /**
     * Prefix on attribute references that verifyEncoding rejects; it is compared ignoring case.
     */
    private static final String SOAP_ENCODING_PREFIX = "soapenc";
    
    /**
     * Result an interceptor returns to leave the XML unchanged. It is compared ignoring case, so
     * "Undefined" counts as well.
     */
    private static final String UNDEFINED_JS_RESPONSE = "undefined";
    
    /**
     * Pattern with seconds but no fraction or time zone. decode uses it to turn response text into
     * a Date, and encode uses it only to check request strings. Every call on this adaptor shares
     * the one instance.
     */
    private final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Either built from the WSDL or taken from the definition cache for this host id; while it is
     * null, invoke fails at verifyAxisService.
     */
    private AxisService service;
    
    /**
     * Source of the ServiceClient for each call; a custom factory can be injected through the
     * two-argument constructor.
     */
    private AxisServiceClientFactory clientFactory;
    
    /**
     * Chosen by setPreferredEndpoint the first time it is needed and then kept for the life of the
     * adaptor.
     */
    private AxisEndpoint preferredEndpoint;
    
    /**
     * When non-empty, overrides the endpoint's own URL for every call and for getEndpointURL.
     */
    private String preferredEndpointURL;
    
    /**
     * Built once by getDefaultOptions and reused by every call; each call overwrites its target
     * address, proxy, SOAP version and action.
     */
    private Options options;
    
    /**
     * Supplies the WSDL, credentials, timeouts and proxy; its id keys the shared definition cache.
     */
    private SOAPHost host;
    
    /**
     * Operation templates keyed by the local part of each operation's QName, filled either by
     * parsing or by copying cached operations.
     */
    private final Map<String, SOAPOperation> operations = new HashMap<String, SOAPOperation>(20);
    
    /**
     * Type lookups by QName made during the schema walk. Like the three maps below it, clearCaches
     * empties it once all operations are built.
     */
    private final Map<QName, XmlSchemaType> schemaTypesCache = new HashMap<QName, XmlSchemaType>(10);
    
    /**
     * Resolved attribute references and attribute groups share this one map, so each reader checks
     * the class of the stored object before using it.
     */
    private final Map<QName, XmlSchemaAnnotated> attributeTypesCache = 
        new HashMap<QName, XmlSchemaAnnotated>(10);
    
    /**
     * Namespace found for an element QName, stored on the first qualified match; later lookups of
     * the same QName skip the search.
     */
    private final Map<QName, Namespace> namespacesCache = new HashMap<QName, Namespace>(10);
    
    /**
     * Templates of element types currently being expanded, keyed by type QName. An entry lives
     * only while its subtree is processed, which stops self-referencing types from recursing
     * forever.
     */
    private final Map<QName, SOAPParameterTemplate> recursiveTypeDefinitionsCache = 
        new HashMap<QName, SOAPParameterTemplate>(10);
    
    /**
     * Namespace-aware, so parsed response elements and attributes expose the local names used to
     * match templates.
     */
    private DocumentBuilderFactory factory;
    
    /**
     * Message of the last initialization failure. It stays null after a successful parse and when
     * the definition came from the cache.
     */
    private String parseErrorMessage = null;
    
    /**
     * Process-wide cache shared by all adaptors; initDefitions also uses it as the lock that
     * serializes definition loading.
     */
    private final HostDefinitionCacheManager cacheManager = 
        HostDefinitionCacheManager.getSingleInstance();

    static {
        // Runs once when the class loads and changes process-wide defaults: HTTPS handling for
        // commons-httpclient 3 connections, and the default socket factory and hostname verifier
        // of each HttpsURLConnection that does not set its own.
        HttpClient3PluginSSLSocketFactory.registerHttpsProtocol();
        
        HttpsURLConnection.setDefaultSSLSocketFactory(PluginSSLSocketFactory.getDefault());
        HttpsURLConnection.setDefaultHostnameVerifier(new PluginHostnameVerifier());
    }
    
    /**
     * Same as the host-only constructor, but records the URL after the definition is loaded, so it
     * overrides the endpoints listed in the WSDL.
     */
    public Axis2SOAPAdaptor(SOAPHost host, String preferredEndpoingURL) {
        this(host, new AxisServiceClientFactoryImpl());
        this.preferredEndpointURL = preferredEndpoingURL;
    }
    
    /**
     * Uses the built-in factory, which makes a plain ServiceClient for each call.
     */
    public Axis2SOAPAdaptor(SOAPHost host) {
        this(host, new AxisServiceClientFactoryImpl());
    }

    /**
     * Loads the definitions before the DOM factory exists. A WSDL parse failure does not throw
     * here and is kept for validateWSDL, but an empty WSDL throws IllegalArgumentException from
     * initAdaptor.
     */
    public Axis2SOAPAdaptor(SOAPHost host, AxisServiceClientFactory clientFactory) {
        this.host = host;
        this.clientFactory = clientFactory;
        initDefitions();
        
        this.factory = DocumentBuilderFactory.newInstance();
        this.factory.setNamespaceAware(true);
    }
    
    /**
     * Invokes without interceptors.
     */
    public SOAPResponse invoke(String operationName, 
            SOAPRequest soapRequest) throws SOAPException {
        return invoke(operationName, soapRequest, null);
    }
    
    /**
     * operationName must be a key of the operations map, that is, the local part of an operation
     * from the WSDL. The request body and headers are built before any connection is made, so
     * invalid parameters fail early.
     */
    public SOAPResponse invoke(String operationName, 
            SOAPRequest soapRequest, SOAPInterceptor interceptor) throws SOAPException {
        
        // Throws SOAPException before any work is done. service stays null when the WSDL could not
        // be read or turned into an AxisService.
        verifyAxisService();
        verifyClientFactory();
        
        try {
            OMElement request = prepareAxisRequest(soapRequest, operationName);
            List<OMElement> headers = prepareRequestHeader(soapRequest);
            // May be null; setHttpHeaders then sends an empty header list.
            Hashtable<String, String> inputHttpHeaders = soapRequest.getHttpHeaders();
            AxisResponse response = executeAxisCall(headers, request, operationName, interceptor, inputHttpHeaders);
            return getProcessedResponse(response, operationName, interceptor);
        } catch (AxisFault af) {
            handleAxisFault(af, operationName);
        } catch (XMLStreamException ex) {
            handleInvokeException(operationName, ex);
        } catch (SAXException saxEx) {
            handleInvokeException(operationName, saxEx);
        } catch (IOException ex) {
           handleInvokeException(operationName, ex);
        }
        
        // Each handler above always throws, so this line is never reached and only satisfies the
        // compiler. An IllegalArgumentException from encode and other runtime exceptions pass
        // through uncaught.
        return null;
    }
    
    /**
     * Returns a fresh list, so callers can change it without touching the map; its order follows
     * the HashMap and is not defined.
     */
    public List<SOAPOperation> getOperations() {
        return new ArrayList<SOAPOperation>(operations.values());
    }
    
    /**
     * Returns null when no operation has this local name.
     */
    public SOAPOperation getOperation(String operationName) {
        return operations.get(operationName);
    }
    
    /**
     * Throws only when this adaptor parsed the WSDL itself and failed; an adaptor built from a
     * cached definition always passes.
     */
    public void validateWSDL() throws SOAPException {
        if (parseErrorMessage != null) {
            throw new SOAPException("Unable to load content of WSDL and its schemas! Reason: " + parseErrorMessage);
        }
    }

    /**
     * Takes effect on the next call, since applyEndpointOptions reads the field each time; null or
     * empty falls back to the endpoint from the WSDL.
     */
    public void setEndpointURL(String endpointURL) {
        preferredEndpointURL = endpointURL;
    }
    
    /**
     * Once the WSDL endpoint has been chosen, its URL is stored in preferredEndpointURL. Later
     * calls return it at once, and later invocations treat it as an explicit URL.
     */
    @Override
    public String getEndpointURL() throws SOAPException {
        if (StringUtils.isNotEmpty(preferredEndpointURL) ) {
            return preferredEndpointURL;
        }
        
        // The endpoint is chosen lazily; verifyAxisService inside setPreferredEndpoint throws when
        // no service was built.
        if (preferredEndpoint == null) {
            setPreferredEndpoint();
        }
        
        preferredEndpointURL = preferredEndpoint.getEndpointURL();
        
        return preferredEndpointURL;
    }
    
    /**
     * Holds the cache manager's lock for the whole load, so two adaptors never load definitions at
     * the same time. A cached definition with operations is reused; a missing entry, or one with
     * no operations, triggers a fresh parse whose result is cached only on success.
     */
    private void initDefitions() {
        synchronized(cacheManager) {
            HostDefinitionCacheManager.AdaptorDefinition adaptorDefinition = cacheManager.getCachedOperations(host.getId());
            if (adaptorDefinition != null) {
                Map<String, SOAPOperation> cachedOperations = adaptorDefinition.getOperations();
                if (!cachedOperations.isEmpty()) {
                    // Each adaptor works on its own copies of the operations, bound to this host
                    // object, while the AxisService itself is shared.
                    updateOperations(cachedOperations);
                    
                    service = adaptorDefinition.getService();
                    
                    return;
                } 
            }
            
            // The cached entry holds this adaptor's own operations map and service; later adaptors
            // copy its operations through updateOperations.
            if (initAdaptor()) {
                cacheManager.cacheDefinition(host.getId(), 
                        new HostDefinitionCacheManager.AdaptorDefinition(service, operations));
            }
        }
    }

    /**
     * Replaces the map's contents with copies of the given operations, each re-bound to this
     * adaptor's host so that host settings follow this instance and not the one that was cached.
     */
    private void updateOperations(Map<String, SOAPOperation> operations) {
        this.operations.clear();
        
        Iterator<Map.Entry<String, SOAPOperation>> operationsIterator = operations.entrySet().iterator();
        while (operationsIterator.hasNext()) {
            Map.Entry<String, SOAPOperation> opEntry = operationsIterator.next();
            SOAPOperation clonedOperation = opEntry.getValue().getCopy();
            clonedOperation.setHost(host);
            this.operations.put(opEntry.getKey(), clonedOperation);
        }
    }

    /**
     * Reads the WSDL text with imports enabled and builds a client-side AxisService and the
     * operation templates. An empty WSDL throws IllegalArgumentException. WSDL, Axis and template
     * errors are logged with the WSDL text and recorded in parseErrorMessage, and the method then
     * returns false.
     */
    private boolean initAdaptor() {
        boolean isSuccessful = false;
        
        // Trimmed first, so a WSDL made only of whitespace counts as empty.
        String wsdlFileContent = StringUtils.trim(host.getWsdlFileContent());
        String hostId = host.getId();
        
        if (StringUtils.isEmpty(wsdlFileContent)) {
            throw new IllegalArgumentException("WSDL content is not allowed to be empty!");
        }   
        try {
            WSDLFactory wsdlFactory = new SOAPHostWSDLFactory(host);
            WSDLReader wsdlReader = wsdlFactory.newWSDLReader();
            // Lets imported WSDL documents be fetched; relative locations resolve against baseUri.
            wsdlReader.setFeature("javax.wsdl.importDocuments", true);
            String baseUri = null;
            // A local WSDL has no base, so its relative imports have nothing to resolve against; a
            // remote WSDL uses its own directory as the base.
            if (!host.getWsdlLocal()) {
                baseUri = getBaseURI(host.getWsdlUri());
            }
            
            Definition definition = wsdlReader.readWSDL(baseUri, 
                    new InputSource(new StringReader(wsdlFileContent)));
            // This fresh Options object is only used to build the service; calls use the options
            // from getDefaultOptions.
            service =  SOAPHostAxisService.createClientSideAxisService(host, definition, null, null, new Options());

            // Done before the templates are built, since the template walk reads the service's
            // schemas.
            service.populateSchemaMappings();
            
            initTemplateOperations();
            
            isSuccessful = true;
        } catch (AxisFault af) {
            log.error("Exception while creating Axis service for host '" + hostId 
                    + "', WSDL content:\n" + wsdlFileContent, af);
            handleInitException(af);
        } catch (SOAPException ex) {
            log.error("Exception while initializing template operations of host '" + hostId 
                    + "', WSDL content:\n" + wsdlFileContent, ex);
            handleInitException(ex);
        } catch (WSDLException wex) {
            log.error("Unable to load content of the WSDL and its schemas for '" + hostId 
                    +"', WSDL content:\n" 
                    + wsdlFileContent, wex);
            handleInitException(wex);
        }  
        
        return isSuccessful;
    }
    
    /**
     * Falls back to toString when an exception carries no message, so validateWSDL always has text
     * to report.
     */
    private void handleInitException(Exception ex) {
        String message = ex.getMessage();
        
        if (message == null) {
            message = ex.toString();
        }

        parseErrorMessage = message;
    }
    
    private String getBaseURI(String currentURI) {
        if (StringUtils.isEmpty(currentURI)) {
            return currentURI;
        }
        
        int index = currentURI.lastIndexOf('/');
        if (index <= 0) {
            return currentURI;
        }
        
        String uriFragment = currentURI.substring(0, currentURI.lastIndexOf('/'));
        
        return uriFragment + (uriFragment.endsWith("/") ? "" : "/");
    }

    /**
     * Logs the raw reply at debug level, lets interceptors rewrite the header and body text, then
     * maps each against the operation's output templates. A part that is null stays null in the
     * SOAPResponse.
     */
    private SOAPResponse getProcessedResponse(AxisResponse axisResponse, String operationName, SOAPInterceptor interceptor) throws XMLStreamException,
            IOException, SAXException, SOAPException {
        SOAPParameter headerParameters = null;
        OMElement responseHeader = axisResponse.getResponseHeader();
        OMElement responseBody = axisResponse.getResponseBody();

        if (log.isDebugEnabled()) {
            StringBuffer responseBuffer = new StringBuffer();
            responseBuffer.append("[web method] Response received from operation: '").append(operationName).append("'\n");
            responseBuffer.append(" *** RAW SOAP RESPONSE ***\n");
            responseBuffer.append("  -- SOAP HEADER --\n").append(formatOMElement(responseHeader)).append("  -- END OF HEADER --\n");
            responseBuffer.append("  -- SOAP BODY --\n").append(formatOMElement(responseBody)).append("  -- END OF BODY --\n");
            responseBuffer.append(" *** END OF SOAP RESPONSE ***");
            log.debug(responseBuffer.toString());
        }

        SOAPParameter responseParameters = null;

        if (interceptor != null) {
            InterceptorHandler responseHeaderHandler = interceptor.getResponseHeaderInterceptor();
            if (responseHeaderHandler != null) {
                // A missing header reaches the handler as an empty string, and an empty string
                // back means no header. Anything else the handler returns is reparsed and must be
                // a single well-formed element.
                String rawHeader = responseHeader != null ? responseHeader.toString() : "";
                rawHeader = getJSFunctionResponse(rawHeader, responseHeaderHandler);
                responseHeader = StringUtils.isEmpty(rawHeader) ? null : parseToElement(rawHeader);
            }
            
            InterceptorHandler responseBodyHandler = interceptor.getResponseBodyInterceptor();
            // The body handler's result is reparsed and must be a single well-formed element;
            // returning "undefined" keeps the original body.
            if (responseBodyHandler != null) {
                String rawBody = getJSFunctionResponse(responseBody.toString(), responseBodyHandler);
                responseBody = parseToElement(rawBody);
            }
        }

        // Decoding runs only after both interceptors, so template matching sees the rewritten XML.
        if (responseHeader != null) {
            headerParameters = processAxisHeader(responseHeader, operationName);
        }

        if (responseBody != null) {
            responseParameters = processAxisResponse(responseBody, operationName);
        }
        
        return new SOAPResponse(headerParameters, responseParameters);
    }
    
    /**
     * Header elements come from two sources, in this order: the raw header string, parsed as one
     * XML element, then each structured header parameter of the request.
     */
    private List<OMElement> prepareRequestHeader(SOAPRequest soapRequest) throws SOAPException {
        OMFactory fac = OMAbstractFactory.getOMFactory();
        List<OMElement> headerElements = new ArrayList<OMElement>();
        String rawHeader = soapRequest.getRawHeader();
        
        // A blank raw header adds nothing; anything else must be one well-formed element, or the
        // call fails before sending.
        if (StringUtils.isNotBlank(rawHeader)) {
            try {
                InputStream inputStream = getXMLStream(rawHeader);
                headerElements.add(new StAXOMBuilder(inputStream).getDocumentElement());
            } catch (XMLStreamException xe) {
                throw new SOAPException("Invalid XML header provided: ", xe);
            }
        }
        
        List<SOAPParameter> headerList = soapRequest.getRequestInHeader().getParameters();
        
        if (headerList != null) {
            for (SOAPParameter header : headerList) {
                Namespace namespace = header.getNamespace();
                OMNamespace targetNamespace = null;
                
                // Without a namespace the header element is created unqualified.
                if (namespace != null) {
                    targetNamespace = fac.createOMNamespace(namespace.getNamespaceURI(), namespace.getPrefix());
                }

                OMElement request = fac.createOMElement(header.getName(), targetNamespace);
                
                applyAttributes(request, header.getAttributes());
                
                List<SOAPParameter> childList = header.getParameters();
                
                // A header with no children is a leaf whose value is encoded by its type into
                // text; otherwise the value is ignored and the children are written recursively.
                if (childList.isEmpty()) {
                    request.addChild(fac.createOMText(request, encode(header.getValue(), header.getType())));
                } else {
                    for (SOAPParameter child : childList) {
                        processParams(fac, request, child);
                    }
                }
                
                headerElements.add(request);
            }   
        }
        
        return headerElements;
    }

    /**
     * Serializes the Axiom header to UTF-8 bytes and reparses them as a DOM, so processResponse
     * can walk it against the output header template.
     */
    private SOAPParameter processAxisHeader(OMElement responseHeader, String operationName) throws XMLStreamException,
            IOException, SAXException, SOAPException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        responseHeader.serialize(XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, DEFAULT_CHARSET_ENCODING));
        outputStream.flush();
        // prepareAxisRequest has already looked the operation up, so this entry exists here.
        SOAPParameterTemplate outHeaderTemplate = operations.get(operationName).getOutHeaderTemplate();
        return processResponse(outputStream, outHeaderTemplate);
    }
    
    /**
     * Same round trip as processAxisHeader, but against the output body template; the body's root
     * element names the returned parameter.
     */
    private SOAPParameter processAxisResponse(OMElement responseBody, String operationName) throws XMLStreamException,
            IOException, SAXException, SOAPException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        responseBody.serialize(XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, DEFAULT_CHARSET_ENCODING));
        outputStream.flush();
        SOAPParameterTemplate outParameterTemplate = operations.get(operationName).getOutParamTemplate();
        return processResponse(outputStream, outParameterTemplate);
    }

    /**
     * Each call gets a new ServiceClient on the shared Options. The finally block releases the
     * transport and cleans the client up whether the call succeeds or throws; cleanup failures are
     * logged, not raised.
     */
    private AxisResponse executeAxisCall(List<OMElement> headers, OMElement request, String operationName, SOAPInterceptor interceptor, 
            Hashtable<String, String> inputHttpHeaders) throws AxisFault,
            SOAPException {
        ServiceClient client = null;
        
        try {
            client = clientFactory.createServiceClient(createInvocationOptions(operationName));
            
            setHttpHeaders(client, inputHttpHeaders);
            
            // Collects the raw request for logging; processHeader and processBody append to it
            // only at debug level.
            StringBuffer logRequestBuffer = new StringBuffer();
            
            if (log.isDebugEnabled()) {
                logRequestBuffer.append("[web method] Calling SOAP operation: '").append(operationName).append("' \n");
                logRequestBuffer.append(" *** RAW SOAP REQUEST ***\n");
            }
            
            // May replace the list in place with interceptor output, so the headers are added to
            // the client only afterwards.
            processHeader(headers, interceptor, logRequestBuffer);
            
            for (OMElement omHeader : headers) {
                client.addHeader(omHeader);
            }

            // The body is rendered to a string so the interceptor can rewrite it, then parsed back
            // into an element.
            OMElement body = processBody(request.toString(), interceptor, logRequestBuffer);

            log.info(logRequestBuffer.toString());

            // Sends the body and blocks until the reply arrives; SOAP faults surface as AxisFault.
            OMElement response = client.sendReceive(body);

            // Reads the whole reply into memory now, because the deferred parser reads from the
            // transport stream that the finally block releases.
            response.build();

            SOAPHeader soapHeader = null;
            // The SOAP header is not part of the returned body element, so it is taken from the
            // envelope of the incoming message context; it stays null when no context is
            // available.
            OperationContext context = client.getLastOperationContext();
            if (context != null) {
                soapHeader = context.getMessageContext("In").getEnvelope().getHeader();
            }

            return new AxisResponse(soapHeader, response);
        } finally {
            if (client != null) {
                try {
                    client.cleanupTransport();
                    client.cleanup();
                    client = null;
                } catch (AxisFault af) {
                    log.warn("Exception while cleaning up Axis Service Client: ", af);
                }
            }
        }
    }
    
    private void setHttpHeaders(ServiceClient client, Hashtable<String, String> inputHttpHeaders) {
        // The options are reused by every call, so the property is replaced with this request's
        // headers alone, an empty list when it has none. The order passes through a HashSet.
        if ((client != null) && (client.getOptions() != null)) {
            HashSet<Header> headers = new HashSet<Header>();
            
            for (Map.Entry<String, String> entry : (inputHttpHeaders != null ? inputHttpHeaders
                    : new Hashtable<String, String>()).entrySet()) {
                Header header = new Header(entry.getKey(), entry.getValue());
                headers.add(header);
            }
            
            List<Header> headersToAdd = new ArrayList<Header>(headers);
            
            client.getOptions().setProperty(HTTPConstants.HTTP_HEADERS, headersToAdd);
        }
    }

    /**
     * Joins all header elements into one string for the interceptor. A non-empty result replaces
     * the list, and each child of the parsed text becomes one header. An empty result keeps the
     * original headers, unlike the response side, where empty means no header.
     */
    private void processHeader(List<OMElement> headers, SOAPInterceptor interceptor, StringBuffer logBuffer) 
            throws SOAPException {
        StringBuffer headersBuffer = new StringBuffer();
        for (OMElement omHeader : headers) {
            headersBuffer.append(omHeader.toString());
        }

        String rawHeader = headersBuffer.toString();
        String loggedHeader = rawHeader;
        
        if (interceptor != null) {
            InterceptorHandler reqHeaderHandler = interceptor.getRequestHeaderInterceptor();
             // With an interceptor but no header handler, the original headers still go through
             // the reparse below and come back as the same elements in text form.
             if (reqHeaderHandler != null) {
                 rawHeader = getJSFunctionResponse(rawHeader, reqHeaderHandler);
             }
             
             loggedHeader = rawHeader;
             
             if (!StringUtils.isEmpty(rawHeader)) {
                 headers.clear();
                 
                 // Several top-level elements do not form a well-formed document by themselves;
                 // only the wrapper's children go on the wire, never the wrapper.
                 rawHeader = "<fakedWrapperElement>" + rawHeader + "</fakedWrapperElement>";
                 
                 try {
                     InputStream inputStream = getXMLStream(rawHeader);
                     OMElement headersEl = new StAXOMBuilder(inputStream).getDocumentElement();
                     Iterator iterator = headersEl.getChildElements();
                     
                     while (iterator.hasNext()) {
                         OMElement omElement = (OMElement) iterator.next();
                         headers.add(omElement);
                     }
                 } catch (Exception xe) {
                     throw new SOAPException("Invalid XML request header: " 
                             + xe.getMessage(), xe);
                 }
             }
        }
        
        // The log shows the header after the interceptor has run, as it will be sent.
        if (log.isDebugEnabled()) {
            logBuffer.append("  -- SOAP HEADER --\n").append(formatXml(loggedHeader)).append("  -- END OF HEADER --\n");
        }
    }
    
    /**
     * The interceptor sees the body as a string; its result must parse as one element, or a
     * SOAPException is thrown.
     */
    private OMElement processBody(String rawBody, SOAPInterceptor interceptor, StringBuffer logBuffer) throws SOAPException {
        String xmlBody = rawBody;

        if (interceptor != null) {
            InterceptorHandler reqBodyHandler = interceptor.getRequestBodyInterceptor();
            if (reqBodyHandler != null) {
                xmlBody = getJSFunctionResponse(rawBody, reqBodyHandler);
            }
        }

        if (log.isDebugEnabled()) {
            logBuffer.append("  -- SOAP BODY --\n").append(formatXml(xmlBody)).append("  -- END OF BODY --\n");
            logBuffer.append(" *** END OF SOAP REQUEST ***");
        }

        return parseToElement(xmlBody);
    }

    /**
     * A handler that returns "undefined", in any letter case, means no change, so the original XML
     * is used.
     */
    private String getJSFunctionResponse(String rawXML, InterceptorHandler handler) {
        String jsFunctionResponse = handler.handle(rawXML);

        if (UNDEFINED_JS_RESPONSE.equalsIgnoreCase(jsFunctionResponse)) {
            return rawXML;
        }

        return jsFunctionResponse;
    }

    /**
     * Parses a string into one Axiom element; any parser failure is wrapped in a SOAPException
     * carrying the parser's message.
     */
    private OMElement parseToElement(String xml) throws SOAPException {
        InputStream inputStream = getXMLStream(xml);
        OMElement result = null;
        
        try {
            result = new StAXOMBuilder(inputStream).getDocumentElement();
        } catch (Exception xe) {
            throw new SOAPException("Invalid XML request body: " 
                    + xe.getMessage(), xe);
        } 
        
        return result;
    }
    
    /**
     * The encoding exception cannot occur with UTF-8, which every JVM must support; it is still
     * turned into a SOAPException.
     */
    private InputStream getXMLStream(String xml) throws SOAPException {
        try {
            return new ByteArrayInputStream(xml.getBytes(DEFAULT_CHARSET_ENCODING));
        } catch (UnsupportedEncodingException ex) {
            String errorMessage = "Unsupported encoding: " + DEFAULT_CHARSET_ENCODING;
            log.error(errorMessage, ex);
            throw new SOAPException(errorMessage, ex);
        }
    }
    
    /**
     * The outer element is the input message's root element when the WSDL names one; otherwise it
     * is an element named after the operation in the operation's namespace. The request
     * parameter's attributes go on that element, and each child parameter is appended in list
     * order.
     */
    private OMElement prepareAxisRequest(SOAPRequest soapRequest, String operationName) throws SOAPException {
        OMFactory fac = OMAbstractFactory.getOMFactory();
        SOAPOperation operation = operations.get(operationName);
        
        QName operatioQName = operation.getQualifiedName();
        String targetNamespaceURI = operatioQName.getNamespaceURI();
        String targetNamespacePrefix = operatioQName.getPrefix();
        OMNamespace targetNamespace = fac.createOMNamespace(targetNamespaceURI, targetNamespacePrefix);
        
        OMElement request = null;
        
        // Set by processOperation from the schema element of the request message.
        QName rootElement = operation.getInRootElement();
        
        if (rootElement != null) {
            request = fac.createOMElement(rootElement);
        } else {
            request = fac.createOMElement(operationName, targetNamespace);
        }
        
        List<SOAPParameter> paramList = soapRequest.getRequestParameter().getParameters();
        
        applyAttributes(request, soapRequest.getRequestParameter().getAttributes());
        if (paramList != null) {
            for (SOAPParameter parameter : paramList) {
                processParams(fac, request, parameter);
            }
        }
        
        return request; 
    }
    
    /**
     * Every step writes to the shared Options: endpoint, proxy and action are set again on each
     * call, so the values left there are those of the last call.
     */
    private Options createInvocationOptions(String operationName) throws SOAPException {
        Options invokeOptions = getDefaultOptions();
        applyEndpointOptions(invokeOptions);
        applyProxySettings(invokeOptions);
        SOAPOperation soapOperation = operations.get(operationName);
        String actionOption = soapOperation.getSoapAction();
        // A missing action is sent as an empty string, not null.
        if (StringUtils.isEmpty(actionOption)) {
            actionOption = "";
        }
        log.debug("[web method] Action option: {}", actionOption);
        invokeOptions.setAction(actionOption);
        return invokeOptions;
    }
    
    /**
     * Writes to the options field, which is the same object as invokeOptions once
     * getDefaultOptions has run. Nothing is set when the proxy host is blank.
     */
    private void applyProxySettings(Options invokeOptions) {
        if (StringUtils.isNotBlank(host.getProxyHost())) {
            HttpTransportProperties.ProxyProperties pp = new HttpTransportProperties.ProxyProperties();
            pp.setProxyName(host.getProxyHost());
            pp.setProxyPort(host.getProxyPort());
            options.setProperty(HTTPConstants.PROXY, pp);
        }
    }

    /**
     * Built once per adaptor on first use, so later changes to the host's timeouts or credentials
     * do not reach this adaptor. Authentication is set only when it is not NoneAuthentication, and
     * one multithreaded HttpClient with a custom HTTP sender serves all calls.
     */
    private Options getDefaultOptions() {
        if (options == null) {
            options = new Options();

            options.setTransportInProtocol("http");
            options.setProperty(HTTPConstants.CHAR_SET_ENCODING, DEFAULT_CHARSET_ENCODING);
            options.setProperty(HTTPConstants.CHUNKED, Boolean.FALSE);
            options.setProperty(HTTPConstants.SO_TIMEOUT, host.getRequestTimeout() * MS_IN_SECOND);
            options.setProperty(HTTPConstants.CONNECTION_TIMEOUT, host.getConnectionTimeout() * MS_IN_SECOND);

            Authentication hostAuth = host.getAuthentication();
            log.debug("SOAP Authentication -> {}", hostAuth);

            if (!(hostAuth instanceof NoneAuthentication)) {
                options.setProperty(HTTPConstants.AUTHENTICATE, createAxisAuth(hostAuth));
            }

            // Session management together with the compatibility cookie policy keeps cookies
            // between calls that share these options.
            options.setManageSession(true);
            options.setProperty(HTTPConstants.COOKIE_POLICY, "compatibility");

            // Tells Axis2 to reuse the cached client instead of creating one for each call, so its
            // connection manager pools connections across calls.
            options.setProperty("REUSE_HTTP_CLIENT", Boolean.TRUE);

            HttpClient client = HttpClientHelper.createMultiThreadedHttpClient(host);
            options.setProperty("CACHED_HTTP_CLIENT", client);
            options.setProperty(CONN_MANAGER_KEY, client.getHttpConnectionManager());

            TransportOutDescription transportOut = new TransportOutDescription("http");
            transportOut.setSender(new CustomCommonHTTPTransportSender());
            options.setTransportOut(transportOut);
        }

        return options;
    }

    /**
     * Maps the host's authentication to an Axis2 authenticator. Basic credentials are sent
     * preemptively, digest and NTLM wait for the server's challenge, and NTLM also carries domain
     * and workstation. Any other type yields an authenticator without credentials.
     */
    private HttpTransportProperties.Authenticator createAxisAuth(Authentication hostAuth) {
        HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
        
        if (hostAuth instanceof HTTPDigestAuthentication) {
            auth.setAuthSchemes(Arrays.asList("Digest"));
            HTTPDigestAuthentication digest = (HTTPDigestAuthentication) hostAuth;
            auth.setUsername(digest.getUsername());
            auth.setPassword(digest.getPassword());
        } else if (hostAuth instanceof HTTPBasicAuthentication) {
            auth.setAuthSchemes(Arrays.asList("Basic"));
            auth.setPreemptiveAuthentication(true);
            HTTPBasicAuthentication basic = (HTTPBasicAuthentication) hostAuth;
            auth.setUsername(basic.getUsername());
            auth.setPassword(basic.getPassword());
        } else if (hostAuth instanceof NTLMAuthentication) {
            auth.setAuthSchemes(Arrays.asList("NTLM"));
            NTLMAuthentication ntlm = (NTLMAuthentication) hostAuth;
            auth.setUsername(ntlm.getUsername());
            auth.setPassword(ntlm.getPassword());
            auth.setDomain(ntlm.getDomain());
            auth.setHost(ntlm.getWorkstation());
        } else if (hostAuth instanceof KerberosAuthentication) {
            // No scheme is named: Axis2 knows no "Negotiate" and would replace the client's
            // priority, which lists Negotiate alone, by its default order, NTLM first.
            KerberosAuthentication krb = (KerberosAuthentication) hostAuth;
            auth.setUsername(krb.getUsername());
            auth.setPassword(krb.getPassword());
        }

        return auth;
    }

    /**
     * Builds one SOAPOperation per Axis operation, keyed by the local part of its QName; of two
     * operations with the same local name in different namespaces, only the later one stays. The
     * lookup caches are cleared afterwards because they serve only this walk.
     */
    private void initTemplateOperations() throws SOAPException {
        Iterator<AxisOperation> axisOperations = service.getOperations();
        
        while (axisOperations.hasNext()) {
            AxisOperation axisOperation = axisOperations.next();
            QName qName = axisOperation.getName();
            SOAPOperation templateOperation = new SOAPOperation(qName, host);
            templateOperation.setSoapAction(axisOperation.getSoapAction());
            
            log.trace("\nProcessing web operation [{}]", qName.toString());
            
            processOperation(axisOperation, templateOperation);
            
            operations.put(qName.getLocalPart(), templateOperation);
        }
        
        clearCaches();
    }
    
    private void clearCaches() {
        this.namespacesCache.clear();
        this.schemaTypesCache.clear();
        this.attributeTypesCache.clear();
        this.recursiveTypeDefinitionsCache.clear();
    }

    /**
     * Always throws; the message names the operation and includes the cause's message.
     */
    private void handleInvokeException(String operation, Exception ex) throws SOAPException {
        String errorMessage = "Exception while calling operation [" + operation 
            + "]: " + ex.getMessage();
        log.error(errorMessage, ex);
        throw new SOAPException(errorMessage, ex);
    }

    private void verifyAxisService() throws SOAPException {
        if (service == null) {
            throw new SOAPException("Axis service is NOT available!");
        }
    }
    
    private void verifyClientFactory() throws SOAPException {
        if (clientFactory == null) {
            throw new SOAPException("ClientFactory is not valid!");
        }
    }

    /**
     * Parses the serialized reply with a new DocumentBuilder and builds a parameter named after
     * the root element but typed by the template. The root's attributes become attributes of that
     * parameter.
     */
    private SOAPParameter processResponse(ByteArrayOutputStream response, SOAPParameterTemplate outParameter) 
            throws SAXException, IOException, SOAPException {
        Document document = newBuilder()
                .parse(new ByteArrayInputStream(response.toByteArray()));

        Element rootElement = document.getDocumentElement();
        
        if (log.isTraceEnabled()) {
            log.trace("Root element of response: localName: {}, tagName: {}, nodeValue: {}, textContent: {}", 
                    new Object[] {rootElement.getLocalName(), rootElement.getTagName(), 
                    rootElement.getNodeValue(), rootElement.getTextContent()});
        }
       
        String rootName = rootElement.getLocalName();

        SOAPParameter rootObj = new SOAPParameter(rootName, outParameter.getType(), outParameter.isArrayType());
        
        NamedNodeMap attributes = rootElement.getAttributes();
        int attributesSize = attributes.getLength();
        
        for (int i = 0; i < attributesSize; i++) {
            Node attribute = attributes.item(i);
            processResponseNodes(attribute, rootObj, outParameter);
        }
        
        NodeList childrenNodes = rootElement.getChildNodes();
        int childrenSize = childrenNodes.getLength();

        for (int i = 0; i < childrenSize; i++) {
            Node childNode = childrenNodes.item(i);
            String localName = childNode.getLocalName();
            // Each child is matched to a child template by its local name. An element with no
            // template becomes an any parameter holding its XML, as it does further down.
            SOAPParameterTemplate paramTemplate = outParameter.getChildTemplate(localName);
            if ((childNode instanceof Element) && (paramTemplate == null)) {
                rootObj.addParameter(createAnyTypeParam((Element) childNode, null));
            } else {
                // Children that are not elements, such as whitespace text, reach
                // processResponseNodes, which ignores text nodes at this level.
                processResponseNodes(childNode, rootObj, paramTemplate);
            }
        }

        return rootObj;
    }

    /**
     * Creates a builder from the shared namespace-aware factory for each response.
     */
    private DocumentBuilder newBuilder() throws SOAPException {
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SOAPException("Unable to create instance of DocumentBuilder: ", e);
        }
    }

    /**
     * Adds one node to rootObj by kind: text is ignored, an element becomes a child parameter
     * built recursively, an attribute is stored on rootObj, and any other node becomes a leaf
     * parameter with its decoded value. paramTemplate must not be null for elements and for other
     * nodes.
     */
    private void processResponseNodes(Node node, SOAPParameter rootObj, SOAPParameterTemplate paramTemplate) throws SOAPException {
        if (node.getNodeType() == Node.TEXT_NODE) {
            return;
        }
        
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            Element element =  (Element) node;
            
            if (log.isTraceEnabled()) {
                log.trace("Element node: localName: {}, nodeName: {}, tagName: {}, nodeValue: {}, textContent: {}", 
                        new Object[] {element.getLocalName(), element.getNodeName(), 
                        element.getTagName(), element.getNodeValue(), element.getTextContent()});
            }
            
            SOAPParameter param = new SOAPParameter(element.getLocalName(), paramTemplate.getType(), paramTemplate.isArrayType());
            rootObj.addParameter(param);
            
            // A wildcard element keeps its whole XML as the value instead of being walked.
            if (param.getType().equals(ANY_ELEMENT)) {
                String serializedValue = serializeElement(element);
                param.setValue(serializedValue);
            } else {
                NodeList children = element.getChildNodes();
                int childrenSize = children.getLength();
                
                for (int i = 0; i < childrenSize; i++) {
                    Node child = children.item(i);
                    String localName = child.getLocalName();
                    SOAPParameterTemplate nodeTemplate = paramTemplate.getChildTemplate(localName);

                    // An element child becomes an any parameter holding its serialized XML when
                    // the parent is of the any type or when no template matches the child.
                    if ((child instanceof Element) && ((ANY_PARAMATER_TYPE.equals(param.getType())) || (nodeTemplate == null))) {
                        SOAPParameter childParam = createAnyTypeParam((Element) child, nodeTemplate);
                        param.addParameter(childParam);
                    } else if (nodeTemplate == null) {
                        param.setValue(decode(child.getNodeValue(), paramTemplate.getType()));
                    } else {
                        processResponseNodes(child, param, nodeTemplate);
                    }
                }
            }
            
            // Attributes are added after the children, onto the new parameter rather than onto
            // rootObj.
            NamedNodeMap attributes = element.getAttributes();
            int attributesSize = attributes.getLength();
            
            for (int i = 0; i < attributesSize; i++) {
                Node attribute = attributes.item(i);
                processResponseNodes(attribute, param, paramTemplate);
            }
        } else if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            // The attribute's full name, prefix included, is the key, and its value stays a
            // string.
            Attr attribute = (Attr) node;
            
            if (log.isTraceEnabled()) {
                log.trace("Attribute node: name: {}, value: {}, localName: {}, nodeName: {}, nodeValue: {}, textContent: {}", 
                        new Object[] {attribute.getName(), attribute.getValue(), attribute.getLocalName(), 
                        attribute.getNodeName(), attribute.getNodeValue(), attribute.getTextContent()});
            }
            
            rootObj.addAttribute(attribute.getName(), attribute.getValue());
        } else  {
            if (log.isTraceEnabled()) {
                log.trace("Element node: localName: {}, nodeName: {}, nodeValue: {}, textContent: {}", 
                        new Object[] {node.getLocalName(), node.getNodeName(), node.getNodeValue(), 
                        node.getTextContent()});
            }
            
            // Reached for nodes such as CDATA sections, whose local name is null.
            String paramType = paramTemplate.getType();
            
            SOAPParameter param = new SOAPParameter(node.getLocalName(), paramType, paramTemplate.isArrayType());
            param.setValue(decode(node.getNodeValue(), paramType));
            
            rootObj.addParameter(param);
        }
    }

    /**
     * Writes the element without an XML declaration or indentation; the bytes are turned back into
     * a String with the platform's default charset.
     */
    private String serializeElement(Element element) throws SOAPException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        OutputFormat format = new OutputFormat("xml", null, false);
        format.setOmitXMLDeclaration(true);
        XMLSerializer serializer = new XMLSerializer(byteStream, format);
        
        try {
            serializer.serialize(element);
        } catch (IOException ex) {
            String erroMsg = "Unable to serialize response child element: " 
                    + element.getLocalName();
            log.error(erroMsg);
            throw new SOAPException(erroMsg, ex);
        }
        
        return new String(byteStream.toByteArray());
    }

    /**
     * With a template, the parameter takes the element's name and the template's type; without
     * one, both name and type are "any". The value is the element's XML either way.
     */
    private SOAPParameter createAnyTypeParam(Element element, SOAPParameterTemplate nodeTemplate) throws SOAPException {
        String serializedValue = serializeElement(element);

        SOAPParameter childParam = null;
        
        if (nodeTemplate == null) {
            childParam = new SOAPParameter(ANY_PARAMATER_TYPE, ANY_PARAMATER_TYPE, false);
        } else {
            childParam = new SOAPParameter(element.getLocalName(), nodeTemplate.getType(), nodeTemplate.isArrayType());
        }
        
        childParam.setValue(serializedValue);

        return childParam;
    }

    /**
     * Fills the operation's input and output templates from its messages, each of which points at
     * a schema element. The request message also fixes the request's root element and the input
     * headers, and the response message the output headers. A message with any other direction
     * aborts the parse.
     */
    private void processOperation(AxisOperation axisOperation, SOAPOperation soapOperation) 
            throws SOAPException {
        XmlSchemaElement element;
        Iterator<AxisMessage> params = axisOperation.getMessages();
        
        while (params.hasNext()) {
            AxisMessage message = params.next();
            
            if (log.isTraceEnabled()) {
                log.trace(" --- Message details --- \n name: {}, local part: {}, " 
                        + "direction: {}, QName: {}, PartName: {}, MessagePartName: {}\n --- END --- ",
                        new Object[] {message.getName(), 
                        message.getElementQName().getLocalPart(), 
                        message.getDirection(), message.getElementQName(), 
                        message.getPartName(), message.getMessagePartName()});
            }
            
            String hostId = host.getId();
            String operationName = soapOperation.getName();
            
            String direction = message.getDirection();
            element = service.getSchemaElement(message.getElementQName());
            
            if (direction.equalsIgnoreCase(IN_PARAMETER_TYPE)) {
                QName qName = element.getQName();
                soapOperation.setInRootElement(qName);
                // The root template's namespace comes from the element's QName, treated as
                // qualified, and its template id and expansion path start at the operation name.
                SOAPParameterTemplate inParamTemplate = 
                    new SOAPParameterTemplate(IN_PARAMETER_LABEL, IN_PARAMETER_LABEL, 
                            getElementNamespace(element.getQName(), 
                                    new XmlSchemaForm(XmlSchemaForm.QUALIFIED)), 0);
                inParamTemplate.setTemplateId(hostId, operationName, operationName);
                processParameters(element, inParamTemplate, operationName, operationName);
                soapOperation.setInParamTemplate(inParamTemplate);
             
                processInputHeaders(soapOperation, message, hostId, operationName);
            } else if (direction.equalsIgnoreCase(OUT_PARAMETER_TYPE)) {
                SOAPParameterTemplate outParameters = 
                    new SOAPParameterTemplate(OUT_PARAMETER_LABEL, OUT_PARAMETER_LABEL, 
                            getElementNamespace(element.getQName(), 
                                    new XmlSchemaForm(XmlSchemaForm.QUALIFIED)), 0);
                outParameters.setTemplateId(hostId, operationName, operationName);
                processParameters(element, outParameters, operationName, operationName);
                soapOperation.setOutParamTemplate(outParameters);
                
                processOutputHeaders(soapOperation, message, hostId, operationName);
            } else {
                throw new SOAPException("NOT expected message direction found: " + direction);
            }
        }
    }
    
    /**
     * Collects the response's SOAP headers under an unqualified "Output" root, one child template
     * per header element.
     */
    private void processOutputHeaders(SOAPOperation soapOperation, AxisMessage message, String hostId, 
            String operationName) throws SOAPException  {
        SOAPParameterTemplate rootHeaderTemplate =  
            new SOAPParameterTemplate(OUT_PARAMETER_LABEL, OUT_PARAMETER_LABEL, null, 0);
        rootHeaderTemplate.setTemplateId(hostId, operationName, operationName);
        processHeaders(
                message, rootHeaderTemplate, hostId, operationName);
        soapOperation.setOutHeaderTemplate(rootHeaderTemplate);
    }
    
    /**
     * Same as processOutputHeaders, but for the request's headers; processHeaders sets the root's
     * template id.
     */
    private void processInputHeaders(SOAPOperation soapOperation, AxisMessage message, String hostId, 
            String operationName) throws SOAPException {
        SOAPParameterTemplate rootHeaderTemplate = new SOAPParameterTemplate(IN_PARAMETER_LABEL,
                IN_PARAMETER_LABEL, null, 0);
        processHeaders(message, rootHeaderTemplate, hostId, operationName);
        soapOperation.setInHeaderTemplate(rootHeaderTemplate);
    }

    /**
     * Each header element is resolved through the service schema and expanded under its own child
     * template. That template's id uses the root's id as parent path, and its expansion path
     * starts at the root's name.
     */
    private void processHeaders(AxisMessage message, SOAPParameterTemplate rootHeaderTemplate, String hostId, 
            String operationName) throws SOAPException {
        XmlSchemaElement headerEl;
        rootHeaderTemplate.setTemplateId(hostId, operationName, operationName);
        
        List<SOAPHeaderMessage> headers = message.getSoapHeaders();
        
        for (SOAPHeaderMessage headerMessage : headers) {
            if (log.isTraceEnabled()) {
                log.trace("SOAP header details -> namespaceURI: {}, element: {}, message: {}", 
                        new Object[] {headerMessage.getNamespaceURI(), 
                        headerMessage.getElement(), headerMessage.getMessage()});
            }
            
            QName element = headerMessage.getElement();
            String localName = element.getLocalPart();
            headerEl = service.getSchemaElement(element);
            // Each binding of the service lists the header again.
            if (rootHeaderTemplate.getChildTemplate(localName) != null) {
                continue;
            }
            SOAPParameterTemplate headerTemplate = new SOAPParameterTemplate(localName, localName,
                    getElementNamespace(element, new XmlSchemaForm(XmlSchemaForm.QUALIFIED)), 0);
            headerTemplate.setTemplateId(hostId, operationName, rootHeaderTemplate.getTemplateId());
            processParameters(headerEl, headerTemplate, operationName, rootHeaderTemplate.getName());
            rootHeaderTemplate.addChildTemplate(headerTemplate);
        }
    }
    
    /**
     * Writes one request parameter under method. A complex parameter becomes an element with
     * attributes and recursively written children. An "any element" parameter is parsed from its
     * value as XML and appended as it is, so the parameter's own name and namespace are not used.
     * Anything else becomes an element whose text is the encoded value.
     */
    private void processParams(OMFactory fac, OMElement method, SOAPParameter param) throws SOAPException {
        OMNamespace omNamespace = null;

        Namespace namespace = param.getNamespace();

        if (namespace != null) {
            omNamespace = fac.createOMNamespace(namespace.getNamespaceURI(), namespace.getPrefix());
        }

        if (param.isComplex()) {
            OMElement element = fac.createOMElement(param.getName(), omNamespace);
            applyAttributes(element, param.getAttributes());
            method.addChild(element);

            List<SOAPParameter> children = param.getParameters();

            for (SOAPParameter child : children) {
                processParams(fac, element, child);
            }
        } else if (param.getType().equals(ANY_ELEMENT)) {
            String xmlPayLoad = encode(param.getValue(), param.getType());
            InputStream inputStream = getXMLStream(xmlPayLoad);

            try {
                OMElement omElement = new StAXOMBuilder(inputStream).getDocumentElement();
                method.addChild(omElement);
            } catch (Exception ex) {
                String warnMessage = "Invalid XML element: " + xmlPayLoad;
                log.warn(warnMessage, ex);
                throw new SOAPException(warnMessage, ex);
            }
        } else {
            OMElement element = fac.createOMElement(param.getName(), omNamespace);
            applyAttributes(element, param.getAttributes());
            element.addChild(fac.createOMText(element, encode(param.getValue(), param.getType())));
            method.addChild(element);
        }
    }

    /**
     * Adds each entry as an unqualified attribute whose value is the entry's toString; a null map
     * adds nothing, and the order follows the map.
     */
    private void applyAttributes(OMElement element, Map<String, Object> attributes) {
        if (attributes == null) {
            return;
        }

        Iterator<Map.Entry<String, Object>> attributesIterator = attributes.entrySet().iterator();

        while (attributesIterator.hasNext()) {
            Map.Entry<String, Object> attribute = attributesIterator.next();
            element.addAttribute(attribute.getKey(), attribute.getValue().toString(), null);
        }
    }

    /**
     * Walks a sequence, all or choice group and adds one child template for each element or
     * wildcard. Numbering starts at the current number of child templates, so content already
     * added by a base type keeps its places: a base type with two elements makes the extension's
     * first element number 2.
     */
    private void processParticle(XmlSchemaGroupBase schemaGroup, SOAPParameterTemplate templateParameter, 
            String operationName, String parentPath) 
        throws SOAPException {
        XmlSchemaObjectCollection collection = schemaGroup.getItems();
        
        if (collection != null) {
            int orderingIndex = templateParameter.getChildrenTemplatesSize();

            Iterator<XmlSchemaObject> iter = collection.getIterator();
            
            while (iter.hasNext()) {
                XmlSchemaObject schemaObj = iter.next();
                
                if (schemaObj instanceof XmlSchemaChoice) {
                    XmlSchemaObjectCollection choiceCollection = ((XmlSchemaChoice) schemaObj).getItems();
                    // Alternatives of a choice continue the numbering of the elements before
                    // them, and elements after the choice continue from where it stopped.
                    
                    Iterator<XmlSchemaParticle> choiceIterator = choiceCollection.getIterator();
                    
                    while (choiceIterator.hasNext()) {
                        XmlSchemaParticle el = choiceIterator.next();
                        
                        if (el instanceof XmlSchemaElement) {
                            processSchemaElement((XmlSchemaElement) el, operationName, parentPath, 
                                    orderingIndex++, templateParameter);
                        } else {
                            processParticle((XmlSchemaGroupBase) el, 
                                    templateParameter, operationName, parentPath);
                            // A nested group inside a choice numbers its own elements, and
                            // counting resumes after them.
                            orderingIndex = templateParameter.getChildrenTemplatesSize();
                        }
                    }
                } else if (schemaObj instanceof XmlSchemaAny) {
                    // A wildcard becomes a template named "any" of type "any element" in the
                    // parent's namespace; it is mandatory when minOccurs is above zero.
                    SOAPParameterTemplate parameterTemplate = 
                        new SOAPParameterTemplate(ANY_PARAMATER_TYPE, ANY_ELEMENT, 
                                templateParameter.getNamespace(), orderingIndex++);
                    parameterTemplate.setTemplateId(host.getId(), operationName, parentPath);
                    checkIfMandatory(parameterTemplate, (XmlSchemaParticle) schemaObj);
                    templateParameter.addChildTemplate(parameterTemplate);
                } else if (schemaObj instanceof XmlSchemaGroupRef) {
                    // An inline group is walked directly. A named group is looked up across all
                    // schemas, and its name is added to the path used for template ids, so path Op
                    // with group G gives Op.G. An unknown group aborts the parse.
                    XmlSchemaGroupRef groupRef = (XmlSchemaGroupRef) schemaObj;
                    XmlSchemaGroupBase groupBase = groupRef.getParticle();
                    
                    if (groupBase != null) {
                        processParticle(groupRef.getParticle(), templateParameter, operationName, parentPath);
                    } else {
                        QName groupRefQName = groupRef.getRefName();
                        log.trace("processing group ref: {}", groupRefQName);
                        
                        XmlSchemaGroup group = getSchemaGroup(groupRefQName);
                        if (group != null) {
                            String groupPath = parentPath + "." + group.getName().getLocalPart();
                            processParticle(group.getParticle(), templateParameter, operationName, groupPath);
                        } else {
                            throw new SOAPException("Unable to find group: " + groupRefQName);
                        }
                    }
                    // Elements after the group continue from the group's last element.
                    orderingIndex = templateParameter.getChildrenTemplatesSize();
                } else {
                    // Remaining items are taken to be elements.
                    XmlSchemaElement el = (XmlSchemaElement) schemaObj;
                    processSchemaElement(el, operationName, parentPath, orderingIndex++, templateParameter);
                }
            }
        } 
    }

    /**
     * Dispatches on the schema type. Complex types add their attributes and then either their
     * particle or their content model; simple types set the template's type and enumeration
     * values; any other type only sets the type name.
     */
    private void processSchemaType(XmlSchemaType schemaType, SOAPParameterTemplate templateParameter, 
            String operationName, String parentPath) throws SOAPException {
        if (schemaType instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType complexType = (XmlSchemaComplexType) schemaType;
            log.trace("Processing complex type: {}", complexType.getName());
            
            XmlSchemaObjectCollection attributes = complexType.getAttributes();
            
            if (attributes != null) {
                log.trace(" + Complex type has {} attributes.", 
                        attributes.getCount());
                
                Iterator<XmlSchemaAnnotated> iter = attributes.getIterator();
                
                while (iter.hasNext()) {
                    XmlSchemaAnnotated attributeAnnotated = iter.next();
                    processAnnotatedAttribute(attributeAnnotated, templateParameter, operationName, parentPath);
                }
            }
            
            // A complex type has either a particle or a content model, so the content model is
            // read only when there is no particle.
            Object schemaGroupObj = complexType.getParticle();

            if (schemaGroupObj != null) {
                XmlSchemaGroupBase schemaGroup = (XmlSchemaGroupBase) schemaGroupObj;
                processParticle(schemaGroup, templateParameter, operationName, parentPath);
            } else {
                processComplexContent(complexType.getContentModel(), templateParameter, operationName, parentPath);
            }
        } else if (schemaType instanceof XmlSchemaSimpleType) {
            XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) schemaType;
            log.trace("Processing simple type: {}", simpleType.getName());
            
            processSimpleContent(simpleType, templateParameter, operationName, parentPath);
        } else {
            String paramType = schemaType.getName();
            log.trace("Processing schema type: {}", paramType);
            templateParameter.setType(paramType);
        }
    }

    /**
     * Attributes, attribute groups and references to groups all end up as attributes of the same
     * template. A reference is resolved first; an unresolved reference yields null, which matches
     * no branch and adds nothing.
     */
    private void processAnnotatedAttribute(XmlSchemaAnnotated annotatedAttribute, SOAPParameterTemplate templateParameter, String operationName, String parentPath) 
            throws SOAPException {
        if (annotatedAttribute instanceof XmlSchemaAttribute) {
            processAttribute((XmlSchemaAttribute) annotatedAttribute, templateParameter);
        } else if (annotatedAttribute instanceof XmlSchemaAttributeGroup) {
            XmlSchemaAttributeGroup attribGroup = (XmlSchemaAttributeGroup) annotatedAttribute;
            XmlSchemaObjectCollection attributes = attribGroup.getAttributes();
            Iterator<XmlSchemaAttribute> iter = attributes.getIterator();
            
            while (iter.hasNext()) {
                XmlSchemaAttribute attribute = iter.next();
                processAttribute(attribute, templateParameter);
            }
        } else if (annotatedAttribute instanceof XmlSchemaAttributeGroupRef) {
            XmlSchemaAttributeGroupRef attribGroupRef = (XmlSchemaAttributeGroupRef) annotatedAttribute;
            XmlSchemaAttributeGroup attribGroup = getAttrGroupFromProperSchema(attribGroupRef.getRefName());
            processAnnotatedAttribute(attribGroup, templateParameter, operationName, parentPath);
        }
    }

    /**
     * A referenced attribute is resolved to its global declaration before its type is read.
     */
    private void processAttribute(XmlSchemaAttribute attributeObj, SOAPParameterTemplate templateParameter) throws SOAPException {
        if (attributeObj.getRefName() != null) {
            QName attributeRef = attributeObj.getRefName();
            XmlSchemaAttribute attribute = searchAttributeSchemaType(attributeRef);
            processResolvedAttribute(attribute, templateParameter);
        } else {
            processResolvedAttribute(attributeObj, templateParameter);
        }
    }

    /**
     * Registers one attribute with a type name and a fixed value. An inline simple type, or a
     * named type found in the schemas that turns out to be simple, reduces to its base type name.
     * Otherwise the declared type's local name is used, as for built-ins like xs:int that are not
     * in the service schemas.
     */
    private void processResolvedAttribute(XmlSchemaAttribute attribute, SOAPParameterTemplate templateParameter) throws SOAPException {
        String attributeName = attribute.getName();
        QName schemaTypeName = attribute.getSchemaTypeName();
        String fixedValue = attribute.getFixedValue();
        
        XmlSchemaSimpleType schemaSimpleType = attribute.getSchemaType();
            
        if (schemaSimpleType != null) {
            processAttributeSchemaSimpleType(templateParameter, attributeName, schemaTypeName, schemaSimpleType, fixedValue);
        } else {
            XmlSchemaType schemaType = getFromProperSchema(attribute.getSchemaTypeName());
            
            if (schemaType instanceof XmlSchemaSimpleType) {
                schemaSimpleType = (XmlSchemaSimpleType) schemaType;
                processAttributeSchemaSimpleType(templateParameter, attributeName, schemaTypeName, schemaSimpleType, fixedValue);
            } else {
                templateParameter.addAttribute(attributeName, schemaTypeName.getLocalPart(), fixedValue);
            }
        }
    }

    /**
     * Picks the attribute's type name: the base type when the simple type has one, else the base
     * of a restriction, else the declared name. An inline restriction of xs:string therefore
     * registers as "string".
     */
    private void processAttributeSchemaSimpleType(SOAPParameterTemplate templateParameter, 
            String attributeName, QName schemaTypeName, XmlSchemaSimpleType schemaSimpleType, String fixedValue) {
        if (schemaSimpleType.getBaseSchemaType() != null) {
            templateParameter.addAttribute(attributeName, schemaSimpleType.getBaseSchemaTypeName().getLocalPart(), fixedValue);
        } else {
            XmlSchemaSimpleTypeContent simpleContent = schemaSimpleType.getContent();
            
            if (simpleContent instanceof XmlSchemaSimpleTypeRestriction) {
                templateParameter.addAttribute(attributeName, ((XmlSchemaSimpleTypeRestriction) simpleContent).getBaseTypeName().getLocalPart(), fixedValue);
            } else {
                templateParameter.addAttribute(attributeName, schemaTypeName.getLocalPart(), fixedValue);   
            }
        }
    }

    /**
     * A restriction sets the base type's local name and collects its enumeration values as
     * predefined values, so a restriction of xs:string with values A and B gives type "string" and
     * values [A, B]. Other facets are ignored. List or union content, like no content at all,
     * keeps the simple type's own name.
     */
    private void processSimpleContent(XmlSchemaSimpleType simpleType, SOAPParameterTemplate templateParameter, String operationName, String parentPath) throws SOAPException {
        XmlSchemaSimpleTypeContent simpleContent = simpleType.getContent();
        
        if (simpleContent != null) {
            if (simpleContent instanceof XmlSchemaSimpleTypeRestriction) {
                XmlSchemaSimpleTypeRestriction simpleRestriction = (XmlSchemaSimpleTypeRestriction) simpleContent;
                
                if (log.isTraceEnabled()) {
                    log.trace("processSimpleContent: " + simpleRestriction + " templateParameter: " + templateParameter + " operationName: " + operationName + " parentPath: "
                            + parentPath);
                }
                
                QName baseType = simpleRestriction.getBaseTypeName();
                String type = baseType.getLocalPart();
                
                templateParameter.setType(type);
                
                XmlSchemaObjectCollection facets = simpleRestriction.getFacets();
                List<Object> values = new ArrayList<Object>();
                
                if (facets != null) {
                    Iterator<XmlSchemaFacet> iter = facets.getIterator();
                    
                    while (iter.hasNext()) {
                        XmlSchemaFacet facet = iter.next();
                        if (facet instanceof XmlSchemaEnumerationFacet) {
                            values.add(facet.getValue());
                        }
                    }
                }
                
                // Set even when empty, replacing any earlier predefined values.
                templateParameter.setPredefinedValues(values);
            } else {
                templateParameter.setType(simpleType.getName());
            }
        } else {
            log.trace("NO CONTENT IN SIMPLE TYPE !!!");
            templateParameter.setType(simpleType.getName());
        }
    }

    /**
     * Handles the four content derivations; a null model leaves the template without new children
     * or type changes.
     */
    private void processComplexContent(XmlSchemaContentModel contentModel, SOAPParameterTemplate templateParameter, String operationName, String parentPath) throws SOAPException {
        if (contentModel != null) {
            XmlSchemaContent schemaContent = contentModel.getContent();
            
            if (schemaContent instanceof XmlSchemaComplexContentRestriction) {
                XmlSchemaComplexContentRestriction restrictionContent = (XmlSchemaComplexContentRestriction) schemaContent;
                processComplexContentRestriction(restrictionContent, templateParameter, operationName, parentPath);
            } else if (schemaContent instanceof XmlSchemaComplexContentExtension) {
                XmlSchemaComplexContentExtension extensionContent = (XmlSchemaComplexContentExtension) schemaContent;
                processComplexContentExtension(extensionContent, templateParameter, operationName, parentPath);
            } else if (schemaContent instanceof XmlSchemaSimpleContentRestriction) {
                XmlSchemaSimpleContentRestriction restrictionContent = (XmlSchemaSimpleContentRestriction) schemaContent;
                processSimpleContentRestriction(restrictionContent, templateParameter, operationName, parentPath);
            } else if (schemaContent instanceof XmlSchemaSimpleContentExtension) {
                XmlSchemaSimpleContentExtension extensionContent = (XmlSchemaSimpleContentExtension) schemaContent;
                processSimpleContentExtension(extensionContent, templateParameter, operationName, parentPath);
            }
        } else {
            log.trace("NO CONTENT IN COMPLEX TYPE !!!");
        }
    }

    /**
     * A built-in base stops here with its name as the type. Any other base is expanded through the
     * base type object, which must have been resolved.
     */
    private void processSimpleContentRestriction(XmlSchemaSimpleContentRestriction restrictionContent, 
            SOAPParameterTemplate templateParameter, String operationName, String parentPath) throws SOAPException {
        if (log.isTraceEnabled()) {
            log.trace("simpleContentResriction: " + restrictionContent + " templateParameter: " + templateParameter + " operationName: " + operationName 
                    + " parentPath: " + parentPath);
        }
        QName baseType = restrictionContent.getBaseTypeName();
        String type = baseType.getLocalPart();
        
        if (isSimpleType(baseType.getLocalPart())) {
            templateParameter.setType(type);
        } else {
            XmlSchemaSimpleType baseSimpleType = restrictionContent.getBaseType();
            if (baseSimpleType == null) {
                throw new SOAPException("Unable to find basetype definition: "
                        + baseType.toString());
            }
            
            processSchemaType(baseSimpleType, templateParameter, operationName, parentPath); 
        }
    }
    
    /**
     * The extension's attributes are added first, then the base type decides the element's type: a
     * built-in base gives its name, and any other base is looked up and expanded.
     */
    private void processSimpleContentExtension(XmlSchemaSimpleContentExtension extensionContent, 
            SOAPParameterTemplate templateParameter, String operationName, String parentPath) throws SOAPException {
        log.trace("simpleContentExtention: {}", extensionContent);
        
        QName baseType = extensionContent.getBaseTypeName();
        String type = baseType.getLocalPart();
        
        XmlSchemaObjectCollection attributes = extensionContent.getAttributes();

        Iterator<XmlSchemaAnnotated> iter = attributes.getIterator();
        
        while (iter.hasNext()) {
            XmlSchemaAnnotated attributeAnnotated = iter.next();
            processAnnotatedAttribute(attributeAnnotated, templateParameter, operationName, parentPath);
        }
        
        if (isSimpleType(baseType.getLocalPart())) {
            templateParameter.setType(type);
        } else {
            XmlSchemaType baseSchemaType = getFromProperSchema(baseType);
            
            if (baseSchemaType == null) {
                throw new SOAPException("Unable to find basetype definition: "
                        + baseType.toString());
            }
            
            processSchemaType(baseSchemaType, templateParameter, operationName, parentPath);
        }
    }

    /**
     * A base type absent from the schemas aborts the parse. The extension's own particle is walked
     * afterwards, so its elements are numbered after those of the base.
     */
    private void processComplexContentExtension(XmlSchemaComplexContentExtension extensionContent, 
            SOAPParameterTemplate templateParameter, String operationName, String parentPath) 
        throws SOAPException {
        QName baseType = extensionContent.getBaseTypeName();
        XmlSchemaType baseSchemaType = getFromProperSchema(baseType);
        
        if (baseSchemaType == null) {
            throw new SOAPException("Unable to find basetype definition: "
                    + baseType.toString());
        } 
        
        // The base type's content comes first, then the extension's.
        processSchemaType(baseSchemaType, templateParameter, operationName, parentPath);

        Object extensionParticle = extensionContent.getParticle();

        if (extensionParticle != null) {
            XmlSchemaGroupBase extensionGroup = (XmlSchemaGroupBase) extensionParticle;
            processParticle(extensionGroup, templateParameter, operationName, parentPath);
        }
    }

    /**
     * Only restrictions of a type named "Array", the SOAP-encoded array form, produce content; any
     * other base adds nothing. Each attribute passes verifyEncoding, and those whose ref is
     * arrayType set up the item template.
     */
    private void processComplexContentRestriction(
            XmlSchemaComplexContentRestriction restrictionContent, 
            SOAPParameterTemplate templateParameter, 
            String operationName, String parentPath) throws SOAPException {
        String baseType = restrictionContent.getBaseTypeName().getLocalPart();

        if (baseType.equals("Array")) {
            log.trace("baseType: " + baseType);

            XmlSchemaObjectCollection attributes = restrictionContent.getAttributes();

            Iterator<XmlSchemaAttribute> iter = attributes.getIterator();

            while (iter.hasNext()) {
                XmlSchemaAttribute attribute = iter.next();
                verifyEncoding(attribute);

                if (ARRAY_TYPE.equals(attribute.getRefName().getLocalPart())) {
                    processArrayTypeAttributeRestriction(attribute, templateParameter, operationName, parentPath);
                }
            }
        }
    }
    
    /**
     * Throws when the attribute refers to something under the soapenc prefix, compared ignoring
     * case.
     */
    private void verifyEncoding(XmlSchemaAttribute attribute) throws SOAPException {
        QName ref = attribute.getRefName();
        if (ref != null && ref.getPrefix().equalsIgnoreCase(SOAP_ENCODING_PREFIX)) {
            throw new SOAPException("Unsupported encoding type: " + ref);
        }
    }
    
    private void verifyEncoding(Attr attribute) throws SOAPException {
        String attributePrefix = attribute.getPrefix();
        if (attributePrefix.equalsIgnoreCase(SOAP_ENCODING_PREFIX + ":" + ARRAY_TYPE)) {
            throw new SOAPException("Unsupported encoding type: " + attribute);
        }
    }
    
    /**
     * Reads the arrayType value from the attribute's extra attributes and adds an "Item" child
     * template, flagged as an array and numbered 0. A value like tns:Person[] yields type Person;
     * because that type is not built in, tns is mapped to its URI through the service's namespace
     * map, and the type is resolved and expanded under the path parentPath.Person.
     */
    private void processArrayTypeAttributeRestriction(XmlSchemaAttribute attribute, SOAPParameterTemplate templateParameter, String operationName, String parentPath)
        throws SOAPException {
        Attr[] attrs = attribute.getUnhandledAttributes();
        
        for (Attr attr: attrs) {
            verifyEncoding(attr);
            String localName = attr.getLocalName();
            if (localName != null && localName.equals(ARRAY_TYPE)) {
                String value = attr.getValue();
                String type = getArrayType(value);
                SOAPParameterTemplate parameterTemplate = new SOAPParameterTemplate(ARRAY_ITEM, type, templateParameter.getNamespace(), 0);
                parameterTemplate.setTemplateId(host.getId(), operationName, parentPath);
                parameterTemplate.setArrayType(true);
                templateParameter.addChildTemplate(parameterTemplate);
                if (!isSimpleType(type)) {
                    String prefix = value.substring(0, value.indexOf(':'));
                    QName typeName = new QName((String) service.getNamespaceMap().get(prefix), type, prefix);
                    XmlSchemaType baseSchemaType = getFromProperSchema(typeName);
                    processSchemaType(baseSchemaType, parameterTemplate, operationName, parentPath + "." + type);
                }
            }
        }
    }
    
    /**
     * Strips the prefix and the brackets, so tns:Person[] gives Person. A value without a colon,
     * or with the colon at position 0, is returned unchanged.
     */
    private String getArrayType(String prefixedArrayType) {
        int colonIndex = prefixedArrayType.indexOf(':');
        if (colonIndex <= 0) {
            return prefixedArrayType;
        }
        
        return prefixedArrayType.substring(colonIndex + 1, prefixedArrayType.indexOf('['));
    }
    
    /**
     * Expands an element into templateParameter: its inline type when present, otherwise its named
     * type or reference resolved across the schemas. A null element adds nothing. Without any type
     * name the template becomes "any"; an unresolved name whose local part is "schema" also
     * becomes "any"; any other unresolved name aborts the parse.
     */
    private void processParameters(XmlSchemaElement element, 
            SOAPParameterTemplate templateParameter, String operationName, String parentPath) throws SOAPException {
        if (element != null) {
            String elementName = element.getName();
            log.trace("processing element name: {}", elementName);
            XmlSchemaType schemaType = element.getSchemaType();
            
            if (schemaType == null) {
                QName elementQName = getElementQName(element);
                
                if (elementQName == null) {
                    templateParameter.setType(ANY_PARAMATER_TYPE);
                    log.trace("No QName found! Setting '{}' of type: {}", 
                            elementName, ANY_PARAMATER_TYPE);
                    return;
                }
                
                schemaType = getFromProperSchema(elementQName);
                
                if (schemaType == null) {
                    if (elementQName.getLocalPart().equals(SCHEMA_ELEMENT)) {
                        templateParameter.setType(ANY_PARAMATER_TYPE);
                        return;
                    } else {
                        throw new SOAPException("Unable to find element with type: "
                                + elementQName.toString());
                    }
                }
            }

            processSchemaType(schemaType, templateParameter, operationName, parentPath);
        }
    }
     

    /**
     * Prefers the declared type name and falls back to the ref name, so a ref to a global element
     * is resolved like a type; null means the type is inline or absent.
     */
    private QName getElementQName(XmlSchemaElement element) {
        QName qName = element.getSchemaTypeName();

        if (qName == null) {
            qName = element.getRefName();
        }
        
        return qName;
    }
    
    private boolean isReferenced(XmlSchemaElement element) {
        if (element.getRefName() != null) {
            return true;
        }

        return false;
    }

    /**
     * Adds a child template for one element, typed by the local part of its type or ref name, or
     * "any" for inline types. If that type is already being expanded higher up, a copy of its
     * template marked recursive is added instead of a new expansion. Otherwise the new template
     * gets its namespace, mandatory flag, default, fixed value and array flag, and types that are
     * not built in are expanded below it.
     */
    private void processSchemaElement(XmlSchemaElement element, 
            String operationName, String parentPath, int orderingIndex, SOAPParameterTemplate parentTemplate) throws SOAPException {
        String paramName = element.getName();
        
        QName qName = getElementQName(element);
        log.trace("processing element name: {} > {}", paramName, qName);

        String paramType = null;

        if (qName != null) {
            paramType = qName.getLocalPart();
        } else {
            paramType = ANY_PARAMATER_TYPE;
        }

        log.trace("processing element name: {} type: {}", paramName, paramType);

        SOAPParameterTemplate parameterTemplate = searchForCachedRecursiveType(qName);
        boolean isTypeRecursivelyDefined = parameterTemplate != null;

        if (!isTypeRecursivelyDefined) {
            Namespace namespace = null;
            
            // An element without a QName takes the parent's namespace; a referenced element is
            // treated as qualified whatever its declared form.
            if (element.getQName() == null) {
                namespace = parentTemplate.getNamespace();
            } else {
                XmlSchemaForm elementQualification = isReferenced(element) ? new XmlSchemaForm(XmlSchemaForm.QUALIFIED) 
                    : element.getForm();
                    
                namespace = getElementNamespace(element.getQName(), elementQualification);
            }
            
            parameterTemplate = new SOAPParameterTemplate(paramName, paramType, namespace, orderingIndex);
            parameterTemplate.setTemplateId(host.getId(), operationName, parentPath);
            checkIfMandatory(parameterTemplate, element);
            applyDefaultValue(parameterTemplate, element);
            applyFixedValue(parameterTemplate, element);
    
            if (isArrayType(element)) {
                parameterTemplate.setArrayType(true);
            }
        } else {
            // The copy keeps the cached template's content but takes this element's name and path.
            parameterTemplate = parameterTemplate.createCopy();
            parameterTemplate.setName(paramName);
            parameterTemplate.setTemplateId(host.getId(), operationName, parentPath);
        }
        
        // Built-in types are leaves that are never expanded, so they are never put in the
        // recursion cache.
        if (isSimpleType(paramType)) {
            parentTemplate.addChildTemplate(parameterTemplate);
        } else {
            // The entry exists only while this subtree is walked. For type Node with a child of
            // type Node, the inner child finds the outer entry and becomes a recursive copy, while
            // a Node element outside this subtree is expanded anew. Inline types have a null
            // QName, which searchForCachedRecursiveType never matches.
            if (!isTypeRecursivelyDefined) {
                recursiveTypeDefinitionsCache.put(qName, parameterTemplate);
                processParameters(element, parameterTemplate, operationName, 
                        parentPath + "." + paramName);
                recursiveTypeDefinitionsCache.remove(qName);
            } else {
                parameterTemplate.setRecursive(true);
            }
            
            parentTemplate.addChildTemplate(parameterTemplate);
        }
    }

    private void applyFixedValue(SOAPParameterTemplate parameterTemplate, XmlSchemaElement element) {
        parameterTemplate.setFixedValue(element.getFixedValue());
    }

    private void applyDefaultValue(SOAPParameterTemplate parameterTemplate, XmlSchemaElement element) {
        parameterTemplate.setDefaultValue(element.getDefaultValue());
    }

    /**
     * Only sets the flag; a minOccurs of zero leaves the template's default untouched.
     */
    private void checkIfMandatory(SOAPParameterTemplate parameterTemplate, XmlSchemaParticle element) {
        if (element.getMinOccurs() > 0) {
            parameterTemplate.setMandatory(true);
        }
    }

    private SOAPParameterTemplate searchForCachedRecursiveType(QName qName) {
        if (qName == null) {
            return null;
        }
        
        return recursiveTypeDefinitionsCache.get(qName); 
    }
    
    /**
     * Searches each service schema, and then its includes, for the schema whose target namespace
     * is that of qName; a qualified match yields that schema's prefix and URI. Null means
     * unqualified, not found, or a null qName, and processParams then creates the element without
     * a namespace.
     */
    private Namespace getElementNamespace(QName qName, XmlSchemaForm localForm) {
        if (qName == null) {
            return null;
        }
        
        Namespace namespace = namespacesCache.get(qName);
        
        if (namespace != null) {
            return namespace;
        }
        
        ArrayList<XmlSchema> schemaList = service.getSchema();
        
        for (XmlSchema schema : schemaList) {
            String namespaceURI = schema.getTargetNamespace();
            namespace = searchNamespace(qName, namespaceURI, schema, localForm, new HashSet<XmlSchema>());
            
            if (namespace != null) {
                return namespace;
            }
        }
        
        return null;
    }

    /**
     * When the namespaces match, the answer is final for this schema: qualified gives a namespace,
     * and unqualified gives null without looking at includes. Otherwise includes are searched
     * depth-first, and processedSchemas makes sure each one is visited at most once.
     */
    private Namespace searchNamespace(QName qName, String namespaceURI, 
            XmlSchema schema, XmlSchemaForm localForm, Set<XmlSchema> processedSchemas) {
        if (qName.getNamespaceURI().equals(namespaceURI)) {
            boolean isQualified = isQualified(schema.getElementFormDefault()
                    .getValue(), localForm);
            if (isQualified) {
                String prefix = schema.getNamespaceContext()
                        .getPrefix(namespaceURI);
                Namespace namespace = new Namespace(prefix, namespaceURI);
                namespacesCache.put(qName, namespace);
                return namespace;
            }
        } else {
            XmlSchemaObjectCollection includedSchemas = schema.getIncludes();

            Iterator<XmlSchemaExternal> iter = includedSchemas.getIterator();

            while (iter.hasNext()) {
                XmlSchemaExternal importSchema = iter.next();
                XmlSchema currentSchema = importSchema.getSchema();

                if ((currentSchema == null)
                        || processedSchemas.contains(currentSchema)) {
                    continue;
                }
                
                processedSchemas.add(currentSchema);

                Namespace namespace = searchNamespace(qName, currentSchema
                        .getTargetNamespace(), 
                        currentSchema, localForm, processedSchemas);

                if (namespace != null) {
                    return namespace;
                }
            }
        }

        return null;
    }
    
    /**
     * The local form wins unless it is absent or NONE, in which case the schema default decides: a
     * qualified default with no local form counts as qualified, while a local unqualified form
     * overrides it.
     */
    private boolean isQualified(String defaultQualification, XmlSchemaForm localForm) {
        String localQualification = null;
        if (localForm != null) {
            localQualification = localForm.getValue();
        }
        
        if ((localQualification == null) || localQualification.equals(XmlSchemaForm.NONE)){
            return defaultQualification.equals(XmlSchemaForm.QUALIFIED);
        }
        
        return localQualification.equals(XmlSchemaForm.QUALIFIED);
    }
    
    /**
     * Any maxOccurs other than 1 counts as an array, for example unbounded or 5.
     */
    private boolean isArrayType(XmlSchemaElement el) {
        return el.getMaxOccurs() != 1;
    }
    
    /**
     * Returns the group from the first service schema whose group table holds the name; includes
     * are not searched here.
     */
    private XmlSchemaGroup getSchemaGroup(QName refGroupQName) {
        ArrayList<XmlSchema> schemaList = service.getSchema();
        
        for (XmlSchema schema : schemaList) {
            XmlSchemaObjectTable objectTable = schema.getGroups();
            XmlSchemaObject object = objectTable.getItem(refGroupQName);
            
            if (object instanceof XmlSchemaGroup) {
                return (XmlSchemaGroup) object;
            }
        }
        
        return null;
    }
    
    /**
     * Looks in the cache, then in each service schema by exact QName, then by a deep search; the
     * first hit is cached under the requested name. Returns null when no schema has it.
     */
    private XmlSchemaType getFromProperSchema(QName elementQName) throws SOAPException {
        XmlSchemaType schemaType = schemaTypesCache.get(elementQName);
        
        if (schemaType != null) {
            return schemaType;
        }
        
        ArrayList<XmlSchema> schemaList = service.getSchema();
        
        for (XmlSchema schema : schemaList) {
            schemaType = schema.getTypeByName(elementQName);
            
            if (schemaType == null) {
                schemaType = searchSchema(schema, elementQName, new HashSet<XmlSchemaExternal>());
            }
            
            if (schemaType != null) {
                schemaTypesCache.put(elementQName, schemaType);
                return schemaType;
            }
        }
        
        return null;
    }
    
    /**
     * Same cache-then-search pattern for attribute groups; the class check skips an attribute
     * stored in the shared cache under the same name.
     */
    private XmlSchemaAttributeGroup getAttrGroupFromProperSchema(QName elementQName) throws SOAPException {
        XmlSchemaAnnotated attributeType = attributeTypesCache.get(elementQName);
        
        if (attributeType instanceof XmlSchemaAttributeGroup) {
            return (XmlSchemaAttributeGroup) attributeType;
        }
        
        ArrayList<XmlSchema> schemaList = service.getSchema();
        
        for (XmlSchema schema : schemaList) {
            XmlSchemaAttributeGroup attrGroup = searchAttributeGroup(elementQName, schema);
            
            if (attrGroup != null) {
                attributeTypesCache.put(elementQName, attrGroup);
                return attrGroup;
            }
        }
        
        return null;
    }
    
    /**
     * Looks in the schema's own attribute group table, then depth-first through its includes.
     */
    private XmlSchemaAttributeGroup searchAttributeGroup(QName elementQName, XmlSchema schema) {
        XmlSchemaObjectTable schemaTable = schema.getAttributeGroups();
        XmlSchemaObject schemaObject = schemaTable.getItem(elementQName);

        if (schemaObject instanceof XmlSchemaAttributeGroup) {
            return (XmlSchemaAttributeGroup) schemaObject;
        }

        XmlSchemaObjectCollection includedSchemas = schema.getIncludes();

        Iterator<XmlSchemaExternal> iter = includedSchemas.getIterator();

        while (iter.hasNext()) {
            XmlSchemaExternal importSchema = iter.next();
            XmlSchema currentSchema = importSchema.getSchema();

            XmlSchemaAttributeGroup schemaGr = searchAttributeGroup(elementQName, currentSchema);
            
            if (schemaGr != null) {
                return schemaGr;
            }
        }

        return null;
    }

    /**
     * Resolves a global attribute by QName and caches the first match.
     */
    private XmlSchemaAttribute searchAttributeSchemaType(QName attributeRef) throws SOAPException {
        XmlSchemaAnnotated attribute = attributeTypesCache.get(attributeRef);
        
        if (attribute instanceof XmlSchemaAttribute) {
            return (XmlSchemaAttribute) attribute;
        }
        
        ArrayList<XmlSchema> schemaList = service.getSchema();
        
        for (XmlSchema schema : schemaList) {
            XmlSchemaAttribute schemaAttribute = searchAttributeSchemaType(schema, attributeRef);
            
            if (schemaAttribute != null) {
                attributeTypesCache.put(attributeRef, schemaAttribute);
                return schemaAttribute;
            }
        }
        
        return null;
    }

    /**
     * Scans the top-level items: an attribute matches when its QName equals the reference and it
     * has an inline or named type. Imports and includes whose schema is loaded are searched
     * recursively.
     */
    private XmlSchemaAttribute searchAttributeSchemaType(XmlSchema schema, QName attributeRef) {
        XmlSchemaObjectCollection items = schema.getItems();
        
        if (items != null) {
            Iterator<XmlSchemaObject> schemaIterator = items.getIterator();
    
            while (schemaIterator.hasNext()) {
                XmlSchemaObject schemaObj = schemaIterator.next();
    
                if (schemaObj instanceof XmlSchemaAttribute) {
                    XmlSchemaAttribute schemaAttribute = (XmlSchemaAttribute) schemaObj;
                    
                    XmlSchemaSimpleType simpleType = schemaAttribute.getSchemaType();
                    
                    if ((simpleType != null) && isQNameEqual(attributeRef, schemaAttribute.getQName())) {
                        return schemaAttribute;
                    }
                    
                    QName schemaTypeName = schemaAttribute.getSchemaTypeName();
                    
                    if ((schemaTypeName != null) && isQNameEqual(attributeRef, schemaAttribute.getQName())) {
                        return schemaAttribute;
                    }
                } else if (schemaObj instanceof XmlSchemaExternal) { 
                    XmlSchemaExternal externalSchema = (XmlSchemaExternal) schemaObj;
                    XmlSchema childSchema = externalSchema.getSchema();
                    
                    if (childSchema != null) {
                        XmlSchemaAttribute schemaAttribute = searchAttributeSchemaType(childSchema, attributeRef);
                        
                        if (schemaAttribute != null) {
                            return schemaAttribute;
                        }
                    }
                }
            }
        }  
        
        return null;
    }

    /**
     * Compares local parts and namespace URIs, with two null URIs counting as equal; prefixes are
     * ignored.
     */
    private boolean isQNameEqual(QName firstName, QName secondName) {
        if (firstName.getLocalPart().equals(secondName.getLocalPart())) {
            String firstNURI = firstName.getNamespaceURI();
            String secondNURI = secondName.getNamespaceURI();
            if (firstNURI != null) {
                return firstNURI.equals(secondNURI);
            } else if (secondNURI != null) {
                return false;
            } else {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Depth-first scan of a schema and its loaded imports and includes. A top-level type matches
     * by local name alone, and a top-level element with an inline type matches by its own name,
     * which is how element refs get resolved. processedSchemas ensures each external is visited
     * once.
     */
    private XmlSchemaType searchSchema(XmlSchema schema, QName qName, Set<XmlSchemaExternal> processedSchemas) throws SOAPException {
        XmlSchemaObjectCollection items = schema.getItems();
        
        Iterator<XmlSchemaObject> schemaIterator = items.getIterator();

        while (schemaIterator.hasNext()) {
            XmlSchemaObject schemaObj = schemaIterator.next();
            
            if (schemaObj instanceof XmlSchemaType) {
                XmlSchemaType objType = (XmlSchemaType) schemaObj;
                if (objType.getName().equals(qName.getLocalPart())) {
                    return objType;
                }
            } else if (schemaObj instanceof XmlSchemaExternal) {
                XmlSchemaExternal externalSchema = (XmlSchemaExternal) schemaObj;
                
                if (processedSchemas.contains(externalSchema)) {
                    continue;
                }
                
                processedSchemas.add(externalSchema);
                
                String schemaLocation = externalSchema.getSchemaLocation();
                String namespace = null;
                
                if (schemaObj instanceof XmlSchemaImport) {
                    namespace = ((XmlSchemaImport) schemaObj).getNamespace();
                }
                
                log.trace("External Schema location: {} Namespace: {}", schemaLocation, namespace);

                XmlSchema childSchema = externalSchema.getSchema();
                
                if (childSchema != null) {
                    XmlSchemaType schemaType = searchSchema(childSchema, qName, processedSchemas);
                
                    if (schemaType != null) {
                        return schemaType;
                    }
                } else {
                    log.trace("Unable to process external schema! Location: {}, Namespace: {}",
                            schemaLocation, namespace);
                }
            } else if (schemaObj instanceof XmlSchemaElement) {
                XmlSchemaElement schemaElement = (XmlSchemaElement) schemaObj;
                XmlSchemaType objType = schemaElement.getSchemaType();
                
                if ((objType != null) && qName.getLocalPart().equals(schemaElement.getName())) {
                    return objType;
                }
            } else {
                log.trace("Unrecognized schema type: {}", schemaObj);
            }
        }
        
        return null;
    }

    /**
     * Always throws. The message joins the fault's message, code, reason, role, node and detail,
     * one per line and skipping absent parts; the SOAPException carries the fault's cause, not the
     * fault itself.
     */
    private void handleAxisFault(AxisFault af, String operationName) throws SOAPException {
        log.warn("Axis Fault -> message: " + af.getMessage() + ", cause:" + af.getCause());

        StringBuffer faultBuffer = new StringBuffer();
        
        String message = af.getMessage();
        
        if (message != null) {
            faultBuffer.append(message).append("\n");
        }
        
        SOAPFaultCode faultCode = af.getFaultCodeElement();
        
        if (faultCode != null) {
            faultBuffer.append(faultCode).append("\n");
        }
        
        SOAPFaultReason faultReason = af.getFaultReasonElement();
        
        if (faultReason != null) {
            faultBuffer.append(faultReason).append("\n");
        }
        
        SOAPFaultRole faultRole = af.getFaultRoleElement();
        
        if (faultRole != null) {
            faultBuffer.append(faultRole).append("\n");
        }
        
        SOAPFaultNode faultNode = af.getFaultNodeElement();
        
        if (faultNode != null) {
            faultBuffer.append(faultNode).append("\n");
        }
        
        SOAPFaultDetail faultDetail = af.getFaultDetailElement();
        
        if (faultDetail != null) {
            faultBuffer.append(faultDetail).append("\n");
        }
        
        String faultInfo = faultBuffer.toString();
        
        log.warn("SOAP Fault response received for operation '" + operationName 
                + "' Details: \n" + faultInfo + "\n");
        
        throw new SOAPException(faultInfo, af.getCause());
    }

    /**
     * Splits the endpoints into SOAP 1.2 and all others, prefers the others, and takes the
     * alphabetically first name. With SvcSoap (1.1) and SvcSoap12 (1.2), SvcSoap is chosen; with
     * no endpoints, preferredEndpoint stays null.
     */
    private void setPreferredEndpoint() throws SOAPException {
        verifyAxisService();
        
        Map<String, AxisEndpoint> endPoints = service.getEndpoints();
        
        List<String> soap11bindings = new ArrayList<String>();
        List<String> soap12bindings = new ArrayList<String>();
        Iterator<Map.Entry<String, AxisEndpoint>> endpointIterator = endPoints.entrySet().iterator();
        
        while (endpointIterator.hasNext()) {
            Map.Entry<String, AxisEndpoint> entryEndPoint = endpointIterator.next();
            String endpointName = entryEndPoint.getKey();
            AxisEndpoint endPoint = entryEndPoint.getValue();
            
            log.debug("Found EndPoint name: {} EndPoint URL: {}", endpointName, endPoint.getEndpointURL());
            String soapURI = getSOAPURI(endPoint);
        
            // A binding without a version property counts as SOAP 1.1.
            if (isSOAP12URI(soapURI)) {
                soap12bindings.add(endpointName);
            } else {
                soap11bindings.add(endpointName);
            }
        }
        
        if (!soap11bindings.isEmpty()) {
            Collections.sort(soap11bindings);
            preferredEndpoint = endPoints.get(soap11bindings.get(0));
        } else if (!soap12bindings.isEmpty()) {
            Collections.sort(soap12bindings);
            preferredEndpoint = endPoints.get(soap12bindings.get(0));
        }
    }

    /**
     * Points the options at the endpoint's URL, or at preferredEndpointURL when that is set, and
     * takes the SOAP version from the binding when the binding states one; otherwise the version
     * already on the shared options stays. Throws when the service has no endpoint.
     */
    private void applyEndpointOptions(Options parentOptions) throws SOAPException {
        if (preferredEndpoint == null) {
            setPreferredEndpoint();
        }
        
        if (preferredEndpoint == null) {
            throw new SOAPException("No End point found for service: " + service.getName());
        }
        
        String endpointURL = preferredEndpoint.getEndpointURL();
        if (StringUtils.isNotEmpty(preferredEndpointURL)) {
            log.debug("Preferred Endpoint URL has been set to: {}", preferredEndpointURL);
            
            // The explicit URL goes into this call's options only. The endpoint object belongs to
            // the cached service definition that every copy of the host shares.
            endpointURL = preferredEndpointURL;
        }
        
        log.debug("Chosen EndPoint for invocation =>  Name: {} URL: {}", 
                preferredEndpoint.getName(), endpointURL);

        // Replaced on every call, since the options object is shared.
        parentOptions.setTo(new EndpointReference(endpointURL));
        
        String soapURI = getSOAPURI(preferredEndpoint);
        
        if (soapURI != null) {
            parentOptions.setSoapVersionURI(soapURI);
        }
    }

    /**
     * Compares with the SOAP 1.2 envelope namespace; null never matches.
     */
    private boolean isSOAP12URI(String soapURI) {
        return StringUtils.equals(soapURI, "http://www.w3.org/2003/05/soap-envelope");
    }

    /**
     * Reads the SOAP version that the WSDL binding recorded; returns null when none is present.
     */
    private String getSOAPURI(AxisEndpoint endPoint) {
        Object soapURIObj = endPoint.getBinding().getProperty("wsoap:version");
        
        if (soapURIObj == null) {
            return null;
        }
        
        return (String) soapURIObj;
    }
    
    /**
     * Linear, case-sensitive scan of SIMPLE_TYPES; null gives false.
     */
    private boolean isSimpleType(String type) {
        for (String simpleType : SIMPLE_TYPES) {
            if (simpleType.equals(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns response text into a Java value by type name, ignoring case: "int" gives Integer,
     * "integer" BigInteger, "decimal" BigDecimal and "dateTime" a Date, while byte, short, long,
     * float, double and boolean give their wrappers. Other types, string included, return the text
     * unchanged. Number and date parse errors become SOAPException, and for boolean any text other
     * than true, in any case, gives false.
     */
    private Object decode(String object, String type) throws SOAPException {
        String errorMessage = "Unable to convert object: '%s' to type: '%s'";

        try {
            if (Byte.class.getSimpleName().equalsIgnoreCase(type)) {
                return Byte.parseByte(object);
            } else if (Boolean.class.getSimpleName().equalsIgnoreCase(type)) {
                return Boolean.valueOf(object);
            } else if ("int".equalsIgnoreCase(type)) {
                return Integer.parseInt(object);
            } else if ("integer".equalsIgnoreCase(type)) {
                return new BigInteger(object);
            } else if (Short.class.getSimpleName().equalsIgnoreCase(type)) {
                return Short.parseShort(object);
            } else if (Long.class.getSimpleName().equalsIgnoreCase(type)) {
                return Long.parseLong(object);
            } else if (Float.class.getSimpleName().equalsIgnoreCase(type)) {
                return Float.parseFloat(object);
            } else if (Double.class.getSimpleName().equalsIgnoreCase(type)) {
                return Double.parseDouble(object);
            } else if ("decimal".equalsIgnoreCase(type)) {
                return new BigDecimal(object);
            } else if ("dateTime".equalsIgnoreCase(type)) {
                try {
                    return dateTimeFormat.parse(object);
                } catch (ParseException pex) {
                    throw new SOAPException(String.format(errorMessage, object, type), pex);
                }
            }
        } catch (NumberFormatException nex) {
            throw new SOAPException(String.format(errorMessage, object, type), nex);
        }
        
        return object;
    }

    /**
     * Turns a request value into text, with null giving an empty string. For int or integer, a
     * Double must be whole and within int range: 3.0 gives 3, while 3.5 or 3e10 throw
     * IllegalArgumentException, which is not a SOAPException. For dateTime the value is cast to
     * String, must match the format and is returned unchanged. Every other case uses toString.
     */
    private String encode(Object object, String type) throws SOAPException {
        if (object == null) {
            return StringUtils.EMPTY;
        }
        
        String errorMessage = "The value [%s] is expected to be of type '%s'";
        log.debug("encoding: {} object class: {} type: {}", new Object[] {object, object.getClass(), type});

        if ("int".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)) {
            if (object instanceof Double) {
                Double doubleObj = (Double) object;
                double dValue = doubleObj.doubleValue();
                long lValue = doubleObj.longValue();
                
                if ((dValue - lValue != 0) || !(Integer.MIN_VALUE <= dValue)
                        || !(Integer.MAX_VALUE >= dValue)) {
                    throw new IllegalArgumentException(String.format(errorMessage, object, type));
                } 
                
                return String.valueOf(doubleObj.intValue());
            } 
            
        } else if ("dateTime".equalsIgnoreCase(type)) {
            try {
                dateTimeFormat.parse((String) object);
            } catch (ParseException pex) {
                throw new SOAPException(String.format(errorMessage, object, type), pex);
            }

            return (String) object;
        }

        return object.toString();
    }
    
    /**
     * A null element gives an empty string, which formatXml returns unchanged.
     */
    private String formatOMElement(OMElement omElement) {
        String formattedXml = omElement != null ? omElement.toString() : StringUtils.EMPTY;
        
        return formatXml(formattedXml);
    }
    
    /**
     * Re-indents XML by two spaces for the debug log. On any failure, including text that is not
     * one XML document, such as several headers in a row, a warning is logged and the input is
     * returned as given.
     */
    private String formatXml(String xml) {
        if (StringUtils.isEmpty(xml)) {
            return xml;
        }
        
        try {
            Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            serializer.setOutputProperty(OutputKeys.STANDALONE, "no");
            serializer.setOutputProperty(OutputKeys.ENCODING, DEFAULT_CHARSET_ENCODING);
            
            Source xmlSource = new SAXSource(new InputSource(getXMLStream(xml)));
            StreamResult res =  new StreamResult(new ByteArrayOutputStream());
            serializer.transform(xmlSource, res);
            
            return new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray(), DEFAULT_CHARSET_ENCODING);
        } catch (Exception e) {
            log.warn("Unable to format raw XML in a user friendly way: ", e.getMessage());
        }
        
        return xml;
    }

    /**
     * Default factory: a new ServiceClient for each call, carrying the given options.
     */
    private static class AxisServiceClientFactoryImpl implements AxisServiceClientFactory {
        
        public ServiceClient createServiceClient(Options options) throws AxisFault {
            ServiceClient client = new ServiceClient();
            client.setOptions(options);
            
            return client;
        }
    }
    
    /**
     * Pairs the reply's SOAP header, which may be null, with its body element.
     */
    private static class AxisResponse {
        private OMElement header = null;
        private OMElement body = null;
        
        public AxisResponse(OMElement header, OMElement body) {
            this.header = header;
            this.body = body;
        }

        public OMElement getResponseHeader() {
            return header;
        }

        public OMElement getResponseBody() {
            return body;
        }
    }
}
