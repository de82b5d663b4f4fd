package com.vmware.o11n.plugin.soap.axis2;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.CommonsHTTPTransportSender;

/**
 * HTTP transport sender handed to Axis2 through the invocation options. Axis2 never initializes a
 * sender given that way, so it initializes itself from the message's transport description before
 * its first send.
 */
public class CustomCommonHTTPTransportSender extends CommonsHTTPTransportSender {

    private boolean initialized = false;

    @Override
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
        synchronized (this) {
            if (!initialized) {
                init(msgContext.getConfigurationContext(), msgContext.getTransportOut());
                initialized = true;
            }
        }
        return super.invoke(msgContext);
    }
}
