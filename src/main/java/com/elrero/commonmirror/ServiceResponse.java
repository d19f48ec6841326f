/*
 * Holds a numeric result code and message, and moves them to and from a KeyValueSet under the keys
 * "responseCode" and "responseMesssage". toKVS writes both keys, and fromKVS reads them back only
 * when both keys are present.
 */
package com.elrero.commonmirror;

import com.elrero.agent.common.MiLog;

public final class ServiceResponse {
  public static final int SUCCESS = 0;
  public static final int FAILURE_AUTH = 1;
  public static final int FAILURE_INTERNAL_ERROR = 2;
  public static final int FAILURE_OTHERS = 3;

  private int responseCode;
  private String responseMesssage;

  public ServiceResponse(final int code, final String message) {
    responseCode = code;
    responseMesssage = message;
  }

  // accessor
  int getResponseCode() {
    return responseCode;
  }

  String getResponseMessage() {
    return responseMesssage;
  }

  // KVS
  public boolean fromKVS(final KeyValueSet kvs) {
    boolean success = false;
    // require returns null when both keys exist; otherwise it returns a comma list of the missing
    // names, e.g. "responseMesssage".
    String missing = kvs.require("responseCode", "responseMesssage");
    if (missing != null) {
      MiLog.e("ServiceResponse", "fromKVS: missing critical parameter(s): " + missing);
    } else {
      // If the stored text is not an integer, such as "abc", the code falls back to 0, which
      // equals SUCCESS.
      responseCode = kvs.getInt("responseCode", 0);
      responseMesssage = kvs.get("responseMesssage");
      success = true;
    }
    return success;
  }

  public boolean toKVS(final KeyValueSet kvs) {
    kvs.set("responseCode", responseCode);
    // KeyValueSet drops a null value, so a null message is written as "" and fromKVS finds the key.
    kvs.set("responseMesssage", responseMesssage == null ? "" : responseMesssage);
    return true;
  }
}
