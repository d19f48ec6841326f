/*
 * Filters log messages by a shared level, scrubs secret values and angle brackets out of each one,
 * then writes the same text both to a static in-memory buffer and to Android's Log. Each level
 * method checks its constant against the volatile LogLevel, then calls massage, addToBuffer and
 * the platform call. massage runs obscureCharacters once for each marker pair, then swaps the
 * brackets and truncates. getLog reads the shared buffer and clearLog resets it.
 */
package com.elrero.agent.common;

import android.util.Log;

public class MiLog {
  /**
   * A message is emitted only when its level constant is at least this value. It is volatile so
   * that a change made through setLogLevel or setVerbose is seen by other threads. The default of
   * 2 lets every level through.
   */
  public static volatile int LogLevel = MiLog.DEFAULT_LEVEL;
  public static final int MAX_LOGS_NUM = 4;
  public static final int MAX_LOG_SIZE = 1048576;
  public static final int ASSERT = 7;
  public static final int ERROR = 6;
  public static final int WARN = 5;
  public static final int INFO = 4;
  public static final int DEBUG = 3;
  public static final int VERBOSE = 2;
  public static final int DEFAULT_LEVEL = 2;
  public static final String TAG = "MiLog";
  /**
   * Holds every line logged since startup or since the last clearLog. clearLog swaps in a new
   * instance rather than emptying this one.
   */
  private static StringBuffer buffer = new StringBuffer();
  private static final int MAX_LINELENGTH = 512;
  private static final String REPLACEMENT_STRING = "***removed***";

  public static void e(String tag, String message) {
    // ERROR is 6, so it passes at the default level 2 and at INFO 4 after setVerbose(false). Only
    // a level above 6 drops it.
    if (ERROR >= LogLevel) {
      // Note, massage needs to be first as linear
      message = massage(message);

      addToBuffer(tag, message);
      Log.e(tag, message);
    }
  }
  
  public static void w(String tag, String message) {
	    if (WARN >= LogLevel) {
	      // Note, massage needs to be first as linear
	      message = massage(message);

	      addToBuffer(tag, message);
	      Log.w(tag, message);
	    }
	  }

  public static void i(String tag, String message) {
    if (INFO >= LogLevel) {
      // Note, massage needs to be first as linear
      message = massage(message);

      addToBuffer(tag, message);
      Log.i(tag, message);
    }
  }

  public static void d(String tag, String message) {
    if (DEBUG >= LogLevel) {
      // Note, massage needs to be first as linear
      message = massage(message);

      addToBuffer(tag, message);
      Log.d(tag, message);
    }
  }

  public static void v(String tag, String message) {
    if (VERBOSE >= LogLevel) {
      // Note, massage needs to be first as linear
      message = massage(message);

      addToBuffer(tag, message);
      Log.v(tag, message);
    }
  }

  /**
   * The trace is always logged at ERROR, so it is also scrubbed and cut to 512 characters plus
   * "...".
   */
  public static void stacktrace(String tag, Throwable exn) {
    String st = Log.getStackTraceString(exn);
    e(tag, st);
  }

  public static void setLogLevel(int newLevel) {
    LogLevel = newLevel;
  }

  public static int getLogLevel() {
    return LogLevel;
  }

  public static void setVerbose(boolean enable) {
    // Disabling verbose sets INFO, which drops debug and verbose messages but keeps info, warn and
    // error.
    LogLevel = enable ? VERBOSE : INFO;
  }

  public static void clearLog() {
    buffer = new StringBuffer();
  }

  public static String getLog() {
    return buffer.toString();
  }

  /**
   * Appends a tagged line to the in-memory log buffer
   */
  public static void addToBuffer(String tag, String toAdd) {
    // Produces lines of the form "tag: message" followed by a newline, in the same order the level
    // methods call it.
    buffer.append(tag);
    buffer.append(": ");
    buffer.append(toAdd);
    buffer.append("\n");
  }

  /**
   * Replaces character sequences in source between left and right
   * with the replacement string
   */
  private static String obscureCharacters(String source, String left, String right) {
    // If any argument is null, source is returned unchanged.
    if (source != null && left != null && right != null) {
      StringBuffer workingBuffer = new StringBuffer(source);
      if (source.indexOf(left) != -1) {
        int pos = 0;
        while (true) {
          // The search starts at pos, which is past the previous replacement, so the inserted text
          // is never rescanned.
          int idxLeft = workingBuffer.indexOf(left, pos);
          if (idxLeft == -1) {
            break;
          }
          pos = idxLeft + left.length();
          if (pos >= workingBuffer.length()) {
            break;
          }
          // The right marker is sought only after the left one. For "a<password>xyz</password>",
          // left is found at 1 and pos becomes 11, right is found at 14, and [11,14) becomes
          // "a<password>***removed***</password>".
          int idxRight = workingBuffer.indexOf(right, pos);
          if (idxRight == -1) {
            // An unmatched left marker leaves the rest of the text as it is.
            break;
          }
          workingBuffer.replace(pos, idxRight, REPLACEMENT_STRING);
          pos += REPLACEMENT_STRING.length();
          if (pos >= workingBuffer.length()) {
            break;
          }
        }
        source = workingBuffer.toString();
      }
    }
    return source;
  }
  
  /**
   * This method first round, locate and replace password-containing string
   * second round, replace <> with []
   * third round, truncate line length to 512 and add "..." to end truncated line
   */
  private static String massage(String source) {
    String workingStr = source;
    // Each pass works on the previous pass's output. The escaped variants (&apos;, &quot;) catch
    // secrets inside XML or JSON that was itself escaped into the message.
    workingStr = obscureCharacters(workingStr, "'LicenseKey' value='", "'");
    workingStr = obscureCharacters(workingStr, "&apos;LicenseKey&apos; value=&apos;", "&apos;");
    workingStr = obscureCharacters(workingStr, "<license>", "</license>");
    workingStr = obscureCharacters(workingStr, "<activeSyncUserPassword>", "</activeSyncUserPassword>");
    workingStr = obscureCharacters(workingStr, "<password>", "</password>");
    workingStr = obscureCharacters(workingStr, "<passwordFormat>", "</passwordFormat>");
    workingStr = obscureCharacters(workingStr, "\"EXCHANGE_KEY_PASSWORD\":\"", "\"");
    workingStr = obscureCharacters(workingStr, "&quot;EXCHANGE_KEY_PASSWORD&quot;:&quot;", "&quot;");
    workingStr = obscureCharacters(workingStr, "\"EXCHANGE_KEY_CERT_PASSWORD\":\"", "\"");
    workingStr = obscureCharacters(workingStr, "&quot;EXCHANGE_KEY_CERT_PASSWORD&quot;:&quot;", "&quot;");
    workingStr = obscureCharacters(workingStr, "\"EXCHANGE_CERT\":\"", "\"");
    workingStr = obscureCharacters(workingStr, "&quot;EXCHANGE_CERT&quot;:&quot;", "&quot;");
    workingStr = obscureCharacters(workingStr, "password=\"", "\"");
    workingStr = obscureCharacters(workingStr, "password=&quot;", "&quot;");
    workingStr = obscureCharacters(workingStr, "passwordmd5='", "'");
    workingStr = obscureCharacters(workingStr, "passwordmd5=&apos;", "&apos;");
    workingStr = obscureCharacters(workingStr, "<pwForbidden>", "</pwForbidden>");
    workingStr = obscureCharacters(workingStr, "<scepCertContent>", "</scepCertContent>");
    workingStr = obscureCharacters(workingStr, "<scepPassKey>", "</scepPassKey>");
    workingStr = obscureCharacters(workingStr, "<certContent>", "</certContent>");
    workingStr = obscureCharacters(workingStr, "<identityCertContent>", "</identityCertContent>");
    workingStr = obscureCharacters(workingStr, "<identityCertPasskey>", "</identityCertPasskey>");
    workingStr = obscureCharacters(workingStr, "<ipsecCertContent>", "</ipsecCertContent>");
    workingStr = obscureCharacters(workingStr, "<ipsecPasskey>", "</ipsecPasskey>");
    workingStr = obscureCharacters(workingStr, "<networkKey>", "</networkKey>");
    workingStr = obscureCharacters(workingStr, "<pppAuthPassword>", "</pppAuthPassword>");
    workingStr = obscureCharacters(workingStr, "<CERT_ALIAS>", "</CERT_ALIAS>");
    workingStr = obscureCharacters(workingStr, "<CERT_BYTES>", "</CERT_BYTES>");
    workingStr = obscureCharacters(workingStr, "<CERT_EX_DATA>", "</CERT_EX_DATA>");
    workingStr = obscureCharacters(workingStr, "<PROFILE_INFO>", "</PROFILE_INFO>");
    // Bracket swapping must come after the scrubbing, because many markers contain < and >.
    // Swapping first would stop those markers from matching, and the secrets would survive.
    StringBuilder sb = new StringBuilder(workingStr);
    for (int i = 0; i < sb.length(); ++i) {
      if (sb.charAt(i) == '<') {
        sb.setCharAt(i, '[');
      }
      if (sb.charAt(i) == '>') {
        sb.setCharAt(i, ']');
      }
    }
    workingStr = sb.toString();
    
    
    // Shorten overly long log lines to MAX_LINELENGTH
    if (workingStr.length() > MAX_LINELENGTH) {
      workingStr = workingStr.substring(0, MAX_LINELENGTH);
      workingStr += "...";
    }
    
    return workingStr;
  }
}
