/*
 * Exercises the SOAP plug-in end to end against a stub SOAP service that is started once for the
 * class. One host is added from the service's WSDL URL, and every test shares it. Tests read the
 * operations' parameter and header names and templates, build requests through dotted names, array
 * indices and attribute calls, invoke them and read the answers back. Interceptors, faults,
 * endpoint overrides and refused inputs are checked on the same host, and the stub is stopped
 * after all tests have run.
 */
package com.vmware.o11n.plugin.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.o11n.plugin.soap.interceptors.SOAPInterceptor;
import com.vmware.o11n.plugin.soap.scripting.DynamicInParameter;
import com.vmware.o11n.plugin.soap.scripting.DynamicOutParameter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubhost.StubSOAPProvider;
import stubhost.StubSOAPService;

/**
 * Hosts added through the plug-in's start on the stub SOAP host.
 */
public class SOAPInvocationTest {

    private static StubSOAPService service;
    /**
     * The nanoTime suffix makes the factory's server address differ from run to run and from the
     * addresses used by the other test classes.
     */
    private static final String server = "invocation-" + System.nanoTime();
    private static SOAPPluginFactory plugin;
    /**
     * Shared by the tests; the endpoint test overrides the address only on a copy got from
     * findHost, which leaves this instance as it was loaded.
     */
    private static SOAPHost host;

    @BeforeClass
    public static void start() throws Exception {
        service = StubSOAPService.start(null, null);
        plugin = new SOAPPluginFactory(server, "user", "secret");
        // addHost loads the WSDL from the URL and returns the host whose operations the tests use;
        // the null content makes it a URL host.
        host = plugin.addHost(newHost(service.getWsdlUrl(), null));
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /**
     * Builds an unsaved host named stub: passing content makes it a local-WSDL host, and passing
     * only a URI makes it a URL host. SOAPPluginFactoryTest reuses it.
     */
    static SOAPHost newHost(String wsdlUri, String wsdlContent) {
        SOAPHost newHost = new SOAPHost();
        newHost.setName("stub");
        newHost.setWsdlUri(wsdlUri);
        newHost.setWsdlLocal(wsdlContent != null);
        newHost.setWsdlFileContent(wsdlContent);
        return newHost;
    }

    @Test
    public void urlAndLocalWsdlListTheSameOperationsAndParameters() throws Exception {
        // The second host is built from the WSDL text that the URL host downloaded, so both must
        // expose the same operations, parameters and headers.
        SOAPHost local = plugin.addHost(newHost(null, host.getWsdlFileContent()));
        for (SOAPHost h : Arrays.asList(host, local)) {
            List<String> names = h.getOperationNames();
            // Sorted because the test does not rely on the order getOperationNames returns; the
            // parameter lists below are compared in their given order.
            Collections.sort(names);
            assertEquals(Arrays.asList("cancelOrder", "countNodes", "getStatus", "placeOrder"), names);
            SOAPOperation op = h.getOperation("placeOrder");
            // Names follow the path notation used throughout. Dots walk into child elements, []
            // marks a repeated element's template and (sku) marks an attribute, so items[](sku) is
            // the sku attribute of each item.
            assertEquals(Arrays.asList("customer.name", "customer.address.city", "items[](sku)", "items[].name",
                    "items[].quantity", "items[].price", "priority", "currency", "channel", "orderDate", "express"),
                    op.getInParameters());
            assertEquals(Arrays.asList("clientInfo(version)", "clientInfo.clientId"), op.getInHeaders());
        }
        SOAPOperation op = local.getOperation("placeOrder");
        // The facet checks run on the local host only; a concrete index such as items[0] resolves
        // to the item template as well.
        assertEquals(Arrays.asList("LOW", "NORMAL", "HIGH"), op.getInParameterTemplate("priority").getPredefinedValues());
        assertEquals("EUR", op.getInParameterTemplate("currency").getDefaultValue());
        assertEquals("WEB", op.getInParameterTemplate("channel").getFixedValue());
        assertTrue(op.getInParameterTemplate("items[0].name").isMandatory());
        assertFalse(op.getInParameterTemplate("express").isMandatory());
        assertTrue(op.getOutParameters().contains("lines[](sku)"));
        assertEquals(Arrays.asList("trace(requestId)", "trace.echo", "trace.length"),
                host.getOperation("getStatus").getOutHeaders());
        // recursion, choice, group and extension
        SOAPOperation count = host.getOperation("countNodes");
        assertEquals(Arrays.asList("tree.name", "all", "maxDepth", "label", "options.prefix", "options.separator"),
                count.getInParameters());
        // tree.child.child.name is not among the listed names, yet it resolves through the
        // recursive type to a string leaf.
        assertEquals("string", count.getInParameterTemplate("tree.child.child.name").getType());
    }

    @Test
    public void invokeSendsParametersAndHeadersAndReadsTheAnswer() throws Exception {
        SOAPOperation op = host.getOperation("placeOrder");
        SOAPRequest request = op.createSOAPRequest();
        request.setInParameter("customer.name", "Ada");
        request.setInParameter("customer.address.city", "Zurich");
        request.setInParameter("items[0].name", "pen");
        // This quantity is given as a double and the next one as an int; both are accepted for the
        // same element.
        request.setInParameter("items[0].quantity", 2.0);
        request.setInParameter("items[0].price", "1.50");
        // Attributes of an array element are set on the indexed path, not on a child field.
        request.addInParameterAttribute("items[0]", "sku", "P1");
        request.setInParameter("items[1].name", "ink");
        request.setInParameter("items[1].quantity", 3);
        request.setInParameter("items[1].price", "2.25");
        request.addInParameterAttribute("items[1]", "sku", "I2");
        request.setInParameter("orderDate", "2026-12-16T10:00:00");
        request.setInHeader("clientInfo.clientId", "c42");
        request.addInHeaderAttribute("clientInfo", "version", "7");
        // setProperty on a top-level name sets the same in parameter as setInParameter does; the
        // answer's priority HIGH confirms it.
        request.setProperty("priority", "HIGH");
        request.setProperty("express", Boolean.TRUE);

        SOAPResponse response = op.invoke(request);
        assertEquals("ORD-c42-2", response.getOutParameterAttribute("confirmation", "id"));
        assertEquals("EXPRESS", response.getOutParameter("confirmation.status"));
        assertEquals("ADA", response.getOutParameter("customerName"));
        assertEquals("Zurich", response.getOutParameter("city"));
        assertEquals("7", response.getOutParameter("clientVersion"));
        // With quantities 2 and 3 at prices 1.50 and 2.25, the expected total is 2 x 1.50 + 3 x
        // 2.25 = 3.00 + 6.75 = 9.75. It comes back as a BigDecimal, and itemCount is 2.
        assertEquals(2, response.getOutParameter("itemCount"));
        assertEquals(new BigDecimal("9.75"), response.getOutParameter("total"));
        assertEquals("HIGH", response.getOutParameter("priority"));
        // Neither currency nor channel was set: EUR comes from the schema default and WEB from the
        // fixed value seen in the templates above.
        assertEquals("EUR", response.getOutParameter("currency"));
        assertEquals("WEB", response.getOutParameter("channel"));
        assertEquals("I2", response.getOutParameterAttribute("lines[1]", "sku"));
        assertTrue(response.getOutParameters().contains("lines[1].amount"));
        // Read as a property, the repeated out element comes back as an array of
        // DynamicOutParameter whose fields are read through getProperty.
        Object[] lines = (Object[]) response.getProperty("lines");
        assertEquals("3 x ink", ((DynamicOutParameter) lines[1]).getProperty("text"));
        // a second array under the same parent counts from 0
        assertTrue(response.getOutParameters().containsAll(Arrays.asList("warnings[0]", "warnings[1]")));
        assertEquals("I2 reserved", response.getOutParameter("warnings[1]"));
        assertEquals(Arrays.asList("P1 reserved", "I2 reserved"), Arrays.asList((Object[]) response.getProperty("warnings")));
        // A blank name counts as empty, so reading an out parameter or header by it raises
        // SOAPException instead of returning null.
        try {
            response.getOutParameter(" ");
            fail();
        } catch (SOAPException e) {
            assertEquals("Empty parameter name is not allowed!", e.getMessage());
        }
        try {
            response.getOutHeader(" ");
            fail();
        } catch (SOAPException e) {
            assertEquals("Empty header name is not allowed!", e.getMessage());
        }

        // a raw XML header and nested dynamic properties
        request = op.createSOAPRequest();
        // The raw header is given as a complete XML element in the stub's namespace in place of
        // setInHeader; the answer's clientId shows that it was sent.
        request.addRawHeader("<t:clientInfo xmlns:t=\"" + StubSOAPProvider.NS + "\"><t:clientId>raw</t:clientId></t:clientInfo>");
        ((DynamicInParameter) request.getProperty("customer")).setProperty("name", "Bob");
        request.setInParameter("items[0].name", "cup");
        request.setInParameter("items[0].quantity", 1);
        request.setInParameter("items[0].price", "4");
        request.setInParameter("orderDate", "2026-12-16T10:00:00");
        response = op.invoke(request);
        assertEquals("raw", response.getOutParameter("clientId"));
        assertEquals("BOB", response.getOutParameter("customerName"));

        request = host.getOperation("getStatus").createSOAPRequest();
        request.setInParameter("orderId", "A17");
        // The X-Status HTTP header picks the state the stub reports, so the expected status is
        // HELD:A17.
        request.setHttpHeader("X-Status", "HELD");
        response = host.getOperation("getStatus").invoke(request);
        // undeclared elements at the top of the header and the body come as any parameters
        assertEquals(Arrays.asList("trace.echo", "trace.length", "any"), response.getOutHeaders());
        assertTrue(response.getOutHeader("any").toString().contains(">stub</srv:served-by>"));
        assertEquals("71A", response.getOutHeader("trace.echo"));
        assertEquals("A17", response.getOutHeaderAttribute("trace", "requestId"));
        assertEquals("HELD:A17", response.getOutParameter("status"));
        assertEquals(Arrays.asList("status", "any"), response.getOutParameters());
        // each call sends its own HTTP headers only
        request.setHttpHeader("X-Status", "LOST");
        assertEquals("LOST:A17", host.getOperation("getStatus").invoke(request).getOutParameter("status"));
        // Clearing the request's header map means no X-Status is sent, and the status falls back
        // to SHIPPED.
        request.getHttpHeaders().clear();
        assertEquals("SHIPPED:A17", host.getOperation("getStatus").invoke(request).getOutParameter("status"));

        // elements go in the schema's order around a choice and a group; an extended type writes its base first
        request = host.getOperation("countNodes").createSOAPRequest();
        // separator is set before prefix, so the check below shows that sending follows the schema
        // and not the order of the calls.
        request.setInParameter("tree.name", "root");
        request.setInParameter("all", true);
        request.setInParameter("label", "L");
        request.setInParameter("options.separator", "/");
        request.setInParameter("options.prefix", ">");
        StringBuilder sent = new StringBuilder();
        SOAPInterceptor capture = new SOAPInterceptor();
        // The body handler records the body and returns it unchanged: sent is empty before the
        // call, so the returned text equals the body.
        capture.setRequestBodyInterceptor(body -> sent.append(body).toString());
        // The expected value is the prefix > followed by the tree name root.
        assertEquals(">root", host.getOperation("countNodes").invoke(request, capture).getOutParameter("names"));
        assertTrue(sent.toString(), sent.indexOf("prefix>") < sent.indexOf("separator>"));
        // (?s) lets . cross line breaks, so the pattern only checks that tree, all, label and
        // options appear in that order, whatever their namespace prefix.
        assertTrue(sent.toString(), sent.toString().matches("(?s).*:tree[ >].*:all[ >].*:label[ >].*:options[ >].*"));
    }

    @Test
    public void interceptorRewritesRequestAndResponseHeadersAndBodies() throws Exception {
        SOAPOperation op = host.getOperation("placeOrder");
        SOAPRequest request = op.createSOAPRequest();
        // The header value c1 and the body value Ada are set so that the request handlers can be
        // seen rewriting them: the answer must report c2 and EVE.
        request.setInHeader("clientInfo.clientId", "c1");
        request.setInParameter("customer.name", "Ada");
        request.setInParameter("items[0].name", "pen");
        request.setInParameter("items[0].quantity", 1);
        request.setInParameter("items[0].price", "2");
        request.addInParameterAttribute("items[0]", "sku", "P1");
        request.setInParameter("orderDate", "2026-12-16T10:00:00");
        SOAPInterceptor interceptor = new SOAPInterceptor();
        // Request handlers receive the serialized header and body as strings and return the text
        // to send.
        interceptor.setRequestHeaderInterceptor(header -> header.replace(">c1<", ">c2<"));
        interceptor.setRequestBodyInterceptor(body -> body.replace(">Ada<", ">Eve<"));
        // Without express the answer carries STANDARD, which this handler turns into SLOW before
        // the answer is parsed.
        interceptor.setResponseBodyInterceptor(body -> body.replace("STANDARD", "SLOW"));
        // this answer has no SOAP header: the handler gets and gives back an empty string
        interceptor.setResponseHeaderInterceptor(header -> header);
        SOAPResponse response = op.invoke(request, interceptor);
        assertEquals("c2", response.getOutParameter("clientId"));
        assertEquals("EVE", response.getOutParameter("customerName"));
        assertEquals("SLOW", response.getOutParameter("confirmation.status"));

        request = host.getOperation("getStatus").createSOAPRequest();
        request.setInParameter("orderId", "A17");
        interceptor = new SOAPInterceptor();
        // The echo 71A is the order id A17 backwards; replacing it in the header text shows that
        // response headers are parsed after the handler has run.
        interceptor.setResponseHeaderInterceptor(header -> header.replace("71A", "echoed"));
        interceptor.setResponseBodyInterceptor(body -> "undefined");
        response = host.getOperation("getStatus").invoke(request, interceptor);
        assertEquals("echoed", response.getOutHeader("trace.echo"));
        // A body handler that answers undefined does not wipe the answer: the status is still read
        // and ends with the order id.
        assertTrue(response.getOutParameter("status").toString().endsWith(":A17"));
    }

    @Test
    public void faultBecomesSOAPExceptionWithReasonAndDetail() throws Exception {
        SOAPOperation op = host.getOperation("cancelOrder");
        SOAPRequest request = op.createSOAPRequest();
        // cancelOrder is answered with a SOAP fault, and the exception message carries both the
        // fault reason and its detail element as XML.
        request.setInParameter("orderId", "X9");
        try {
            op.invoke(request);
            fail();
        } catch (SOAPException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Refused: X9"));
            assertTrue(e.getMessage(), e.getMessage().contains("<tns:orderId>X9</tns:orderId>"));
        }
    }

    @Test
    public void preferredEndpointIsTheSoap11AddressAndCanBeOverridden() throws Exception {
        // The preferred endpoint defaults to the service's endpoint address taken from the WSDL.
        assertEquals(service.getEndpointUrl(), host.getPreferredEndpointURL());
        StubSOAPService other = StubSOAPService.start(null, null);
        // findHost returns a separate copy, so the override below touches neither the shared host
        // nor the stored one.
        SOAPHost moved = plugin.findHost(host.getId());
        moved.setPreferredEndpointURL(other.getEndpointUrl());
        SOAPRequest request = moved.getOperation("getStatus").createSOAPRequest();
        request.setInParameter("orderId", "C3");
        assertEquals("SHIPPED:C3", moved.getOperation("getStatus").invoke(request).getOutParameter("status"));
        // other copies and other starts keep the WSDL's address
        SOAPHost again = new SOAPPluginFactory(server, "user", "secret").findHost(host.getId());
        // Once the second service stops, the copy with the override fails to connect, which shows
        // that its calls went to that service.
        other.stop();
        try {
            moved.getOperation("getStatus").invoke(request);
            fail();
        } catch (SOAPException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
        }
        // Both a fresh copy from this factory and the copy from a new factory still point at the
        // first service and get an answer from it.
        for (SOAPHost copy : Arrays.asList(plugin.findHost(host.getId()), again)) {
            assertEquals(service.getEndpointUrl(), copy.getPreferredEndpointURL());
            assertEquals("SHIPPED:C3", copy.getOperation("getStatus").invoke(request).getOutParameter("status"));
        }
    }

    @Test
    public void harmlessMistakesAreRefused() throws Exception {
        SOAPRequest request = host.getOperation("placeOrder").createSOAPRequest();
        try {
            // Unknown child names are refused at once, and the message names only the last
            // segment, nickname, not the full path.
            request.setInParameter("customer.nickname", "x");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unrecognized parameter name: nickname", e.getMessage());
        }
        request.setInParameter("customer.name", "x");
        try {
            // items[1] is refused because this request has no items[0] yet.
            request.setInParameter("items[1].name", "x");
            fail();
        } catch (IndexOutOfBoundsException e) {
            assertEquals("Specified index:1 is not valid!", e.getMessage());
        }
        try {
            request.setInParameter(" ", "x");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Parameter name cannot be null or empty!", e.getMessage());
        }
        try {
            // Templates refuse the same unknown name, but with SOAPException instead of
            // IllegalArgumentException.
            host.getOperation("placeOrder").getInParameterTemplate("customer.nickname");
            fail();
        } catch (SOAPException e) {
            assertEquals("Unrecognized parameter name: nickname", e.getMessage());
        }
        try {
            // Blank WSDL content is refused before any loading takes place.
            plugin.addHost(newHost(null, " "));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("WSDL content is not allowed to be empty!", e.getMessage());
        }
    }
}
