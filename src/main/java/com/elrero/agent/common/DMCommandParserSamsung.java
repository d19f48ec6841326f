/*
 * Converts commands between a DMFunction with its PolicyDef and JSON text, carrying the function
 * name under the "function" key. serialize writes that name into the given PolicyDef and returns
 * its JSON. deserialize parses the JSON, resolves the name through DMFunction.lookupFunction and
 * copies the remaining entries into the caller's PolicyDef, returning null on any failure. Callers
 * share one instance from getInstance.
 */
package com.elrero.agent.common;

import java.util.Map;

public class DMCommandParserSamsung implements DMCommandParser {

	private static DMCommandParserSamsung instance;

	public final static String TAG = "DMCommandParserSamsungAgent";

	public static DMCommandParserSamsung getInstance() {
		if (instance == null)
			instance = new DMCommandParserSamsung();
		return instance;
	}

	@Override
	public String serialize(DMFunction function, PolicyDef policyDef) {
		// This mutates the caller's policyDef: the function entry remains in it after serialize
		// returns.
		policyDef.putStringValue(DMCommandParser.KEY_FUNCTION,
				function.getName());
		return policyDef.toJson();
	}

	@Override
	public DMFunction deserialize(String command, PolicyDef policyDef) {
		DMFunction function = null;
		PolicyDef parsedDef = PolicyDef.fromJson(command);
		if (parsedDef == null) {
			MiLog.w(TAG, "Failed to deserialize json:" + command);
			return null;
		}
		String functionName = parsedDef
				.getStringValue(DMCommandParser.KEY_FUNCTION);
		if (functionName == null) {
			MiLog.w(TAG,
					"Failed to locate function name, not a valid command.");
			return null;
		}
		function = DMFunction.lookupFunction(functionName);
		if (function == null) {
			MiLog.w(TAG, "Not a supported function name:" + functionName);
			return null;
		}
		// Copying starts only after the parse, name and lookup checks all pass, so a null return
		// leaves policyDef unchanged.
		Map<String, Object> m = parsedDef.getDataMap();
		for (String key : m.keySet()) {
			if (key.equals(DMCommandParser.KEY_FUNCTION))
				continue;
			// Each value is stored as its toString text, so entries that are not strings reach
			// handlers as strings.
			policyDef.putStringValue(key, m.get(key).toString());
		}
		return function;
	}
}
