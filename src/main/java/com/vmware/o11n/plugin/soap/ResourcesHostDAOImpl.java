/*
 * Persists SOAPHost objects as UTF-8 XML resource elements under a SOAP category nested in a
 * Library root category, through a lazily opened VSOFactoryClient. Every public call except
 * destroy runs ensureFactory first, because the private helpers use factory without a null check.
 * update inserts or reuses an element and writes the host's element id back onto the host. getAll
 * reconnects, decodes every element in the category and re-saves hosts whose convert() reports a
 * change. remove deletes the element by the stored id.
 */
package com.vmware.o11n.plugin.soap;

import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Impl uses the vCO resource elements to store host information.
 * 
 */
public class ResourcesHostDAOImpl implements HostDAO {

    private static final Logger log = LoggerFactory.getLogger(ResourcesHostDAOImpl.class);

    public static final String SOAP_CATEGORY = "SOAP";
    public static final String LIBRARY_CATEGORY = "Library";

    /**
     * Appended to vcoAdress on connect, so the address must carry no port: a host "srv" becomes
     * "srv:8230".
     */
    public static final String VCO_DEFAULT_PORT = ":8230";

    private UserToken userToken;

    private String vcoAdress;

    /**
     * Null until ensureFactory connects, and set back to null by destroy.
     */
    private VSOFactoryClient factory;

    public ResourcesHostDAOImpl(String vcoAdress, UserToken userToken) {
        this.vcoAdress = vcoAdress;
        this.userToken = userToken;
    }

    /**
     * The client is assigned to the field only after connect succeeds, so if connect throws,
     * factory stays null and the next call tries again.
     */
    private void ensureFactory() throws RemoteException, LoginException, DunesServerException {
        if (factory == null) {
            VSOFactoryClient client = new VSOFactoryClient(false);
            client.connect(vcoAdress + VCO_DEFAULT_PORT, userToken);
            client.setCacheEnabled(false);
            client.setNotificationEnabled(false);
            factory = client;
        }
    }

    /**
     * Inserts a new element named after the host id, with no content yet, and returns the server's
     * copy, whose id the caller stores.
     */
    private ResourceElement getTargetResource(String id) throws RemoteException, DunesServerException, LoginException {
        ResourceElementCategory cat = getTargetCategory();
        ResourceElement target = new ResourceElement(null, null);
        target.setResourceElementCategory(cat);
        target.setName(id);
        // the content is XML written by XStream
        target.setMimeType("text/xml");
        target.setContentSize(0);
        target = factory.insertResourceElement(target);
        return target;
    }

    /**
     * Finds or creates Library, then SOAP beneath it, comparing exact names and taking the first
     * match. After each insert the list is read again to pick up the server's instance. If that
     * re-read finds nothing, the locally built object is kept.
     */
    private ResourceElementCategory getTargetCategory() throws RemoteException, LoginException, DunesServerException {

        ResourceElementCategory library = null;

        for (ResourceElementCategory resourceElementCategory : factory.getRootResourceElementCategorys()) {
            if (resourceElementCategory.getName().equals(LIBRARY_CATEGORY)) {
                library = resourceElementCategory;
                break;
            }
        }

        if (library == null) {
            library = new ResourceElementCategory(null, null);
            library.setName(LIBRARY_CATEGORY);
            factory.insertResourceElementCategory(library);
            for (ResourceElementCategory resourceElementCategory : factory.getRootResourceElementCategorys()) {
                if (resourceElementCategory.getName().equals(LIBRARY_CATEGORY)) {
                    library = resourceElementCategory;
                    break;
                }
            }
        }

        ResourceElementCategory soapCategory = null;

        for (ResourceElementCategory resourceElementCategory : factory.getResourceElementCategorys(library)) {
            if (resourceElementCategory.getName().equals(SOAP_CATEGORY)) {
                soapCategory = resourceElementCategory;
                break;
            }
        }

        if (soapCategory == null) {
            soapCategory = new ResourceElementCategory(null, null);
            soapCategory.setName(SOAP_CATEGORY);
            soapCategory.setParentResourceElementCategory(library);
            factory.insertResourceElementCategory(soapCategory);
            for (ResourceElementCategory resourceElementCategory : factory.getResourceElementCategorys(library)) {
                if (resourceElementCategory.getName().equals(SOAP_CATEGORY)) {
                    soapCategory = resourceElementCategory;
                    break;
                }
            }
        }

        return soapCategory;
    }

    private byte[] convertHostToBytes(SOAPHost host) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter out = new OutputStreamWriter(baos, "UTF-8");
        newXStream().toXML(host, out);
        // The writer buffers characters; without the flush, the byte array could miss the end of
        // the XML.
        out.flush();
        return baos.toByteArray();
    }

    /**
     * Built per call with XStream's default security, allowing only types in SOAPHost's package
     * and its subpackages.
     */
    private XStream newXStream() {
        XStream xstream = new XStream();
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypesByWildcard(new String[] { SOAPHost.class.getPackage().getName() + ".**" });
        return xstream;
    }

    /**
     * Converts a byte[] back to a SOAPHost
     */
    private SOAPHost convertBytesToHost(byte[] bytes) throws IOException {
        final Reader inReader = new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8");
        // The cast throws ClassCastException if the root XML object is not a SOAPHost.
        return (SOAPHost) newXStream().fromXML(inReader);
    }

    @Override
    public void destroy() {
        // Does nothing when not connected; the finally clears factory even when disconnect throws,
        // so the next call reconnects.
        if (factory != null) {
            try {
                factory.disconnect();
            } catch (RemoteException e) {
                log.warn("exception thrown while trying to destroy", e);
            } catch (DunesServerException e) {
                log.warn("exception thrown while trying to destroy", e);
            } finally {
                factory = null;
            }
        }
    }

    @Override
    public void update(SOAPHost host) throws IOException {
        try {
            // make sure the connection is alive
            ensureFactory();

            // A host without a resource id gets a new element.
            if (host.getResourceId() == null) {

                // make sure that there is a resource to store the host-resource binding
                ResourceElement targetResource = getTargetResource(host.getId());
                host.setResourceId(targetResource.getId());
                saveHostToResource(host, targetResource);
            } else {
                // first make sure that there is a resource to store the host-resource binding
                ResourceElement targetResource = factory.getResourceElementForId(host.getResourceId());
                // The stored id may point to an element that no longer exists; a new element is
                // then created.
                if (targetResource == null) {
                    targetResource = getTargetResource(host.getId());
                }
                // Renaming keeps the element name equal to the current host id.
                targetResource.setName(host.getId());
                // Reassigned because the element may have just been replaced.
                host.setResourceId(targetResource.getId());
                saveHostToResource(host, targetResource);
            }
        } catch (DunesServerException e) {
            throw new IOException(e);
        } catch (LoginException e) {
            throw new IOException(e);
        }
    }

    private void saveHostToResource(SOAPHost host, ResourceElement targetResource) throws IOException, RemoteException,
            DunesServerException {
        targetResource.getResourceElementContent().setContent(convertHostToBytes(host));
        factory.updateResourceElementWithContent(targetResource, targetResource.getResourceElementContent());
    }

    @Override
    public void remove(SOAPHost host) throws IOException {
        try {
            // make sure the connection is alive
            ensureFactory();
            // An id with no matching element is silently ignored.
            ResourceElement resourceElementForId = factory.getResourceElementForId(host.getResourceId());
            if (resourceElementForId != null) {
                factory.deleteResourceElement(resourceElementForId);
            }
        } catch (DunesServerException e) {
            throw new IOException(e);
        } catch (LoginException e) {
            throw new IOException(e);
        }
    }

    @Override
    public List<SOAPHost> getAll() throws IOException {
        // reset the connection
        destroy();

        try {
            // make sure the connection is alive (again)
            ensureFactory();

            List<SOAPHost> res = new ArrayList<SOAPHost>();
            // getTargetCategory creates the categories when they are missing, so the first listing
            // on an empty server creates them and returns an empty list.
            for (ResourceElement re : getTargetCategory().getResourceElements()) {
                try {
                    byte[] bytes = re.getResourceElementContent().getContent();
                    SOAPHost host = convertBytesToHost(bytes);
                    if (host.convert()) {
                        // persist the converted host
                        update(host);
                    }
                    res.add(host);
                } catch (Exception e) {
                    log.error("Cannot create host from resource " + re.getName(), e);
                }
            }
            return res;
        } catch (DunesServerException e) {
            throw new IOException(e);
        } catch (LoginException e) {
            throw new IOException(e);
        }
    }

}
