/*
 * Holds a numeric result code, SUCCESS or one of three FAILURE values, plus a message. It travels
 * between processes as a Parcelable and converts to and from a KeyValueSet. The parcel layout is
 * the int code followed by the message string, read back in the same order. Both KVS directions
 * use the key spelled "responseMesssage", so toKVS output is accepted by fromKVS.
 */
package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrero.agent.common.MiLog;
import com.elrero.commonmirror.KeyValueSet;

public final class ServiceResponse implements Parcelable {

    private int responseCode;
    private String responseMesssage;
    
    public final static int SUCCESS = 0;
    public final static int FAILURE_AUTH = 1;
    public final static int FAILURE_INTERNAL_ERROR = 2;
    public final static int FAILURE_OTHERS = 3;

    public ServiceResponse(Parcel in) {
        readFromParcel(in);
    }
    
    public ServiceResponse(int responseCode, String message) {
        this.responseCode = responseCode;
        this.responseMesssage = message;
    }

    private void readFromParcel(Parcel in) {
        responseCode = in.readInt();
        responseMesssage = in.readString();
    }

    /**
     * Package-private, so only classes in com.garravel.android.aidl can read the code or message.
     */
    int getResponseCode() {
        return responseCode;
    }

    String getResponseMessage() {
        return responseMesssage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(responseCode);
        dest.writeString(responseMesssage);
    }

    public static final Parcelable.Creator<ServiceResponse> CREATOR = new Parcelable.Creator<ServiceResponse>() {
        public ServiceResponse createFromParcel(Parcel in) {
            return new ServiceResponse(in);
        }

        public ServiceResponse[] newArray(int size) {
            return new ServiceResponse[size];
        }
    };

   /**
    * Returns false and leaves both fields as they were when either key is missing. Otherwise it
    * overwrites both.
    */
   public boolean fromKVS(KeyValueSet kvs) {
      boolean result = true;

      // Validate input
      String missing = kvs.require(
         "responseCode",
         "responseMesssage"
      );
      if (missing != null ) {
         MiLog.e("ServiceResponse", "fromKVS: missing critical parameter(s): " + missing);
         result = false;
      } else {
         responseCode = kvs.getInt("responseCode", 0);
         responseMesssage = kvs.get("responseMesssage");
      }

      return result;
   }

   /**
    * Always returns true. The message is passed to kvs.set even when null.
    */
   public boolean toKVS(KeyValueSet kvs) {

      kvs.set("responseCode", responseCode);
      kvs.set("responseMesssage", responseMesssage);

      return true;
   }

} // ServiceResponse
