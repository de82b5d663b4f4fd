package com.vmware.o11n.plugin.soap;

import ch.dunes.util.UserToken;

import com.vmware.o11n.plugin.sdk.ssl.HttpClient3PluginSSLSocketFactory;
import com.vmware.o11n.plugin.soap.auth.Authentication;
import com.vmware.o11n.plugin.soap.axis2.Axis2SOAPAdaptor;
import com.vmware.o11n.plugin.soap.axis2.HostDefinitionCacheManager;
import com.vmware.o11n.plugin.soap.httpclient.HttpClientHelper;
import com.vmware.o11n.plugin.soap.workflow.WorkflowBuilderAdaptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The plug-in's start, created by the workflow server with its address and the user's name and
 * password: it loads the stored hosts and adds, updates, removes and finds them.
 */
public class SOAPPluginFactory {

    private final String vcoServer;
    private final String vcoUsername;
    private final String vcoPassword;
    private final HostDAO hostDAO;
    private final SOAPHostRepository repository = new SOAPHostRepository();

    public SOAPPluginFactory(String vcoServer, String vcoUsername, String vcoPassword) throws IOException {
        this.vcoServer = vcoServer;
        this.vcoUsername = vcoUsername;
        this.vcoPassword = vcoPassword;
        // WSDL downloads over HTTPS trust the server's certificates and check the host name
        HttpClient3PluginSSLSocketFactory.registerHttpsProtocol();
        this.hostDAO = new ResourcesHostDAOImpl(vcoServer, new UserToken(vcoUsername, vcoPassword));
        repository.replaceContent(hostDAO.getAll());
    }

    /**
     * Loads the WSDL, then stores the host.
     */
    public SOAPHost addHost(SOAPHost host) throws IOException, SOAPException {
        loadWsdl(host);
        hostDAO.update(host);
        return activate(repository.addHost(host));
    }

    /**
     * Loads the WSDL, then stores the host. A host whose WSDL changed calls the new WSDL's endpoint.
     */
    public SOAPHost updateHost(SOAPHost host) throws IOException, SOAPException {
        HostDefinitionCacheManager.getSingleInstance().invalidateCache(host.getId());
        host.resetSOAPAdaptor();
        loadWsdl(host);
        SOAPHost stored = repository.getHost(host.getId());
        if (stored != null && !StringUtils.equals(stored.getWsdlFileContent(), host.getWsdlFileContent())) {
            host.setPreferredEndpointURL(null);
        }
        repository.updateHost(host);
        hostDAO.update(host);
        return activate(host);
    }

    public void removeHost(String id) throws IOException {
        SOAPHost host = repository.removeHost(id);
        if (host != null) {
            hostDAO.remove(host);
        }
        HostDefinitionCacheManager.getSingleInstance().invalidateCache(id);
    }

    /**
     * @return the host activated for this user, or null for an unknown id
     */
    public SOAPHost findHost(String id) {
        SOAPHost host = repository.getHost(id);
        return host == null ? null : activate(host);
    }

    public List<SOAPHost> findAllHosts() {
        List<SOAPHost> hosts = new ArrayList<SOAPHost>();
        for (SOAPHost host : repository.getHosts()) {
            hosts.add(activate(host));
        }
        return hosts;
    }

    /**
     * Fetches the WSDL unless it is local and refuses it if it or a schema it imports does not
     * load. Both go with the authentication that the host's calls use for this start's user.
     */
    private void loadWsdl(SOAPHost host) throws IOException, SOAPException {
        Authentication stored = host.getAuthentication();
        host.setAuthentication(host.getActiveAuthentication(vcoUsername, vcoPassword));
        try {
            if (!host.getWsdlLocal()) {
                HttpClientHelper.downloadWsdlToHost(host);
            }
            new Axis2SOAPAdaptor(host).validateWSDL();
        } finally {
            host.setAuthentication(stored);
        }
    }

    private SOAPHost activate(SOAPHost host) {
        return host.activate(vcoServer, vcoUsername, vcoPassword,
                new WorkflowBuilderAdaptor(vcoServer, vcoUsername, vcoPassword));
    }
}
