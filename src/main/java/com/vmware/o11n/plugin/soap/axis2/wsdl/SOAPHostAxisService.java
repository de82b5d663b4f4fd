package com.vmware.o11n.plugin.soap.axis2.wsdl;

import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.httpclient.HttpClientHelper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

public class SOAPHostAxisService extends AxisService {

	/**
	 * Creates an AxisService for the given host and wsdl definition
	 * 
	 * @param host
	 *            The host to create the client side service for
	 */
	public static AxisService createClientSideAxisService(SOAPHost host, Definition wsdlDefinition,
			QName wsdlServiceName, String portName, Options options) throws AxisFault {
		WSDL11ToAxisServiceBuilder serviceBuilder = new WSDL11ToAxisServiceBuilder(wsdlDefinition, wsdlServiceName,
				portName);

		// Schemas referenced by the WSDL are fetched through a client created for this host.
		HttpClient client = HttpClientHelper.createHttpClient(host);
		serviceBuilder.setCustomResolver(SOAPHostAxisService.createSOAPHostURIResolver(client));
		// Builds the client-side view of the service.
		serviceBuilder.setServerSide(false);

		AxisService axisService = serviceBuilder.populateService();
		// Null when no endpoint matches the endpoint name. The options are then left unchanged.
		AxisEndpoint axisEndpoint = axisService.getEndpoints().get(axisService.getEndpointName());
		// This may be null
		if (axisEndpoint != null) {
			options.setTo(new EndpointReference(axisEndpoint.getEndpointURL()));
			// The SOAP version URI is taken from the binding's "wsoap:version" property.
			options.setSoapVersionURI((String) axisEndpoint.getBinding().getProperty("wsoap:version"));
		}

		return axisService;
	}

	/**
	 * A <code>URIResolver</code> that fetches schemas through the given client using the
	 * <code>HttpClientHelper</code>.
	 * 
	 * @param client
	 *            The client used to fetch the schemas
	 */
	private static URIResolver createSOAPHostURIResolver(final HttpClient client) {

		// One for each resolver, that is for each host's service being built. It maps a schema
		// location to the base URI used for it, so a later import that names that location as its
		// base can be resolved.
		final Map<String, String> schemaLocationBase = new HashMap<String, String>();

		return new URIResolver() {

			@Override
			public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {

				try {
					String fullUri = null;
					if (StringUtils.isNotEmpty(baseUri) && isAbsolute(baseUri)) {
						fullUri = new URI(baseUri).resolve(new URI(schemaLocation)).toString();
						schemaLocationBase.put(schemaLocation, baseUri);
						return new InputSource(HttpClientHelper.getContentAsInputStream(client, fullUri));
					} else if (isAbsolute(schemaLocation)) {
						fullUri = schemaLocation;
						// add this base, cuz the next schemaLocation may be relative to this
						schemaLocation = StringUtils.substringAfterLast(schemaLocation, "/");
						baseUri = StringUtils.substringBeforeLast(fullUri, "/");
						schemaLocationBase.put(schemaLocation, baseUri);
						return new InputSource(HttpClientHelper.getContentAsInputStream(client, fullUri));
					} else {
						// Relative or empty base: the base is used as a key, since it may name a
						// schema whose own base was recorded earlier.
						String cachedBaseURI = schemaLocationBase.get(baseUri);
						if (cachedBaseURI != null) {
							fullUri = new URI(cachedBaseURI).resolve(new URI(schemaLocation)).toString();
							if (schemaLocation.startsWith("/")) {
								// The key is stored without a leading slash.
								schemaLocation = StringUtils.substringAfter(schemaLocation, "/");
							}
							schemaLocationBase.put(schemaLocation, cachedBaseURI);
						} else {
							if (schemaLocation != null && !schemaLocation.startsWith("/")) {
								schemaLocation = "/" + schemaLocation;
							}
							HostConfiguration hostConfiguration = client.getHostConfiguration();
							// Fallback order: the client's host URL, then the base URI, then the
							// bare location.
							if (StringUtils.isNotEmpty(hostConfiguration.getHostURL())) {
								fullUri = new URI(hostConfiguration.getHostURL()).resolve(new URI(schemaLocation))
										.toString();
							} else if (StringUtils.isNotEmpty(baseUri)) {
								fullUri = new URI(baseUri).resolve(new URI(schemaLocation)).toString();
							} else {
								fullUri = schemaLocation;
							}
						}
						return new InputSource(HttpClientHelper.getContentAsInputStream(client, fullUri));
					}
				} catch (URISyntaxException e) {
					// resolveEntity declares no checked exceptions, so failures surface as
					// RuntimeException.
					throw new RuntimeException(e.getMessage(), e);
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		};
	}

	private static boolean isAbsolute(String uri) {
		// Only http and https count as absolute. Any other scheme takes the relative paths above.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

}
