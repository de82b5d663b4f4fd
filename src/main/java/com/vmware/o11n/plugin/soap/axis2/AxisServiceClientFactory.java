/*
 * Builds an Axis2 ServiceClient from the given Options, reporting failures as AxisFault.
 */
package com.vmware.o11n.plugin.soap.axis2;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;

public interface AxisServiceClientFactory {
    ServiceClient createServiceClient(Options options) throws AxisFault;
}
