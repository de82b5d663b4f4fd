/*
 * Builds and registers a workflow that calls one SOAP operation. createWorkflow reads the
 * operation's input headers and parameters, rewrites "[]" to "[0]" in their names and resolves
 * each one's type and fixed value. Names of the form "name(attr)" refer to an attribute of that
 * header or parameter. Only entries without a fixed value become workflow inputs.
 * composeWorkflowScripting writes a script that fills a request, invokes it and stores the
 * response in two Properties outputs. The workflow then gets a read-only host attribute and
 * regrouped, customized inputs before builder.insertWorkflow registers it.
 */
package com.vmware.o11n.plugin.soap.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQGenericEnumeration;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.plugin.soap.SOAPConstants;
import com.vmware.o11n.plugin.soap.SOAPException;
import com.vmware.o11n.plugin.soap.SOAPOperation;
import com.vmware.o11n.plugin.soap.SOAPParameterTemplate;
import com.vmware.o11n.plugin.soap.WorkflowAdaptor;
import com.vmware.o11n.plugin.soap.workflow.builder.WorkflowBuilder;
import com.vmware.o11n.plugin.soap.workflow.builder.WorkflowBuilderException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class WorkflowBuilderAdaptor implements WorkflowAdaptor {

	/**
	 * Pattern passed to System.formatDate in the generated formatDate helper; its "Z" offset has
	 * no colon (for example "+0200"), which the ISO8601 mode turns into "+02:00".
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Selected from the "datetime.format" option by exact constant name; any other non-blank value
	 * makes valueOf throw IllegalArgumentException.
	 */
	enum DateTimeFormat {
		RFC822, ISO8601
	}

	/**
	 * Used here only to register the finished workflow; the workflow itself is built through a
	 * static WorkflowBuilder call.
	 */
	private final WorkflowBuilder builder;

	public WorkflowBuilderAdaptor(final String vcoServer,
			final String vcoUsername, final String vcoPassword) {
		this.builder = new WorkflowBuilder(vcoServer, vcoUsername, vcoPassword);
	}

	@Override
	public Workflow createWorkflow(final SOAPOperation operation,
			final String workflowName, final WorkflowCategory category)
			throws SOAPException {
		// An empty options map leads getDateTimeFormat to the RFC822 default.
		return createWorkflow(operation, workflowName, category,
				new HashMap<String, String>());
	}

	@Override
	public Workflow createWorkflow(final SOAPOperation operation,
			final String workflowName, final WorkflowCategory category,
			final Map<String, String> options) throws SOAPException {

		if (operation == null) {
			throw new IllegalArgumentException(String.format(SOAPConstants.EXCEPTION_ARGUMENT_NULL,
					"operation"));
		}

		if (StringUtils.isBlank(workflowName)) {
			throw new IllegalArgumentException(String.format(SOAPConstants.EXCEPTION_ARGUMENT_EMPTY,
					"workflowName"));
		}

		if (category == null) {
			throw new IllegalArgumentException(String.format(SOAPConstants.EXCEPTION_ARGUMENT_NULL,
					"category"));
		}

		// Only input headers and parameters are read; outputs are not taken from the operation but
		// fixed below.
		List<String> opInParameters = operation.getInParameters();
		List<String> opInHeaders = operation.getInHeaders();

		// normalize parameter and headers names
		List<String> inParameters = processParameterArrays(opInParameters);
		// The normalized names, such as "items[0]" for "items[]", are used from here on for
		// template lookups, script generation and matching presentation parameters.
		List<String> inHeaders = processParameterArrays(opInHeaders);

		// These three lists stay index-aligned and describe the workflow inputs, headers first and
		// then parameters. The description holds the normalized name, which processElementGroups
		// later uses to tell headers from parameters.
		List<String> inputNames = new ArrayList<String>(inParameters.size());
		List<String> inputTypes = new ArrayList<String>(inParameters.size());
		List<String> inputDescriptions = new ArrayList<String>(
				inParameters.size());

		// get types for parameters and headers
		List<String> inHeaderTypes = new ArrayList<String>(inHeaders.size());
		List<String> inParameterTypes = new ArrayList<String>(
				inParameters.size());

		// process the headers
		for (String header : inHeaders) {
			String headerType = getHeaderType(operation, header);
			String fixedValue = getHeaderFixedValue(operation, header);

			inHeaderTypes.add(getScriptType(headerType));

			// A fixed value is written into the script as a literal, so the user is not asked for
			// it.
			if (fixedValue == null) {
				inputNames.add(EscapeHelper.formatParameterName(header));
				inputTypes.add(getScriptType(headerType));
				inputDescriptions.add(header);
			}
		}

		// process the parameters
		for (String parameter : inParameters) {
			String parameterType = getParameterType(operation, parameter);
			String fixedValue = getParameterFixedValue(operation, parameter);

			inParameterTypes.add(getScriptType(parameterType));

			if (fixedValue == null) {
				inputNames.add(EscapeHelper.formatParameterName(parameter));
				inputTypes.add(getScriptType(parameterType));
				inputDescriptions.add(parameter);
			}
		}

		List<String> outputNames;
		List<String> outputTypes;
		List<String> outputDescriptions;

		// Both outputs are always present and are assigned at the end of the generated script from
		// the response.
		outputNames = Arrays.asList("outHeaders", "outParameters");
		outputTypes = Arrays.asList("Properties", "Properties");
		outputDescriptions = Arrays.asList("Headers returned in the response.",
				"Parameters returned in the response.");

		// Resolved before the workflow is created, so an unknown format name fails without
		// creating anything.
		DateTimeFormat dateTimeFormat = getDateTimeFormat(options);

		// create scripting
		String scriptContent = composeWorkflowScripting(operation,
				inParameters, inParameterTypes, inHeaders, inHeaderTypes,
				dateTimeFormat);

		try {
			Workflow workflow = WorkflowBuilder.createWorkflow(category,
					workflowName, inputNames, inputTypes, inputDescriptions,
					outputNames, outputTypes, outputDescriptions,
					scriptContent);

			// add reference to the host
			Attribute resourceElement = addAttribute("hostResource",
					"ResourceElement", workflow);

			resourceElement.setReadOnly(true);
			resourceElement.setValueAsString(makeResourceDunesURI(operation
					.getHost().getResourceId()));

			// Binds the attribute into the root workflow item under its own name, so the item
			// receives the host resource.
			workflow.getRootWorkflowItem().addInBinding(
					new BindingElement(resourceElement.getName(),
							resourceElement.getName(), resourceElement
									.getType()));

			List<PresentationElement> elements = workflow.getPresentation()
					.getElements();
			// Moves header inputs into their own group and applies default values, enumerations
			// and mandatory flags from the templates.
			processPresentationElements(workflowName, operation, inHeaders,
					elements);

			workflow.saveContent();

			// The returned workflow comes from the builder, not the local object.
			return builder.insertWorkflow(workflow);
		} catch (WorkflowBuilderException e) {
			// All three checked failures are rethrown as SOAPException, keeping the message and
			// cause.
			throw new SOAPException(e.getMessage(), e);
		} catch (RemoteException e) {
			throw new SOAPException(e.getMessage(), e);
		} catch (DunesServerException e) {
			throw new SOAPException(e.getMessage(), e);
		}
	}

	/**
	 * A null map or a blank option gives RFC822; "ISO8601" gives ISO8601; the match is
	 * case-sensitive, so "iso8601" throws.
	 */
	private DateTimeFormat getDateTimeFormat(Map<String, String> options) {
		if (options == null) {
			return DateTimeFormat.RFC822;
		}

		String dateFormat = options.get("datetime.format");
		if (StringUtils.isBlank(dateFormat)) {
			return DateTimeFormat.RFC822;
		} else {
			return DateTimeFormat.valueOf(dateFormat);
		}
	}

	/**
	 * A "(" marks a flattened attribute reference such as "Auth(token)".
	 */
	private boolean isAttribute(String flattenPropertyName) {
		return StringUtils.contains(flattenPropertyName, "(");
	}

	/**
	 * For "Auth(token)" this returns "Auth"; plain names come back unchanged.
	 */
	private String getPropertyName(String flattenPropertyName)
			throws SOAPException {
		if (isAttribute(flattenPropertyName)) {
			return StringUtils.substringBefore(flattenPropertyName, "(");
		} else {
			return flattenPropertyName;
		}
	}

	/**
	 * For "Auth(token)" this returns "token"; plain names give null, which
	 * composeWorkflowScripting uses to choose between attribute and whole-value calls.
	 */
	private String getPropertyAttributeName(String flattenPropertyName)
			throws SOAPException {
		if (isAttribute(flattenPropertyName)) {
			return StringUtils.substringBetween(flattenPropertyName, "(", ")");
		} else {
			return null;
		}
	}

	/**
	 * The four type and fixed-value getters share one scheme: an attribute reference loads the
	 * template of the base name and reads the attribute's entry; otherwise the template itself is
	 * read. Results are used without a null check, so every name must resolve.
	 */
	private String getHeaderType(SOAPOperation operation, String header)
			throws SOAPException {
		if (StringUtils.contains(header, "(")) {
			String attribute = StringUtils.substringBetween(header, "(", ")");
			String realHeader = StringUtils.substringBefore(header, "(");
			SOAPParameterTemplate realInHeaderTemplate = operation
					.getInHeaderTemplate(realHeader);
			return realInHeaderTemplate
					.getAttributes().get(attribute).getType();
		} else {
			return operation.getInHeaderTemplate(header).getType();
		}
	}

	private String getHeaderFixedValue(SOAPOperation operation, String header)
			throws SOAPException {
		if (StringUtils.contains(header, "(")) {
			String attribute = StringUtils.substringBetween(header, "(", ")");
			String realHeader = StringUtils.substringBefore(header, "(");
			SOAPParameterTemplate realInHeaderTemplate = operation
					.getInHeaderTemplate(realHeader);
			return realInHeaderTemplate
					.getAttributes().get(attribute).getFixedValue();
		} else {
			return operation.getInHeaderTemplate(header).getFixedValue();
		}
	}

	private String getParameterType(SOAPOperation operation, String parameter)
			throws SOAPException {
		if (StringUtils.contains(parameter, "(")) {
			String attribute = StringUtils
					.substringBetween(parameter, "(", ")");
			String realParameter = StringUtils.substringBefore(parameter, "(");
			SOAPParameterTemplate realInParameterTemplate = operation
					.getInParameterTemplate(realParameter);
			return realInParameterTemplate
					.getAttributes().get(attribute).getType();
		} else {
			return operation.getInParameterTemplate(parameter).getType();
		}
	}

	private String getParameterFixedValue(SOAPOperation operation,
			String parameter) throws SOAPException {
		if (StringUtils.contains(parameter, "(")) {
			String attribute = StringUtils
					.substringBetween(parameter, "(", ")");
			String realParameter = StringUtils.substringBefore(parameter, "(");
			SOAPParameterTemplate realInParameterTemplate = operation
					.getInParameterTemplate(realParameter);
			return realInParameterTemplate
					.getAttributes().get(attribute).getFixedValue();
		} else {
			return operation.getInParameterTemplate(parameter).getFixedValue();
		}
	}

	/**
	 * Case-insensitive mapping to script types: "dateTime" gives "Date", "boolean" gives
	 * "Boolean", and every other type, numbers included, gives "String".
	 */
	private String getScriptType(String elementType) {
		if ("dateTime".equalsIgnoreCase(elementType)) {
			return "Date";
		} else if ("boolean".equalsIgnoreCase(elementType)) {
			return "Boolean";
		} else {
			return "String";
		}
	}

	/**
	 * Works only on the first presentation element whose title equals the workflow name, and
	 * treats it as a PresentationStep. The Headers group is always created but placed at the top
	 * of that step only when headers exist; otherwise it receives no parameters, because no
	 * description can match an empty header list.
	 */
	private void processPresentationElements(String workflowName,
			SOAPOperation operation, List<String> inHeaders,
			List<PresentationElement> elements) throws SOAPException {
		for (PresentationElement presentationStep : elements) {
			if (workflowName.equals(presentationStep.getTitle())) {
				PresentationStep workflowMainPresentationStep = (PresentationStep) presentationStep;

				PresentationGroup headersGroup = new PresentationGroup();
				if (inHeaders.size() > 0) {
					headersGroup.setTitle("Headers");
					headersGroup
							.setDescription("Header parameters to be included within the SOAP header of the SOAP envelope.");
					workflowMainPresentationStep.insertElement(0, headersGroup);
				}

				List<PresentationElement> groups = workflowMainPresentationStep
						.getElements();
				processElementGroups(headersGroup, groups, operation, inHeaders);
				break;
			}
		}
	}

	/**
	 * In the group titled "Inputs", each parameter's description is its normalized name (set in
	 * createWorkflow). A name that appears in inHeaders is moved to the Headers group through the
	 * iterator, which avoids a ConcurrentModificationException. Templates are then applied to both
	 * headers and parameters.
	 */
	private void processElementGroups(PresentationGroup headersGroup,
			List<PresentationElement> groups, SOAPOperation operation,
			List<String> inHeaders) throws SOAPException {
		List<PresentationElement> groupsToRemove = new ArrayList<PresentationElement>();
		for (PresentationElement presentationGroup : groups) {
			if ("Inputs".equals(presentationGroup.getTitle())) {
				PresentationGroup inputsGroup = (PresentationGroup) presentationGroup;
				inputsGroup.setDescription("Input parameters used by the SOAP operation.");
				List<PresentationElement> inputs = inputsGroup.getElements();
				Iterator<PresentationElement> iterator = inputs.iterator();
				while (iterator.hasNext()) {
					PresentationElement pparam = iterator.next();
					String description = ((PresentationParameter) pparam)
							.getDescription();
					SOAPParameterTemplate paramTemplate = null;

					// A name that is in both lists is treated as a header.
					if (inHeaders.contains(description)) {
						/* it's a header parameter => group in headers */
						iterator.remove();
						headersGroup.addElement(pparam);
						paramTemplate = getInHeaderTemplate(operation,
								description);
					} else {
						paramTemplate = getInParameterTemplate(operation,
								description);
					}

					if (paramTemplate != null) { // no template for attributes
						applyCustomizations((PresentationParameter) pparam,
								paramTemplate);
					}
				}

				// If every input was a header, the emptied Inputs group is marked for removal;
				// only the first "Inputs" group is handled because of the break.
				if (inputs.size() <= 0) {
					groupsToRemove.add(presentationGroup);
				}
				break;
			}
		}

		// Removal happens after the loop over groups has ended.
		groups.removeAll(groupsToRemove);
	}

	/**
	 * Both template getters return null for attribute references, so those inputs get no default
	 * value, enumeration or mandatory flag.
	 */
	private SOAPParameterTemplate getInHeaderTemplate(SOAPOperation operation,
			String header) throws SOAPException {
		if (StringUtils.contains(header, "(")) {
			// templates are not resolved for attributes
			return null;
		} else {
			return operation.getInHeaderTemplate(header);
		}
	}

	private SOAPParameterTemplate getInParameterTemplate(
			SOAPOperation operation, String parameter) throws SOAPException {
		if (StringUtils.contains(parameter, "(")) {
			// templates are not resolved for attributes
			return null;
		} else {
			return operation.getInParameterTemplate(parameter);
		}
	}

	/**
	 * Up to three type qualifiers are added, in this order: default value when it is not blank, an
	 * enumeration of the predefined values' toString forms when the list is not empty, and
	 * mandatory when the template requires it.
	 */
	private void applyCustomizations(PresentationParameter pparam,
			SOAPParameterTemplate paramTemplate) {
		if (StringUtils.isNotBlank(paramTemplate.getDefaultValue())) {
			applyDefaultValue(pparam, paramTemplate.getDefaultValue());
		}
		List<Object> predefinedValues = paramTemplate.getPredefinedValues();
		if (predefinedValues != null && !predefinedValues.isEmpty()) {
			List<String> values = new ArrayList<String>(
					predefinedValues.size());
			for (Object val : predefinedValues) {
				values.add(val.toString());
			}
			applyEnumeration(pparam, values);
		}
		if (paramTemplate.isMandatory()) {
			require(pparam);
		}
	}

	/**
	 * Applies a list of values to a parameter through the
	 * <code>GenericEnumeration</code> type qualifier.
	 * 
	 * @param param
	 *            the parameter to apply the enumeration to.
	 * @param values
	 *            list of values to enumerate.
	 */
	private void applyEnumeration(PresentationParameter param,
			List<String> values) {
		// The values are copied into a new list before being stored in the qualifier.
		TQGenericEnumeration typeQualifier = new TQGenericEnumeration();
		TypeQualifierValue qualifierValue = TypeQualifierValue
				.createStaticTypeQualifierValue(typeQualifier,
						new ArrayList<String>(values));
		param.addTypeQualifierValue(qualifierValue);
	}

	/**
	 * Applies the constraint that the parameter has to have a non-null value.
	 * 
	 * @param param
	 *            parameter to require.
	 */
	private void require(PresentationParameter param) {
		TypeQualifierValue qualifierValue = TypeQualifierValue
				.createStaticTypeQualifierValue("mandatory", "boolean", "true");
		param.addTypeQualifierValue(qualifierValue);
	}

	/**
	 * Applies the default value of the parameter through the
	 * <code>defaultValue</code> type qualifier.
	 * 
	 * @param param
	 *            parameter to set the default value to.
	 * @param value
	 *            default value of the parameter.
	 */
	private void applyDefaultValue(PresentationParameter param, String value) {
		// The default value is typed with the workflow parameter's own type, for example "Date"
		// for a dateTime input.
		TypeQualifierValue tq = TypeQualifierValue
				.createStaticTypeQualifierValue("defaultValue", param
						.getParameter().getType(), value);
		param.addTypeQualifierValue(tq);
	}

	/**
	 * Writes the script in this order: host and operation lookups that throw when not found, date
	 * helpers, request creation, headers, parameters, invocation and the two outputs. It expects
	 * inHeaderTypes and inParameterTypes to be index-aligned with inHeaders and inParameters.
	 */
	private String composeWorkflowScripting(SOAPOperation operation,
			List<String> inParameters, List<String> inParameterTypes,
			List<String> inHeaders, List<String> inHeaderTypes,
			DateTimeFormat dateTimeFormat) throws SOAPException {

		String hostName = operation.getHost().getId();
		String operationName = operation.getName();

		StringBuilder scripting = new StringBuilder();

		// Names are escaped so that quotes or line breaks in them cannot end the string literal
		// early.
		scripting.append(String.format(
				"var host = Server.findForType(\"SOAP:Host\", \"%s\");\n",
				escapeJsString(hostName)));
		scripting.append(String.format(
				"if (host == null) throw \"Host '%s' not found!\";\n",
				escapeJsString(hostName)));
		scripting.append("\n");

		scripting.append(String.format(
				"var operation = host.getOperation(\"%s\");\n",
				escapeJsString(operationName)));
		scripting.append(String.format(
				"if (operation == null) throw \"Operation '%s' not found!\";\n",
				escapeJsString(operationName)));
		scripting.append("\n");

		// Defines formatDate, which resolveValue emits for every Date-typed input.
		composeDateTimeFormatingHandler(dateTimeFormat, scripting);

		// add parameters
		scripting.append("System.log(\"creating request...\");\n");
		scripting.append("var request = operation.createSOAPRequest();\n");
		scripting.append("\n");

		String header;
		String type;
		String headerName;
		String attributeName;
		String inputVariableName;

		int size = inHeaders.size();
		for (int i = 0; i < size; i++) {
			header = inHeaders.get(i);
			type = inHeaderTypes.get(i);

			headerName = getPropertyName(header);
			attributeName = getPropertyAttributeName(header);
			inputVariableName = EscapeHelper.formatParameterName(header);

			// An attribute reference produces request.addInHeaderAttribute("Auth", "token",
			// value); a plain header produces request.setInHeader("Auth",value). The value is a
			// literal, a formatDate call or the input variable.
			if (attributeName != null) {
				String jsValue = resolveHeaderAttributeValue(headerName,
						attributeName, inputVariableName, type, operation);
				scripting.append(String.format(
						"request.addInHeaderAttribute(\"%s\", \"%s\", %s);\n",
						escapeJsString(headerName),
						escapeJsString(attributeName), jsValue));
			} else {
				String jsValue = resolveHeaderValue(headerName,
						inputVariableName, type, operation);
				scripting.append(String.format(
						"request.setInHeader(\"%s\",%s);\n",
						escapeJsString(headerName), jsValue));
			}
		}
		// A separating blank line is added only when at least one header line was written.
		if (size > 0) {
			scripting.append("\n");
		}

		String parameterName;
		String parameter;
		// Reuses size for the parameter count; parameter types are read by index j from
		// inParameterTypes.
		size = inParameters.size();
		for (int j = 0; j < size; j++) {
			parameter = inParameters.get(j);
			inputVariableName = EscapeHelper.formatParameterName(parameter);
			parameterName = getPropertyName(parameter);
			attributeName = getPropertyAttributeName(parameter);

			if (attributeName != null) {
				String jsValue = resolveParameterAttributeValue(parameterName,
						attributeName, inputVariableName, inParameterTypes
								.get(j), operation);

				scripting
						.append(String
								.format(
										"request.addInParameterAttribute(\"%s\", \"%s\", %s);\n",
										escapeJsString(parameterName),
										escapeJsString(attributeName), jsValue));
			} else {
				String jsValue = resolveParameterValue(parameterName,
						inputVariableName, inParameterTypes.get(j), operation);

				scripting
						.append(String.format(
								"request.setInParameter(\"%s\",%s);\n",
								escapeJsString(parameterName), jsValue));
			}
		}
		if (size > 0) {
			scripting.append("\n");
		}

		// invoke operation
		scripting
				.append("System.log(\"invoking '\" + operation.name + \"' operation...\");\n");
		scripting.append("var response = operation.invoke(request);\n");
		scripting
				.append("System.log(\"operation '\" + operation.name + \"' successfully invoked.\");\n");
		scripting.append("\n");

		// process the response
		scripting.append("System.log(\"processing response...\");\n");
		// The "result" variable is declared but not used in the generated lines that follow.
		scripting.append("var result = new Properties();\n");
		scripting.append("\n");

		// add scripting for getting a copy of headers and out parameters
		scripting.append("System.log(\"out headers...\");\n");
		// These assignments fill the outHeaders and outParameters outputs declared in
		// createWorkflow, through functions of the "com.vmware.library.soap" module.
		scripting
				.append("outHeaders = System.getModule(\"com.vmware.library.soap\").processOutHeaders(response);\n");
		scripting.append("\n");

		scripting.append("System.log(\"out parameters...\");\n");
		scripting
				.append("outParameters = System.getModule(\"com.vmware.library.soap\").processOutParameters(response);\n");

		return scripting.toString();
	}

	/**
	 * Emits formatDate, which returns null for a falsy date and otherwise formats it with
	 * DATE_FORMAT_PATTERN. In ISO8601 mode it also emits convertToIso8601, which inserts ':'
	 * before the last two characters, turning an offset of "+0200" into "+02:00".
	 */
	private void composeDateTimeFormatingHandler(DateTimeFormat dateTimeFormat,
			StringBuilder scripting) {
		if (dateTimeFormat == DateTimeFormat.ISO8601) {
			scripting
					.append("function convertToIso8601 (dateRfc822) { \n");
			scripting
					.append("    return dateRfc822.substr(0, dateRfc822.length-2 ) + ':' + dateRfc822.substr(dateRfc822.length-2);\n");
			scripting.append("}\n");
		}

		scripting.append("function formatDate(inDate){\n");

		scripting.append("  if (!inDate) {\n");
		scripting.append("     return null;\n");
		scripting.append("  }\n");

		scripting
				.append("  dateRfc822 = System.formatDate(inDate, \""+DATE_FORMAT_PATTERN+"\")\n");

		if (dateTimeFormat == DateTimeFormat.ISO8601) {
			scripting
					.append("  return  convertToIso8601(dateRfc822);\n");
		} else {
			scripting.append("  return dateRfc822;\n");
		}
		scripting.append("}\n");
		scripting.append("\n");

	}

	/**
	 * The four resolve methods load the template again by its base name, pick the fixed value of
	 * the whole value or of the named attribute, and pass it to resolveValue.
	 */
	private String resolveParameterValue(String propName,
			String inputVariableName, String type, SOAPOperation operation)
			throws SOAPException {
		SOAPParameterTemplate pt = operation.getInParameterTemplate(propName);

		return resolveValue(inputVariableName, type, pt.getFixedValue());
	}

	private String resolveParameterAttributeValue(String propName,
			String attrName, String inputVariableName, String type,
			SOAPOperation operation) throws SOAPException {
		SOAPParameterTemplate pt = operation.getInParameterTemplate(propName);

		return resolveValue(inputVariableName, type,
				pt.getAttributes().get(attrName)
						.getFixedValue());
	}

	private String resolveHeaderValue(String headerName,
			String inputVariableName, String type, SOAPOperation operation)
			throws SOAPException {
		SOAPParameterTemplate ht = operation.getInHeaderTemplate(headerName);

		return resolveValue(inputVariableName, type, ht.getFixedValue());
	}

	private String resolveHeaderAttributeValue(String headerName,
			String attrName, String inputVariableName, String type,
			SOAPOperation operation) throws SOAPException {
		SOAPParameterTemplate ht = operation.getInHeaderTemplate(headerName);

		return resolveValue(inputVariableName, type,
				ht.getAttributes().get(attrName)
						.getFixedValue());
	}

	/**
	 * Chooses the script expression for one value. A fixed value becomes a single-quoted literal
	 * with backslashes escaped first and quotes after, so "it's" becomes 'it\'s'. Otherwise the
	 * type "Date" wraps the variable in formatDate(...), and any other type uses the variable as
	 * is. The type is the script type from getScriptType.
	 */
	private String resolveValue(String inputVariableName, String type,
			String fixedValue) {
		if (fixedValue != null) {
			// escape the value for a single-quoted script literal
			return String.format("'%s'", fixedValue.replace("\\", "\\\\")
					.replace("'", "\\'"));
		}

		if (type.equalsIgnoreCase("Date")) {
			return String.format("formatDate(%s)", inputVariableName);
		}

		return inputVariableName;
	}

	/**
	 * Backslashes are doubled first so that the backslashes added by later replacements are not
	 * doubled again. U+2028 and U+2029 are escaped because they end a line inside a JavaScript
	 * string. A null input returns null, which String.format prints as "null".
	 */
	private Object escapeJsString(String jsString) {
		if (jsString == null) {
			return null;
		}
		return jsString.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029");
	}

	/**
	 * Every literal "[]" becomes "[0]", for example "a[].b[]" becomes "a[0].b[0]"; the escaped
	 * brackets in the replacement are written as plain brackets.
	 */
	private List<String> processParameterArrays(List<String> inParameters) {
		List<String> outParameters = new ArrayList<String>(inParameters.size());

		for (String parameter : inParameters) {
			// array parameters are mapped to their first element
			outParameters.add(parameter.replaceAll("\\[\\]", "\\[0\\]"));
		}

		return outParameters;
	}

	/**
	 * Creates a descriptor for the Resource element, used as binding for the
	 * input parameter referencing the current host resource.
	 * 
	 * @param id
	 *            resource id.
	 * @return URI descriptor pointing to the Resource element.
	 */
	private static String makeResourceDunesURI(String id) {
		// The id is placed between single quotes in the query without further escaping.
		return String
				.format(
						"dunes://service.dunes.ch/ResourceElement?id='%s'&dunesName='ResourceElement'",
						id);
	}

	/**
	 * Adds a new Attribute to an workflow.
	 * 
	 * @param name
	 *            name of the Resource Attribute.
	 * @param type
	 *            type of the attribute.
	 * @param workflow
	 *            workflow to add the attribute to.
	 * @return added attribute
	 */
	public Attribute addAttribute(String name, String type, Workflow workflow) {
		// Copies the existing attributes, or an empty list when there are none, appends the new
		// one and sets the list back on the workflow; an existing attribute with the same name is
		// not checked for.
		List<Attribute> attributes = new ArrayList<Attribute>(
				emtyIfNull(workflow.getAttributes()));
		Attribute newAttribute = new Attribute(name, type);
		attributes.add(newAttribute);
		workflow.setAttributes(attributes);
		return newAttribute;
	}

	/**
	 * Lets addAttribute copy a null attribute collection as an empty one.
	 */
	private <E> Collection<E> emtyIfNull(Collection<E> inBinding) {
		if (inBinding == null) {
			return Collections.<E> emptyList();
		}
		return inBinding;
	}
}
