/*
 * Builds a one-step scripting workflow in memory from lists of parameter names, types and
 * descriptions, and can upload it to a server through a VSOFactoryClient connection. The
 * createWorkflow overloads chain from fewest to most arguments: shorter forms fill in missing
 * types with "String" and missing descriptions with copies of the names, and each level runs the
 * validation for its own arguments. The finished workflow holds one scripting task whose normal
 * exit leads to an End item and whose error exit leads to an Exception item tied to an errorCode
 * attribute. insertWorkflow connects on demand through getVSOClient, rejects a duplicate name,
 * inserts the workflow, and then disconnects.
 */
package com.vmware.o11n.plugin.soap.workflow.builder;

import ch.dunes.model.Attribute;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemTask;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import com.vmware.o11n.model.loader.project.UUIDGenerationException;
import com.vmware.o11n.model.loader.project.UUIDGeneratorFactory;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowBuilder {
	
	private final static Logger log = LoggerFactory.getLogger(WorkflowBuilder.class);
	
	/**
	 * Appended to the server host to form vcoUri, so a host of "myhost" gives "myhost:8230".
	 */
	private static final String VCO_SERVER_PORT = ":8230";
	
	/**
	 * Type given to every parameter when no types are passed, and to the errorCode attribute.
	 */
	public static final String STRING_TYPE = "String";
	
	
	private final String vcoUri;
	private final UserToken userToken;
	private final VSOFactoryClient client;
	/**
	 * Read by getVSOClient to choose connectInternal over connect; the three-argument constructor
	 * sets it to true.
	 */
	private final boolean internal;
	
	
	public WorkflowBuilder(String vcoServer, String vcoUsername, String vcoPassword) {
		this(vcoServer, vcoUsername, vcoPassword, true);
	}
	
	public WorkflowBuilder(String vcoServer, String vcoUsername, String vcoPassword, boolean internal) {
		// A blank host or username throws IllegalArgumentException; the password may be empty but
		// not null.
		Validate.isTrue(StringUtils.isNotBlank(vcoServer), "Invalid vcoServer '"+vcoServer+"'!");
		Validate.isTrue(StringUtils.isNotBlank(vcoUsername), "Invalid vcoUsername '"+vcoUsername+"'!");
		Validate.notNull(vcoPassword, "Invalid vcoPassword 'null'!");
		
		vcoUri = vcoServer+VCO_SERVER_PORT;
		userToken = new UserToken(vcoUsername, vcoPassword);
		// No connection is opened here; getVSOClient connects on first use.
		client = new VSOFactoryClient(false);
		this.internal = internal;
	}

	
	/**
	 * Rejects a name already used in the workflow's category, compared exactly and
	 * case-sensitively. The finally block disconnects after every call, success or failure, so
	 * each insert opens its own connection. Callers take turns, so one caller's disconnect does
	 * not cut another's check or insert.
	 */
	public synchronized Workflow insertWorkflow(Workflow workflow) throws WorkflowBuilderException {
		Validate.notNull(workflow, "Invalid workflow 'null'!");
		
		final Workflow insertedWorkflow;
		try {
			// A failure to connect surfaces here as WorkflowBuilderException, and the finally
			// block then finds nothing to disconnect.
			Collection<?> existingWorkflows = getVSOClient().getWorkflows(workflow.getWorkflowCategory());
			for (Object existingWorkflow : existingWorkflows) {
				// StringUtils.equals also accepts null names, treating two nulls as equal.
				if (StringUtils.equals(workflow.getName(), ((Workflow)existingWorkflow).getName())) {
					// Neither catch clause below catches this exception, so it reaches the caller
					// unchanged once the finally block has disconnected.
					throw new WorkflowBuilderException("A workflow with the same name ("+workflow.getName()+") already exists in this category!");
				}
			}
			
			insertedWorkflow = getVSOClient().insertNewWorkflow(workflow, workflow.getWorkflowContent(), null);
		} catch (RemoteException e) {
			throw new WorkflowBuilderException(e.getMessage(), e);
		} catch (DunesServerException e) {
			throw new WorkflowBuilderException(e.getMessage(), e);
		} finally {
			disconnectVSOClient();
		}
		
		// Reached only after a successful insert, because every other path out of the try block
		// throws.
		log.info("Workflow '"+insertedWorkflow.getName()+"' inserted!");
		return insertedWorkflow;
	}

	/**
	 * Building and validation happen in the static createWorkflow first, so bad arguments fail
	 * before any connection is opened.
	 */
	public Workflow insertWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> outputNames, String scriptContent) throws WorkflowBuilderException {
		return insertWorkflow(createWorkflow(category, name, inputNames, outputNames, scriptContent));
	}
	
	public Workflow insertWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> inputTypes, List<String> outputNames, List<String> outputTypes, String scriptContent) throws WorkflowBuilderException {
		return insertWorkflow(createWorkflow(category, name, inputNames, inputTypes, outputNames, outputTypes, scriptContent));
	}
	
	public Workflow insertWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> inputTypes, List<String> inputDescriptions, List<String> outputNames, List<String> outputTypes, List<String> outputDescriptions, String scriptContent) throws WorkflowBuilderException {
		return insertWorkflow(createWorkflow(category, name, inputNames, inputTypes, inputDescriptions, outputNames, outputTypes, outputDescriptions, scriptContent));
	}
	
	
	
	public static Workflow createWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> outputNames, String scriptContent) throws WorkflowBuilderException {
		validateCreateWorkflow(category, name, inputNames, outputNames, scriptContent);
		

		// Copying the names gives a list of the same size, which fill then overwrites, so
		// ["a","b"] becomes ["String","String"] and an empty list stays empty.
		List<String> inputTypes = new ArrayList<String>(inputNames);
		Collections.fill(inputTypes, STRING_TYPE);
		
		List<String> outputTypes = new ArrayList<String>(outputNames);
		Collections.fill(outputTypes, STRING_TYPE);
		
		return createWorkflow(category, name, inputNames, inputTypes, outputNames, outputTypes, scriptContent);
	}
	
	public static Workflow createWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> inputTypes, List<String> outputNames, List<String> outputTypes, String scriptContent) throws WorkflowBuilderException {
		validateCreateWorkflow(category, name, inputNames, inputTypes, outputNames, outputTypes, scriptContent);
		

		// Each description defaults to its parameter's name, so parameter "host" is described as
		// "host".
		List<String> inputDescriptions = new ArrayList<String>(inputNames);
		List<String> outputDescriptions = new ArrayList<String>(outputNames);
		
		return createWorkflow(category, name, inputNames, inputTypes, inputDescriptions, outputNames, outputTypes, outputDescriptions, scriptContent);
	}
	
	public static Workflow createWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> inputTypes, List<String> inputDescriptions, List<String> outputNames, List<String> outputTypes, List<String> outputDescriptions, String scriptContent) throws WorkflowBuilderException {
		// Only nulls and blank strings are checked; list sizes are not, and the lists are paired
		// by position further down.
		validateCreateWorkflow(category, name, inputNames, inputTypes, inputDescriptions, outputNames, outputTypes, outputDescriptions, scriptContent);
		
		
		// Attributes.errorCode: String@errorCode
		
		Workflow workflow = null;
		try {
			// Each call gets a fresh UUID, so two builds with the same name are distinct objects;
			// name clashes are checked only by insertWorkflow.
			workflow = new Workflow(UUIDGeneratorFactory.createUUIDGenerator().createUUID());
		} catch (UUIDGenerationException e) {
			throw new WorkflowBuilderException(e.getMessage(), e);
		}
		
		workflow.initWorkflowContent();


		workflow.setObjectName("workflow:name=generic");

		workflow.setName(name);

		workflow.setVersion("0.0.1");

		workflow.setAllowedOperations("vef");

		workflow.setDescription("Autogenerated workflow.");

		workflow.setStartLocation(180, 20);

		// errorCode is the variable that both the Exception end item and the scripting task's
		// exception binding refer to by name.
		Attribute errorCode = createAttribute("errorCode", STRING_TYPE, "errorCode");
		workflow.setAttributes(Arrays.asList(errorCode));


		workflow.setParameters(createCollectionOfStringParameters(inputNames, inputTypes, inputDescriptions));

		workflow.setOutParameters(createCollectionOfStringParameters(outputNames, outputTypes, outputDescriptions));


		WorkflowItemEnd endItem = new WorkflowItemEnd();
		endItem.setDisplayName("End");
		endItem.setLocation(180, 150);
		// The normal End item uses end mode 0; the Exception item below uses 1.
		endItem.setEndMode(0);
		workflow.insertWorkflowItem(endItem);

		WorkflowItemEnd exceptionItem = new WorkflowItemEnd();
		exceptionItem.setDisplayName("Exception");
		exceptionItem.setLocation(340, 90);
		exceptionItem.setEndMode(1);
		exceptionItem.setExceptionBindingName(errorCode.getName());
		workflow.insertWorkflowItem(exceptionItem);

		WorkflowItemTask scriptItem = new WorkflowItemTask();
		scriptItem.setDisplayName("Scripting");
		scriptItem.setLocation(140, 100);
		// Bindings are built from the parameters read back from the workflow, so every input and
		// output of the script maps to the workflow parameter with the same name and type.
		scriptItem.setInBinding(createCollectionOfBindingElements(workflow.getParameters()));
		scriptItem.setScriptContent(scriptContent);
		scriptItem.setOutBinding(createCollectionOfBindingElements(workflow.getOutParameters()));
		// Normal completion goes to endItem; a thrown error goes to exceptionItem, with the error
		// stored in errorCode.
		scriptItem.setOutItem(endItem);
		scriptItem.setCatchItem(exceptionItem);
		scriptItem.setExceptionBindingName(errorCode.getName());
		workflow.insertWorkflowItem(scriptItem);


		// Makes the scripting task the first item run; its name is read after it has been
		// inserted.
		workflow.setRootItemName(scriptItem.getName());


		// The input form has one step titled with the workflow name, holding one group with an
		// entry for each input parameter; outputs get no form entries.
		PresentationGroup group = new PresentationGroup();
		group.setTitle("Inputs");
		for (PresentationParameter pparameter : createCollectionOfPresentationParameters(workflow.getParameters())) {
			group.addElement(pparameter);
		}
		PresentationStep step = new PresentationStep();
		step.setTitle(name);
		step.addElement(group);
		ParameterPresentation presentation = new ParameterPresentation();
		presentation.addElement(step);
		workflow.setPresentation(presentation);


		workflow.setWorkflowCategory(category);
		
		try {
			// Remote and server failures from saveContent are wrapped in WorkflowBuilderException
			// with the same message.
			workflow.saveContent();
		} catch (RemoteException e) {
			throw new WorkflowBuilderException(e.getMessage(), e);
		} catch (DunesServerException e) {
			throw new WorkflowBuilderException(e.getMessage(), e);
		}
		
		return workflow;
	}
	
	/**
	 * Connects only when not already connected and otherwise reuses the open connection; locking
	 * on client stops two threads from connecting at once. Remote, login and server failures are
	 * wrapped in WorkflowBuilderException.
	 */
	private VSOFactoryClient getVSOClient() throws WorkflowBuilderException {
		synchronized (client) {
			if (!client.isConnected()) {
				try {
					if (internal) {
						client.connectInternal(this.vcoUri, userToken);
					} else {
						client.connect(this.vcoUri, userToken);
					}
				} catch (RemoteException e) {
					throw new WorkflowBuilderException(e.getMessage(), e);
				} catch (LoginException e) {
					throw new WorkflowBuilderException(e.getMessage(), e);
				} catch (DunesServerException e) {
					throw new WorkflowBuilderException(e.getMessage(), e);
				}
			}
			return client;
		}
	}
	
	/**
	 * Failures while disconnecting are logged as warnings and not thrown, so from a finally block
	 * they never replace the caller's result or exception.
	 */
	private void disconnectVSOClient() {
		synchronized (client) {
			if (client.isConnected()) {
				try {
					client.disconnect();
				} catch (RemoteException e) {
					log.warn(e.getMessage(), e);
				} catch (DunesServerException e) {
					log.warn(e.getMessage(), e);
				}
			}
		}
	}
	
	
	/**
	 * A null category or name list, or a blank name or script, throws IllegalArgumentException.
	 */
	private static void validateCreateWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> outputNames, String scriptContent) {
		Validate.notNull(category, "Invalid category 'null'!");
		Validate.isTrue(StringUtils.isNotBlank(name), "Invalid name '"+name+"'!");
		Validate.notNull(inputNames, "Invalid inputNames 'null'!");
		Validate.notNull(outputNames, "Invalid outputNames 'null'!");
		Validate.isTrue(StringUtils.isNotBlank(scriptContent), "Invalid scriptContent '"+scriptContent+"'!");
	}
	
	/**
	 * Each wider overload runs the narrower checks first; because the createWorkflow overloads
	 * chain, the narrow checks run again at each level.
	 */
	private static void validateCreateWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> inputTypes, List<String> outputNames, List<String> outputTypes, String scriptContent) {
		validateCreateWorkflow(category, name, inputNames, outputNames, scriptContent);
		
		Validate.notNull(inputTypes, "Invalid inputTypes 'null'!");
		Validate.notNull(outputTypes, "Invalid outputTypes 'null'!");
	}
	
	private static void validateCreateWorkflow(WorkflowCategory category, String name, List<String> inputNames, List<String> inputTypes, List<String> inputDescriptions, List<String> outputNames, List<String> outputTypes, List<String> outputDescriptions, String scriptContent) {
		validateCreateWorkflow(category, name, inputNames, inputTypes, outputNames, outputTypes, scriptContent);
		
		Validate.notNull(inputDescriptions, "Invalid inputDescriptions 'null'!");		
		Validate.notNull(outputDescriptions, "Invalid outputDescriptions 'null'!");		
	}
	
	
	/**
	 * Walks the names and pairs each one with the type and description at the same position, so
	 * ["a"], ["int"], ["count"] gives one parameter a of type int described as count.
	 */
	private static Collection<ScriptModuleParameter> createCollectionOfStringParameters(List<String> parameterNames, List<String> parameterTypes, List<String> parameterDescriptions) {
		List<ScriptModuleParameter> parameters = new ArrayList<ScriptModuleParameter>();
		
		Iterator<String> types = parameterTypes.iterator();
		Iterator<String> descriptions = parameterDescriptions.iterator();
		
		for (String parameterName : parameterNames) {
			// A types or descriptions list shorter than the names makes next() throw
			// NoSuchElementException; extra trailing entries are ignored.
			parameters.add(createScriptModuleParameter(parameterName, types.next(), descriptions.next()));
		}
		
		return parameters;
	}
	
	private static ScriptModuleParameter createScriptModuleParameter(String name, String type, String description) {
		ScriptModuleParameter parameter = new ScriptModuleParameter(name, type);
		parameter.setDescription(description);
		return parameter;
	}
	
	private static Attribute createAttribute(String name, String type, String description) {
		Attribute attribute = new Attribute(name, type);
		attribute.setDescription(description);
		return attribute;
	}
	
	
	
	private static Collection<PresentationParameter> createCollectionOfPresentationParameters(Collection<ScriptModuleParameter> smparameters) {
		Collection<PresentationParameter> pparameters = new ArrayList<PresentationParameter>();
		
		for (ScriptModuleParameter smparameter : smparameters) {
			pparameters.add(createPresentationParameter(smparameter));
		}
		
		return pparameters;
	}
	
	/**
	 * Links the form entry to the parameter object itself and copies its name and description for
	 * display.
	 */
	private static PresentationParameter createPresentationParameter(ScriptModuleParameter smparameter) {
		PresentationParameter pparameter = new PresentationParameter();
		pparameter.setParameter(smparameter);
		pparameter.setParameterName(smparameter.getName());
		pparameter.setDescription(smparameter.getDescription());
		return pparameter;
	}
	
	
	private static Collection<BindingElement> createCollectionOfBindingElements(Collection<ScriptModuleParameter> parameters) {
		Collection<BindingElement> bindings = new ArrayList<BindingElement>();
		
		for (ScriptModuleParameter parameter : parameters) {
			bindings.add(createBindingElement(parameter));
		}
		
		return bindings;
	}
	
	private static BindingElement createBindingElement(ScriptModuleParameter parameter) {
		// Passes the parameter name twice, then its type, and copies the parameter's description
		// onto the binding.
		BindingElement binding = new BindingElement(parameter.getName(), parameter.getName(), parameter.getType());
		binding.setDescription(parameter.getDescription());
		return binding;
	}
	
	
}
