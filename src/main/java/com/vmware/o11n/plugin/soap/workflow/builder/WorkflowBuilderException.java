/*
 * Checked exception that WorkflowBuilder uses to wrap connection, UUID and server failures and to
 * report duplicate workflow names.
 */
package com.vmware.o11n.plugin.soap.workflow.builder;

public class WorkflowBuilderException extends Exception {
	
	private static final long serialVersionUID = -4417889262917360664L;


	public WorkflowBuilderException(String message) {
		super(message);
	}

	public WorkflowBuilderException(Throwable cause) {
		super(cause);
	}

	public WorkflowBuilderException(String message, Throwable cause) {
		super(message, cause);
	}

}
