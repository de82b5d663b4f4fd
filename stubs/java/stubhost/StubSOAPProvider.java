// Stand-in SOAP host for the example and the tests: the service behind stubhost/StubService.wsdl, answers computed from each request.
package stubhost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the request with SAAJ/DOM and answers the four operations of the WSDL:
 * placeOrder, getStatus (with an out-header), cancelOrder (always a fault) and countNodes.
 * The same class serves the SOAP 1.1 port and, with other endpoint properties, the SOAP 1.2 port;
 * the answer uses the SOAP version of the request. The WSDL (stubhost/StubService.wsdl) and its schema reach the
 * RI as endpoint metadata from StubSOAPService, which writes the server's address into both ports first; a
 * wsdlLocation here would make the RI read the file as it is.
 */
@WebServiceProvider(
        targetNamespace = StubSOAPProvider.NS,
        serviceName = StubSOAPProvider.SERVICE,
        portName = StubSOAPProvider.SOAP11_PORT)
@ServiceMode(Service.Mode.MESSAGE)
public class StubSOAPProvider implements Provider<SOAPMessage> {

    @Resource
    private WebServiceContext context;

    public static final String NS = "http://example.org/stubhost";
    public static final String SERVICE = "StubService";
    public static final String SOAP11_PORT = "StubSoapPort";
    public static final String SOAP12_PORT = "StubSoap12Port";

    @Override
    public SOAPMessage invoke(SOAPMessage request) {
        try {
            String protocol = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(
                    request.getSOAPPart().getEnvelope().getNamespaceURI())
                    ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;
            SOAPMessage response = MessageFactory.newInstance(protocol).createMessage();
            try {
                answer(request, response);
            } catch (Refused refused) {
                response = faultMessage(protocol, refused.getMessage(), refused.detailOrderId);
            } catch (RuntimeException e) {
                // e.g. a missing quantity or a price that is no number
                response = faultMessage(protocol, "Bad request: " + e, null);
            }
            if (response.getSOAPHeader() != null && !response.getSOAPHeader().hasChildNodes()) {
                response.getSOAPHeader().detachNode();
            }
            response.saveChanges();
            return response;
        } catch (SOAPException e) {
            throw new WebServiceException(e);
        }
    }

    private void answer(SOAPMessage request, SOAPMessage response) throws SOAPException {
        Element operation = firstChild(request.getSOAPBody());
        if (operation == null) {
            throw new Refused("Empty SOAP body", null);
        }
        SOAPBody body = response.getSOAPBody();
        switch (localName(operation)) {
            case "placeOrder":
                placeOrder(request.getSOAPHeader(), operation, body);
                break;
            case "getStatus":
                getStatus(operation, response.getSOAPHeader(), body);
                break;
            case "cancelOrder":
                throw new Refused("Refused: " + text(operation, "orderId"), String.valueOf(text(operation, "orderId")));
            case "countNodes":
                countNodes(operation, body);
                break;
            default:
                throw new Refused("Unknown operation: " + localName(operation), null);
        }
    }

    // total = sum(quantity * price); the answer echoes and computes from the request and its clientInfo header.
    private void placeOrder(SOAPHeader header, Element in, SOAPBody body) throws SOAPException {
        Element customer = child(in, "customer");
        if (customer == null) {
            throw new Refused("Missing element: customer", null);
        }
        String orderDate = text(in, "orderDate");
        if (orderDate == null) {
            throw new Refused("Missing element: orderDate", null);
        }
        Element clientInfo = header == null ? null : child(header, "clientInfo");
        String clientId = clientInfo == null ? null : text(clientInfo, "clientId");
        if (clientId == null) {
            clientId = "anonymous";
        }
        String clientVersion = clientInfo == null || !clientInfo.hasAttribute("version")
                ? null : clientInfo.getAttribute("version");

        List<Element> items = children(in, "items");
        BigDecimal total = BigDecimal.ZERO;
        List<String[]> lines = new ArrayList<String[]>();
        for (Element item : items) {
            int quantity = Integer.parseInt(text(item, "quantity").trim());
            BigDecimal amount = new BigDecimal(text(item, "price").trim()).multiply(BigDecimal.valueOf(quantity));
            total = total.add(amount);
            lines.add(new String[] {item.getAttribute("sku"), quantity + " x " + text(item, "name"), money(amount)});
        }
        boolean express = "true".equals(trimmed(text(in, "express"))) || "1".equals(trimmed(text(in, "express")));
        String priority = text(in, "priority") == null ? "NORMAL" : text(in, "priority").trim();
        String currency = text(in, "currency") == null ? "EUR" : text(in, "currency");
        String channel = text(in, "channel") == null ? "WEB" : text(in, "channel");
        Element address = child(customer, "address");

        SOAPElement out = body.addChildElement("placeOrderResponse", "tns", NS);
        SOAPElement confirmation = add(out, "confirmation", null);
        confirmation.setAttribute("id", "ORD-" + clientId + "-" + items.size());
        add(confirmation, "status", express ? "EXPRESS" : "STANDARD");
        add(out, "customerName", String.valueOf(text(customer, "name")).toUpperCase(Locale.ROOT));
        if (address != null && text(address, "city") != null) {
            add(out, "city", text(address, "city"));
        }
        add(out, "clientId", clientId);
        if (clientVersion != null) {
            add(out, "clientVersion", clientVersion);
        }
        add(out, "itemCount", String.valueOf(items.size()));
        add(out, "total", money(total));
        add(out, "priority", priority);
        add(out, "currency", currency);
        add(out, "channel", channel);
        add(out, "express", String.valueOf(express));
        add(out, "orderDate", orderDate.trim());
        for (String[] line : lines) {
            SOAPElement l = add(out, "lines", null);
            l.setAttribute("sku", line[0]);
            add(l, "text", line[1]);
            add(l, "amount", line[2]);
        }
        for (String[] line : lines) {
            add(out, "warnings", line[0] + " reserved");
        }
    }

    // Body: status "SHIPPED:<orderId>", or "<X-Status HTTP header values>:<orderId>"; out-header trace requestId=<orderId>,
    // echo=<orderId reversed>, length. A header block and a body element that the WSDL does not declare come along.
    private void getStatus(Element in, SOAPHeader header, SOAPBody body) throws SOAPException {
        String orderId = String.valueOf(text(in, "orderId"));
        SOAPElement trace = header.addChildElement("trace", "tns", NS);
        trace.setAttribute("requestId", orderId);
        add(trace, "echo", new StringBuilder(orderId).reverse().toString());
        add(trace, "length", String.valueOf(orderId.length()));
        header.addChildElement("served-by", "srv", "urn:stub-server").addTextNode("stub");
        SOAPElement out = body.addChildElement("getStatusResponse", "tns", NS);
        add(out, "status", httpHeader("X-Status", "SHIPPED") + ":" + orderId);
        add(out, "note", "undeclared");
    }

    // count of Node elements (root depth 1; up to maxDepth when given), names joined in document order,
    // the label echoed, and the tree echoed with upper-cased names (cut at maxDepth).
    private void countNodes(Element in, SOAPBody body) throws SOAPException {
        Element tree = child(in, "tree");
        if (tree == null) {
            throw new Refused("Missing element: tree", null);
        }
        String maxDepthText = trimmed(text(in, "maxDepth"));
        int maxDepth = maxDepthText == null ? Integer.MAX_VALUE : Integer.parseInt(maxDepthText);
        Element options = child(in, "options");
        String prefix = options == null || text(options, "prefix") == null ? "" : text(options, "prefix");
        String separator = options == null || text(options, "separator") == null ? "," : text(options, "separator");
        List<String> names = new ArrayList<String>();

        SOAPElement out = body.addChildElement("countNodesResponse", "tns", NS);
        SOAPElement count = add(out, "count", null);
        SOAPElement namesOut = add(out, "names", null);
        if (text(in, "label") != null) {
            add(out, "label", text(in, "label"));
        }
        SOAPElement treeOut = add(out, "tree", null);
        copyNode(tree, treeOut, 1, maxDepth, names);
        count.addTextNode(String.valueOf(names.size()));
        namesOut.addTextNode(prefix + String.join(separator, names));
    }

    private void copyNode(Element node, SOAPElement out, int depth, int maxDepth, List<String> names)
            throws SOAPException {
        String name = String.valueOf(text(node, "name"));
        names.add(name);
        add(out, "name", name.toUpperCase(Locale.ROOT));
        if (depth < maxDepth) {
            for (Element child : children(node, "child")) {
                copyNode(child, add(out, "child", null), depth + 1, maxDepth, names);
            }
        }
    }

    /** Makes the answer a SOAP fault. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String detailOrderId;

        Refused(String reason, String detailOrderId) {
            super(reason);
            this.detailOrderId = detailOrderId;
        }
    }

    // A fault message: code Client (1.1) / Sender (1.2), the given reason, and, when given,
    // <detail><tns:cancelFault><tns:orderId>. The RI sends it with HTTP status 500.
    private static SOAPMessage faultMessage(String protocol, String reason, String detailOrderId)
            throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance(protocol).createMessage();
        QName code = SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol)
                ? SOAPConstants.SOAP_SENDER_FAULT
                : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client");
        SOAPFault fault = message.getSOAPBody().addFault(code, reason);
        if (detailOrderId != null) {
            Detail detail = fault.addDetail();
            SOAPElement cancelFault = detail.addChildElement("cancelFault", "tns", NS);
            cancelFault.addChildElement("orderId", "tns", NS).addTextNode(detailOrderId);
        }
        return message;
    }

    private String httpHeader(String name, String fallback) {
        Map<?, ?> headers = (Map<?, ?>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        for (Map.Entry<?, ?> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(header.getKey()))) {
                return String.join(",", (List<String>) header.getValue());
            }
        }
        return fallback;
    }

    private static SOAPElement add(SOAPElement parent, String name, String value) throws SOAPException {
        SOAPElement element = parent.addChildElement(name, "tns", NS);
        if (value != null) {
            element.addTextNode(value);
        }
        return element;
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String trimmed(String s) {
        return s == null ? null : s.trim();
    }

    private static Element firstChild(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Node parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(localName(n))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element child(Node parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Text of the first direct child element with this local name, or null when there is none. */
    private static String text(Node parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    private static String localName(Node n) {
        String name = n.getLocalName();
        if (name == null) {
            name = n.getNodeName();
            int colon = name.indexOf(':');
            name = colon < 0 ? name : name.substring(colon + 1);
        }
        return name;
    }
}
