/*
 * Points the inherited Exchange handling at a Knox container. doGet and doSet each copy
 * EXCHANGE_KEY_CONTAINER_ID from the request into a field and delegate to the parent only when
 * that id is positive. launchEmailApp and killEmailApp use the id left by the most recent doGet or
 * doSet to start or stop the email package inside that container. Before any such call the id is
 * null, and both do nothing.
 */
package com.elrero.agent.common;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;

public class ExchangeKnoxCommandHandler extends ExchangeCommandHandler {
   private static final String TAG = "ExchangeKnoxCommandHandler";
   /**
    * Overwritten by every doGet and doSet. Positive values count as valid.
    */
   private Integer containerId;
   private EnterpriseKnoxManager ekm;

   public ExchangeKnoxCommandHandler(Context context, EnterpriseDeviceManager edm) {
      super(context, edm);
   }

   @Override
   public PolicyDef doGet(DMFunction function, PolicyDef request) {
      // A missing or non-positive id skips the parent entirely.
      containerId = request.getIntValue("EXCHANGE_KEY_CONTAINER_ID");
      PolicyDef result;
      if (!hasValidContainer()) {
         MiLog.d(TAG, "invalid container id, return empty policy def");
         // Callers get an empty PolicyDef, not null, for a bad container.
         result = new PolicyDef();
      } else {
         // The parent answers only EXCHANGE_FUNCTION gets.
         result = super.doGet(DMFunction.EXCHANGE_FUNCTION, request);
      }
      return result;
   }

   @Override
   public boolean doSet(DMFunction function, PolicyDef request) {
      containerId = request.getIntValue("EXCHANGE_KEY_CONTAINER_ID");
      // Short-circuit: an invalid container returns false without calling the parent's doSet.
      return hasValidContainer() && super.doSet(function, request);
   }

   @Override
   protected void launchEmailApp() {
      if (hasValidContainer()) {
         ekm.getEnterpriseContainerManager(containerId).getContainerApplicationPolicy().startApp("com.android.email", null);
      }
   }

   @Override
   protected void killEmailApp(int id) {
      // The id argument is not used here. The app is stopped by package name inside the stored
      // container.
      if (hasValidContainer()) {
         ekm.getEnterpriseContainerManager(containerId).getContainerApplicationPolicy().stopApp("com.android.email");
      }
   }

   /**
    * Side effect for positive ids: sets ekm. The super calls act on the container themselves,
    * since they take its Exchange policy from EXCHANGE_KEY_CONTAINER_ID.
    */
   private boolean hasValidContainer() {
      boolean valid;
      if (containerId == null || containerId.intValue() <= 0) {
         valid = false;
      } else {
         ekm = EnterpriseKnoxManager.getInstance();
         valid = true;
      }
      return valid;
   }
}
