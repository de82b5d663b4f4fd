/*
 * Contract for storing SOAPHost objects: list, save or update, remove, and release the storage
 * connection.
 */
package com.vmware.o11n.plugin.soap;

import java.io.IOException;
import java.util.List;

/**
 * Interface describing host manager component.
 * 
 */
public interface HostDAO {

    void destroy();

    void update(SOAPHost host) throws IOException;

    void remove(SOAPHost host) throws IOException;

    List<SOAPHost> getAll() throws IOException;
}
