package com.vmware.o11n.plugin.soap;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;

import java.util.Map;

/**
 * Generates workflows that call a SOAP operation on a given endpoint, placed under the given
 * category.
 */
public interface WorkflowAdaptor
{
   public Workflow createWorkflow(SOAPOperation operation, String endpoint,
         WorkflowCategory parentCategory) throws SOAPException;

   /**
    * @param operation      SOAP operation.
    * @param endpoint       Endpoint to which the workflow will bind
    * @param parentCategory parent category where the created workflow will reside
    * @param options        key-value pairs of workflow generation instructions
    * @throws SOAPException
    */
   public Workflow createWorkflow(SOAPOperation operation, String endpoint,
         WorkflowCategory parentCategory, Map<String, String> options) throws SOAPException;
}
