package com.elrero.agent.common;

/**
 * Interface for defining the method signatures for command handling and data
 * query handling for each agent function
 * 
 */
public interface DMCommandHandler {

	PolicyDef doGet(DMFunction function, PolicyDef policydef);

	/**
	 * Returns whether the command was applied, while doGet returns the queried values.
	 */
	boolean doSet(DMFunction function, PolicyDef policydef);
}
