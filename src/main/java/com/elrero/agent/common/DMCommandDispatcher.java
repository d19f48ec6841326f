package com.elrero.agent.common;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes a DM Function and locates the proper DM Command Handler to apply
 * this action to.
 * 
 * 
 */
public class DMCommandDispatcher {
	private Map<DMFunction, DMCommandHandler> handlers;
	private EnterpriseDeviceManager mEDM;
	
	/**
	 * Builds every handler once, and the three that need it share one EnterpriseDeviceManager. A
	 * failure here propagates to the caller.
	 */
	public DMCommandDispatcher(Context ctx) {
		mEDM =  new EnterpriseDeviceManager(ctx);
		handlers = new HashMap<DMFunction, DMCommandHandler>();
		// Instantiate and store the handlers
		handlers.put(DMFunction.ENCRYPTION, new EncryptionCommandHandler(ctx, mEDM));
		handlers.put(DMFunction.EXCHANGE_FUNCTION, new ExchangeCommandHandler(ctx, mEDM));
		handlers.put(DMFunction.EXCHANGE_KNOX_FUNCTION, new ExchangeKnoxCommandHandler(ctx, mEDM));
		handlers.put(DMFunction.LOCKDOWN, new LockdownCommandHandler(ctx));
		handlers.put(DMFunction.APP_POLICY, new AppPolicyCommandHandler(ctx));
	}

	/**
	 * Returns null for functions with no registered handler, such as CERTIFICATE_MANAGEMENT.
	 */
	public DMCommandHandler getHandler(DMFunction function) {
		return handlers.get(function);
	}
	
	public EnterpriseDeviceManager getEDM() {
		return mEDM;
	}
}
