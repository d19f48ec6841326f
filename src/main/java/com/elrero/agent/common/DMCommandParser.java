package com.elrero.agent.common;

public interface DMCommandParser {

    /**
     * JSON key that carries the DMFunction name. serialize writes it, and deserialize reads it to
     * pick the function.
     */
    public static final String KEY_FUNCTION = "function";

    /**
     * Given a function and a policy definition, constructs the desired command
     * representation
     * 
     * @param function
     * @param policyDef
     * @return
     */
    String serialize(DMFunction function, PolicyDef policyDef);

    /**
     * Given a command in the appropriate format, construct the corresponding
     * function and PolicyDef If null is returned, the command was not parse
     * correctly and the output policyDef should be ignored
     * 
     * @param command
     * @param policyDef
     * @return
     */
    DMFunction deserialize(String command, PolicyDef policyDef);
}
