/*
 * Checks that hosts added through SOAPPluginFactory are written to the workflow server as resource
 * elements and come back when a new factory with the same address and credentials loads them. Each
 * test uses its own nanoTime-suffixed address so that stored hosts do not mix, while one stub SOAP
 * service serves the WSDL for the whole class. storedContents reads what was written straight from
 * the server client, and names summarises what a factory loads. The tests cover adding, updating,
 * removing, property access and refused inputs that must leave nothing stored.
 */
package com.vmware.o11n.plugin.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.util.UserToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubhost.StubSOAPService;

/**
 * The plug-in's start stores hosts in the workflow server and loads them again.
 */
public class SOAPPluginFactoryTest {

    private static StubSOAPService service;

    @BeforeClass
    public static void start() {
        service = StubSOAPService.start(null, null);
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    /**
     * Summarises each loaded host as name:operation count, sorted so the comparison does not
     * depend on load order; the stub WSDL gives 4 operations.
     */
    private static List<String> names(SOAPPluginFactory plugin) throws SOAPException {
        List<String> names = new ArrayList<String>();
        for (SOAPHost host : plugin.findAllHosts()) {
            names.add(host.getName() + ":" + host.getOperationNames().size());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Reads the stored host resources directly through the server client on port 8230 of the
     * factory's address, bypassing the plug-in, and decodes each one as UTF-8 text.
     */
    private static List<String> storedContents(String server) throws Exception {
        VSOFactoryClient client = new VSOFactoryClient(false);
        client.connect(server + ":8230", new UserToken("user", "secret"));
        List<String> contents = new ArrayList<String>();
        for (ResourceElementCategory library : client.getRootResourceElementCategorys()) {
            for (ResourceElementCategory soap : client.getResourceElementCategorys(library)) {
                // Every category walked must be Library/SOAP, so any resource stored elsewhere
                // fails the test.
                assertEquals("Library/SOAP", library.getName() + "/" + soap.getName());
                for (ResourceElement element : soap.getResourceElements()) {
                    contents.add(new String(element.getResourceElementContent().getContent(), StandardCharsets.UTF_8));
                }
            }
        }
        return contents;
    }

    @Test
    public void hostsAreStoredLoadedUpdatedAndRemoved() throws Exception {
        String server = "start-" + System.nanoTime();
        SOAPPluginFactory plugin = new SOAPPluginFactory(server, "user", "secret");
        assertTrue(plugin.findAllHosts().isEmpty());
        // The local host reuses the WSDL text that the URL host downloaded, and it is renamed so
        // that both hosts show in the sorted names.
        SOAPHost byUrl = plugin.addHost(SOAPInvocationTest.newHost(service.getWsdlUrl(), null));
        SOAPHost local = SOAPInvocationTest.newHost(null, byUrl.getWsdlFileContent());
        local.setName("local");
        local = plugin.addHost(local);

        List<String> stored = storedContents(server);
        assertEquals(2, stored.size());
        // The stored content is the host serialized as XML, with the class name as the root
        // element.
        assertTrue(stored.get(0), stored.get(0).startsWith("<com.vmware.o11n.plugin.soap.SOAPHost>"));
        // A fresh factory loads both hosts back, each with all 4 operations.
        assertEquals("[local:4, stub:4]", names(new SOAPPluginFactory(server, "user", "secret")).toString());

        plugin = new SOAPPluginFactory(server, "user", "secret");
        SOAPHost changed = plugin.findHost(byUrl.getId());
        changed.setName("renamed");
        changed.setConnectionTimeout(5);
        changed.setRequestTimeout(7);
        // updateHost writes the changes, so the fresh factory below sees the new name and
        // timeouts.
        plugin.updateHost(changed);
        SOAPHost found = new SOAPPluginFactory(server, "user", "secret").findHost(byUrl.getId());
        assertEquals("renamed", found.getName());
        // the same host, as loaded by another start
        assertEquals(changed, found);
        assertEquals(changed.hashCode(), found.hashCode());
        assertEquals(5, found.getConnectionTimeout());
        assertEquals(7, found.getRequestTimeout());
        assertEquals(4, found.getOperations().size());

        // Removing a host deletes its stored resource too, leaving one host and one resource.
        plugin.removeHost(local.getId());
        assertEquals("[renamed:4]", names(new SOAPPluginFactory(server, "user", "secret")).toString());
        assertEquals(1, storedContents(server).size());
    }

    @Test
    public void updateFollowsANewWsdlAndRefusesOneThatDoesNotLoad() throws Exception {
        String server = "update-" + System.nanoTime();
        SOAPPluginFactory plugin = new SOAPPluginFactory(server, "user", "secret");
        StubSOAPService old = StubSOAPService.start(null, null);
        // The host is found again by id so that the update works on a loaded copy; the old service
        // then stops, so the update must load the WSDL from the new URI.
        SOAPHost host = plugin.findHost(plugin.addHost(SOAPInvocationTest.newHost(old.getWsdlUrl(), null)).getId());
        old.stop();
        host.setWsdlUri(service.getWsdlUrl());
        host = plugin.updateHost(host);
        SOAPRequest request = host.getOperation("getStatus").createSOAPRequest();
        request.setInParameter("orderId", "U1");
        assertEquals("SHIPPED:U1", host.getOperation("getStatus").invoke(request).getOutParameter("status"));
        // The endpoint from the new WSDL is stored, as a new factory reports it.
        assertEquals(service.getEndpointUrl(), new SOAPPluginFactory(server, "user", "secret").findHost(host.getId()).getPreferredEndpointURL());

        SOAPHost broken = plugin.findHost(host.getId());
        broken.setWsdlLocal(true);
        // The schema location is swapped for one the stub does not serve, so loading fails with a
        // 404 for missing.xsd.
        broken.setWsdlFileContent(host.getWsdlFileContent().replace("StubService?xsd=1", "missing.xsd"));
        try {
            plugin.updateHost(broken);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.xsd': HTTP/1.1 404"));
        }
        // The failed update leaves the stored host as it was: still the URL host, with 4
        // operations.
        SOAPHost stored = new SOAPPluginFactory(server, "user", "secret").findHost(host.getId());
        assertEquals(service.getWsdlUrl(), stored.getWsdlUri());
        assertEquals(4, stored.getOperations().size());
    }

    @Test
    public void hostIsAPropertyBean() throws Exception {
        String server = "bean-" + System.nanoTime();
        SOAPPluginFactory plugin = new SOAPPluginFactory(server, "user", "secret");
        SOAPHost host = plugin.findHost(plugin.addHost(SOAPInvocationTest.newHost(service.getWsdlUrl(), null)).getId());
        // getProperty resolves an operation name to the operation, as well as bean fields such as
        // name.
        assertEquals("getStatus", ((SOAPOperation) host.getProperty("getStatus")).getName());
        assertEquals("stub", host.getProperty("name"));
        // A double is cut to an int: 45.9 becomes 45, both through the getter and in
        // getProperties.
        host.setProperty("requestTimeout", 45.9);
        assertEquals(45, host.getRequestTimeout());
        assertEquals(service.getEndpointUrl(), host.getProperties().get("preferredEndpointURL"));
        // With no authentication set up, authenticationType reads as None.
        assertEquals("None", host.getProperties().get("authenticationType"));
        assertEquals(45, host.getProperties().get("requestTimeout"));
    }

    @Test
    public void harmlessMistakesStoreNothing() throws Exception {
        String server = "mistakes-" + System.nanoTime();
        SOAPPluginFactory plugin = new SOAPPluginFactory(server, "user", "secret");
        try {
            // A WSDL path that the stub does not serve raises IOException carrying the 404.
            plugin.addHost(SOAPInvocationTest.newHost(service.getWsdlUrl().replace("StubService", "missing"), null));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        try {
            // Content that is not a WSDL raises SOAPException instead.
            plugin.addHost(SOAPInvocationTest.newHost(null, "<html>no wsdl</html>"));
            fail();
        } catch (SOAPException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to load content of WSDL and its schemas!"));
        }
        // a WSDL server that never accepts: the download gives up after the host's connection timeout
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket first = new Socket(silent.getInetAddress(), silent.getLocalPort());
                Socket second = new Socket(silent.getInetAddress(), silent.getLocalPort())) {
            // The listening socket has a backlog of 1, never accepts and already holds two
            // connections, so the download gets no answer and has to rely on the timeout.
            SOAPHost host = SOAPInvocationTest.newHost("http://127.0.0.1:" + silent.getLocalPort() + "/x?wsdl", null);
            host.setConnectionTimeout(1);
            long start = System.nanoTime();
            try {
                plugin.addHost(host);
                fail();
            } catch (IOException e) {
                // 20_000_000_000 ns is 20 s, so the download must give up well within that time
                // instead of waiting on the silent socket.
                assertTrue(e.toString(), System.nanoTime() - start < 20_000_000_000L);
            }
        }
        // None of the failed adds stored anything, and an unknown id finds null instead of
        // throwing.
        assertTrue(storedContents(server).isEmpty());
        assertNull(plugin.findHost("unknown"));
    }
}
