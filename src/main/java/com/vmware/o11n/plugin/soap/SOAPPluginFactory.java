package com.vmware.o11n.plugin.soap;

import ch.dunes.util.UserToken;

import com.vmware.o11n.plugin.sdk.ssl.HttpClient3PluginSSLSocketFactory;
import com.vmware.o11n.plugin.soap.axis2.Axis2SOAPAdaptor;
import com.vmware.o11n.plugin.soap.axis2.HostDefinitionCacheManager;
import com.vmware.o11n.plugin.soap.httpclient.HttpClientHelper;
import com.vmware.o11n.plugin.soap.workflow.WorkflowBuilderAdaptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
     * Fetches the WSDL unless it is local, refuses it if it does not parse, then stores the host.
     */
    public SOAPHost addHost(SOAPHost host) throws IOException, SOAPException {
        if (!host.getWsdlLocal()) {
            HttpClientHelper.downloadWsdlToHost(host);
        }
        new Axis2SOAPAdaptor(host).validateWSDL();
        hostDAO.update(host);
        return activate(repository.addHost(host));
    }

    public SOAPHost updateHost(SOAPHost host) throws IOException {
        HostDefinitionCacheManager.getSingleInstance().invalidateCache(host.getId());
        host.resetSOAPAdaptor();
        if (!host.getWsdlLocal()) {
            HttpClientHelper.downloadWsdlToHost(host);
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

    private SOAPHost activate(SOAPHost host) {
        return host.activate(vcoServer, vcoUsername, vcoPassword,
                new WorkflowBuilderAdaptor(vcoServer, vcoUsername, vcoPassword));
    }
}
