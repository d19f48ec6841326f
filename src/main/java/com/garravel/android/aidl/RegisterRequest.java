/*
 * Carries a client's registration details across process boundaries as a Parcelable. These are the
 * client name, the agent and client package and service class names, and a response flag. It also
 * converts to and from a KeyValueSet. The parcel layout is one byte for isResponse followed by
 * five strings. readFromParcel must read them in exactly the order writeToParcel writes them.
 * CREATOR rebuilds instances through the Parcel constructor.
 */
package com.garravel.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrero.agent.common.MiLog;
import com.elrero.commonmirror.KeyValueSet;

public class RegisterRequest implements Parcelable
{
   public String clientName;
   public String agentPackageName;
   public String agentServiceClassName;
   public String clientServiceClassName;
   public String clientPackageName;
   /**
    * Travels as a single byte in the parcel. From a KeyValueSet it is an int narrowed to a byte.
    */
   public byte isResponse;

   public RegisterRequest(Parcel in)
   {
      readFromParcel(in);
   }
   
   public RegisterRequest() {
      super();
   }
   
   /**
    * Must mirror writeToParcel's order, or every later string lands in the wrong field.
    */
   private void readFromParcel(Parcel in)
   {
      isResponse = in.readByte();
      clientName = in.readString();
      agentPackageName = in.readString();
      agentServiceClassName = in.readString();
      clientServiceClassName = in.readString();
      clientPackageName = in.readString();
   }

   @Override
   public int describeContents()
   {
      // 0 because no file descriptors are written.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeByte(isResponse);
      dest.writeString(clientName);
      dest.writeString(agentPackageName);
      dest.writeString(agentServiceClassName);
      dest.writeString(clientServiceClassName);
      dest.writeString(clientPackageName);
   }
   
   public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>()
   {
      public RegisterRequest createFromParcel(Parcel in)
      {
         return new RegisterRequest(in);
      }

      public RegisterRequest[] newArray(int size)
      {
         return new RegisterRequest[size];
      } 
   }; // CREATOR

   /**
    * When require reports any missing name, it logs the list, returns false and changes no field.
    * All six names must be present before any field is assigned.
    */
   public boolean fromKVS(KeyValueSet kvs) {
      boolean result = true;

      // Validate input
      String missing = kvs.require(
         "isResponse",
         "clientName",
         "agentPackageName",
         "agentServiceClassName",
         "clientServiceClassName",
         "clientPackageName"
      );
      if (missing != null ) {
         MiLog.e("RegisterRequest", "fromKVS: missing critical parameter(s): " + missing);
         result = false;
      } else {
         // The cast keeps only the low 8 bits: 1 stays 1, 256 becomes 0.
         isResponse = (byte) kvs.getInt("isResponse", 0);
         clientName = kvs.get("clientName");
         agentPackageName = kvs.get("agentPackageName");
         agentServiceClassName = kvs.get("agentServiceClassName");
         clientServiceClassName = kvs.get("clientServiceClassName");
         clientPackageName = kvs.get("clientPackageName");
      }

      return result;
   }

   /**
    * Always returns true. Null strings are handed to kvs.set as they are.
    */
   public boolean toKVS(KeyValueSet kvs) {

      kvs.set("isResponse", isResponse);
      kvs.set("clientName", clientName);
      kvs.set("agentPackageName", agentPackageName);
      kvs.set("agentServiceClassName", agentServiceClassName);
      kvs.set("clientServiceClassName", clientServiceClassName);
      kvs.set("clientPackageName", clientPackageName);

      return true;
   }
} // RegisterRequest
