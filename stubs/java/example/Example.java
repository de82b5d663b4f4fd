// Example run, playing the workflow server's part: it starts a stub SOAP host on 127.0.0.1, adds it through the plug-in's start, lists its operations and invokes one.
package example;

import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.SOAPOperation;
import com.vmware.o11n.plugin.soap.SOAPPluginFactory;
import com.vmware.o11n.plugin.soap.SOAPRequest;
import com.vmware.o11n.plugin.soap.SOAPResponse;

import stubhost.StubSOAPService;

/**
 * Starts a stub SOAP service, adds it as a host named "Orders" through SOAPPluginFactory.addHost
 * from its WSDL URL, and prints each operation's headers and parameters. It then fills and invokes
 * placeOrder and getStatus, naming fields by dotted and indexed paths such as "items[1].price",
 * and prints the answers. The finally block stops the service even when a step throws.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StubSOAPService service = StubSOAPService.start(null, null);
        try {
            SOAPPluginFactory plugin = new SOAPPluginFactory("example", "admin", "secret");
            SOAPHost newHost = new SOAPHost();
            newHost.setName("Orders");
            newHost.setWsdlUri(service.getWsdlUrl());
            SOAPHost host = plugin.addHost(newHost);
            System.out.println("Host " + host.getName() + " at " + host.getPreferredEndpointURL());

            for (SOAPOperation operation : host.getOperations()) {
                System.out.println("Operation " + operation.getName());
                System.out.println("  in headers:     " + operation.getInHeaders());
                System.out.println("  in parameters:  " + operation.getInParameters());
                System.out.println("  out headers:    " + operation.getOutHeaders());
                System.out.println("  out parameters: " + operation.getOutParameters());
            }

            SOAPOperation placeOrder = host.getOperation("placeOrder");
            SOAPRequest request = placeOrder.createSOAPRequest();
            request.setInHeader("clientInfo.clientId", "example");
            request.addInHeaderAttribute("clientInfo", "version", "1");
            request.setInParameter("customer.name", "Ada");
            request.setInParameter("customer.address.city", "Zurich");
            request.setInParameter("items[0].name", "pen");
            request.setInParameter("items[0].quantity", 2);
            request.setInParameter("items[0].price", "1.50");
            request.addInParameterAttribute("items[0]", "sku", "P1");
            request.setInParameter("items[1].name", "ink");
            request.setInParameter("items[1].quantity", 3);
            request.setInParameter("items[1].price", "2.25");
            request.addInParameterAttribute("items[1]", "sku", "I2");
            request.setInParameter("priority", "HIGH");
            request.setInParameter("orderDate", "2026-12-16T10:00:00");
            SOAPResponse response = placeOrder.invoke(request);
            System.out.println("placeOrder answered:");
            for (String name : response.getOutParameters()) {
                System.out.println("  " + name + " = " + response.getOutParameter(name));
            }
            System.out.println("  confirmation(id) = " + response.getOutParameterAttribute("confirmation", "id"));

            SOAPOperation getStatus = host.getOperation("getStatus");
            request = getStatus.createSOAPRequest();
            request.setInParameter("orderId", "A17");
            response = getStatus.invoke(request);
            System.out.println("getStatus answered:");
            for (String name : response.getOutHeaders()) {
                System.out.println("  header " + name + " = " + response.getOutHeader(name));
            }
            for (String name : response.getOutParameters()) {
                System.out.println("  " + name + " = " + response.getOutParameter(name));
            }
        } finally {
            service.stop();
        }
    }
}
