/*
 * Generates workflows from the stub service's operations through SOAPHost.createWorkflow and
 * checks what the workflow server then holds. This covers the inputs and their types, the outputs,
 * the host resource attribute and bindings, the generated script and the input form. start adds
 * one unnamed host from the WSDL URL and connects a server client to the same address, which
 * readBack uses to find a workflow by name in the shared category. Each test creates workflows
 * under its own names, since all of them land in the one category for the class.
 */
package com.vmware.o11n.plugin.soap.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ch.dunes.model.Attribute;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.UserToken;

import com.vmware.o11n.plugin.soap.SOAPException;
import com.vmware.o11n.plugin.soap.SOAPHost;
import com.vmware.o11n.plugin.soap.SOAPPluginFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubhost.StubSOAPService;

/**
 * Workflows generated through SOAPHost.createWorkflow, read back from the server stand-in.
 */
public class WorkflowGenerationTest {

    /**
     * All tests write into this one category, and readBack expects exactly one workflow per name
     * in it.
     */
    private static final WorkflowCategory CATEGORY = new WorkflowCategory("cat-soap", "SOAP");
    private static StubSOAPService service;
    private static SOAPHost host;
    private static VSOFactoryClient server;

    @BeforeClass
    public static void start() throws Exception {
        service = StubSOAPService.start(null, null);
        String address = "workflows-" + System.nanoTime();
        SOAPPluginFactory plugin = new SOAPPluginFactory(address, "user", "secret");
        SOAPHost added = new SOAPHost();
        added.setWsdlUri(service.getWsdlUrl());
        host = plugin.findHost(plugin.addHost(added).getId());
        server = new VSOFactoryClient(false);
        // Connects to port 8230 of the factory's address so that the generated workflows can be
        // read.
        server.connect(address + ":8230", new UserToken("user", "secret"));
    }

    @AfterClass
    public static void stop() {
        service.stop();
    }

    private static Workflow readBack(String name) throws Exception {
        List<Workflow> found = server.getWorkflows(CATEGORY).stream().filter(w -> w.getName().equals(name))
                .collect(Collectors.toList());
        // The name serves as the failure message; zero or duplicate matches fail here.
        assertEquals(name, 1, found.size());
        return found.get(0);
    }

    private static String script(Workflow w) {
        // The cast expects the generated workflow's root item to be its script task.
        return ((WorkflowItemTask) w.getRootWorkflowItem()).getScriptContent();
    }

    /** The form's only step, as "group: field[qualifier=value, ...] ...; ". */
    private static String form(Workflow w, String stepTitle) {
        // Only one step is allowed. Each group is written as its title and a colon, then each
        // field's description with its qualifiers as name=value in a list, for example
        // customer.name[mandatory=true].
        assertEquals(1, w.getPresentation().getElements().size());
        PresentationStep step = (PresentationStep) w.getPresentation().getElements().get(0);
        assertEquals(stepTitle, step.getTitle());
        StringBuilder form = new StringBuilder();
        for (PresentationElement group : step.getElements()) {
            form.append(group.getTitle()).append(":");
            for (PresentationElement field : ((PresentationGroup) group).getElements()) {
                form.append(" ").append(field.getDescription()).append(((PresentationParameter) field)
                        .getTypeQualifierValues().stream().map(q -> q.getName() + "=" + q.getValue())
                        .collect(Collectors.toList()));
            }
            form.append("; ");
        }
        return form.toString();
    }

    @Test
    public void placeOrderWorkflowHasInputsOutputsHostBindingScriptAndForm() throws Exception {
        // No options are passed, so the script must not contain the ISO conversion.
        host.createWorkflow("placeOrder", "Place order", CATEGORY, null);
        Workflow w = readBack("Place order");

        // Headers come before body parameters, array items take index 0, and channel is absent
        // because its fixed value is written into the script.
        List<String> inputs = Arrays.asList("clientInfo(version)", "clientInfo.clientId", "customer.name",
                "customer.address.city", "items[0](sku)", "items[0].name", "items[0].quantity", "items[0].price",
                "priority", "currency", "orderDate", "express").stream().map(EscapeHelper::formatParameterName)
                .collect(Collectors.toList());
        assertEquals(inputs, w.getParameters().stream().map(ScriptModuleParameter::getName)
                .collect(Collectors.toList()));
        // Twelve inputs: the ten string fields, then orderDate as Date and express as Boolean.
        assertEquals("String,".repeat(10) + "Date,Boolean", w.getParameters().stream()
                .map(ScriptModuleParameter::getType).collect(Collectors.joining(",")));
        assertEquals("[outHeaders, outParameters]", w.getOutParameters().stream()
                .map(ScriptModuleParameter::getName).collect(Collectors.toList()).toString());

        // The host resource attribute is the last attribute; it is read-only and points at the
        // host's resource element by id.
        Attribute resource = w.getAttributes().get(w.getAttributes().size() - 1);
        assertEquals("hostResource", resource.getName());
        assertTrue(resource.isReadOnly());
        assertEquals("dunes://service.dunes.ch/ResourceElement?id='" + host.getResourceId()
                + "'&dunesName='ResourceElement'", resource.getValueAsString());
        List<String> bound = w.getRootWorkflowItem().getInBinding().stream().map(BindingElement::getExportName)
                .collect(Collectors.toList());
        // The root item binds the host resource and every input.
        assertTrue(bound.toString(), bound.contains("hostResource") && bound.containsAll(inputs));

        String script = script(w);
        // The script finds the host by type and id, sets header and parameter attributes through
        // the add...Attribute calls, inlines the fixed channel value and passes the date through
        // formatDate.
        for (String line : Arrays.asList("var request = operation.createSOAPRequest();",
                "Server.findForType(\"SOAP:Host\", \"" + host.getId() + "\");",
                "host.getOperation(\"placeOrder\");",
                "request.addInHeaderAttribute(\"clientInfo\", \"version\", clientInfo_OP_version_CP_);",
                "request.setInHeader(\"clientInfo.clientId\",clientInfo_D_clientId);",
                "request.addInParameterAttribute(\"items[0]\", \"sku\", items_OB_0_CB__OP_sku_CP_);",
                "request.setInParameter(\"channel\",'WEB');",
                "request.setInParameter(\"orderDate\",formatDate(orderDate));",
                "var response = operation.invoke(request);", "  return dateRfc822;")) {
            assertTrue(line + " in\n" + script, script.contains(line));
        }
        assertFalse(script.contains("convertToIso8601"));

        // The form holds a Headers group and an Inputs group. Schema facets become qualifiers:
        // mandatory, genericEnumeration for the enumeration and defaultValue for the default.
        // channel is left out.
        assertEquals("Headers: clientInfo(version)[] clientInfo.clientId[mandatory=true]; Inputs: "
                + "customer.name[mandatory=true] customer.address.city[mandatory=true] items[0](sku)[] "
                + "items[0].name[mandatory=true] items[0].quantity[mandatory=true] items[0].price[mandatory=true] "
                + "priority[genericEnumeration=[LOW, NORMAL, HIGH]] currency[defaultValue=EUR] "
                + "orderDate[mandatory=true] express[]; ", form(w, "Place order"));
    }

    @Test
    public void iso8601OptionAndAnOperationWithoutInHeaders() throws Exception {
        // datetime.format=ISO8601 makes the script return the date through convertToIso8601.
        host.createWorkflow("getStatus", "Status ISO", CATEGORY,
                Collections.singletonMap("datetime.format", "ISO8601"));
        Workflow w = readBack("Status ISO");
        // getStatus has no in headers, so orderId is the first input and the form has only an
        // Inputs group.
        assertEquals("orderId", w.getParameters().get(0).getName());
        String script = script(w);
        assertTrue(script, script.contains("function convertToIso8601 (dateRfc822)")
                && script.contains("  return  convertToIso8601(dateRfc822);")
                && script.contains("request.setInParameter(\"orderId\",orderId);"));
        assertEquals("Inputs: orderId[mandatory=true]; ", form(w, "Status ISO"));
    }

    @Test
    public void harmlessMistakesAreRefused() throws Exception {
        host.createWorkflow("getStatus", "Twice", CATEGORY, null);
        // A second workflow with the same name in the same category is refused, and the first one,
        // for getStatus, is kept.
        assertEquals("A workflow with the same name (Twice) already exists in this category!", assertThrows(
                SOAPException.class, () -> host.createWorkflow("cancelOrder", "Twice", CATEGORY, null)).getMessage());
        assertTrue(script(readBack("Twice")).contains("\"getStatus\""));
        // The same name is allowed in another category.
        host.createWorkflow("cancelOrder", "Twice", new WorkflowCategory("cat-other", "Other"), null);

        // The count is taken before the refused calls, because a blank name and an unknown
        // operation must add no workflow.
        int count = server.getWorkflows(CATEGORY).size();
        assertEquals("workflowName is empty.", assertThrows(IllegalArgumentException.class,
                () -> host.createWorkflow("getStatus", " ", CATEGORY, null)).getMessage());
        // An unknown operation name is reported as a null operation.
        assertEquals("operation is null.", assertThrows(IllegalArgumentException.class,
                () -> host.createWorkflow("noSuchOperation", "Unknown", CATEGORY, null)).getMessage());
        assertEquals(count, server.getWorkflows(CATEGORY).size());
    }
}
