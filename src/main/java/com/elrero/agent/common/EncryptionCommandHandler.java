/*
 * Reads and enforces storage-encryption policy for the device and its SD card through Samsung
 * enterprise APIs. doSet turns the policy's type values into internal states and records the
 * encryption requirement for both storages. Unless suppression is requested, it then starts
 * encryption of at most one storage that should be encrypted but is not yet. doGet reports each
 * storage's current state as a policy status. Every path uses the SecurityPolicy API when that
 * field is set and falls back to MiscPolicy or reflective DevicePolicyManager calls otherwise; a
 * failing SecurityPolicy call in setEncryptionRequirement clears the field, switching all later
 * calls to the fallback.
 */
package com.elrero.agent.common;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import java.lang.reflect.Method;

public class EncryptionCommandHandler implements DMCommandHandler {

	public static final String TAG = "EncryptionCommandHandler";
	
	private Context ctx;
	private EnterpriseDeviceManager mEDM;
	private MiscPolicy mMiscPolicy;
	private ComponentName deviceAdminComponent;
	/**
	 * Null before SAFE version 2, or after a SecurityPolicy call fails in
	 * setEncryptionRequirement; every method checks it to choose between the newer and older APIs.
	 */
	private SecurityPolicy securityPolicy;
	
	/**
	 * Passed as the isSDCard flag: DEVICE (false) selects internal-storage calls, and SDCARD
	 * (true) selects external ones.
	 */
	private static final boolean DEVICE = false;
	private static final boolean SDCARD = true;
	/**
	 * Internal states, which internalToPolicyStatus maps to PolicyDef encryption statuses.
	 */
	private static final int STATE_DISABLED = 0;
	private static final int STATE_ENABLED = 1;
	private static final int STATE_NOTSUPPORTED = 2;	

	
	public EncryptionCommandHandler(Context ctx, EnterpriseDeviceManager edm) {
		this.ctx = ctx;
		mEDM = edm;
		mMiscPolicy = mEDM.getMiscPolicy();
		deviceAdminComponent  = MiscUtils.getOurDeviceAdmin(ctx);
		if (SAFEVersion.getSAFEVersion() >= SAFEVersion.SAFE_VERSION_2 ) {
			securityPolicy = mEDM.getSecurityPolicy();
		}


	}

	@Override
	public PolicyDef doGet(DMFunction function, PolicyDef policyDef) {
		MiLog.d(TAG, "doGet");
		PolicyDef ret = null;
		// Any other function gets an empty PolicyDef instead of status keys.
		if (!function.equals(DMFunction.ENCRYPTION)) { 
			MiLog.e(TAG, "EncryptionCommandHandler.doGet called but function is not DMFunction.ENCRYPTION. Returning blank def.");
			ret = new PolicyDef();
		} else {
			int currentDeviceState = getCurrentState(DEVICE);
			int currentSDCardState = getCurrentState(SDCARD);

			ret = new PolicyDef();
			ret.putIntValue("DEVICE_ENCRYPTION_KEY_STATUS", internalToPolicyStatus(currentDeviceState));
			ret.putIntValue("SDCARD_ENCRYPTION_KEY_STATUS", internalToPolicyStatus(currentSDCardState));
		}

		return ret;
	}
	
	private int internalToPolicyStatus(int internalStatus) {
		// 1 becomes ACTIVE and 0 becomes INACTIVE; anything else, in practice STATE_NOTSUPPORTED
		// for a missing SD card, becomes UNSUPPORTED.
		return (internalStatus == STATE_ENABLED ? PolicyDef.ENCRYPTION_STATUS_ACTIVE : 
			(internalStatus == STATE_DISABLED  ? PolicyDef.ENCRYPTION_STATUS_INACTIVE : 
				PolicyDef.ENCRYPTION_STATUS_UNSUPPORTED)); 

	}

	@Override
	public boolean doSet(DMFunction function, PolicyDef policyDef) {
		boolean result = false;
		MiLog.d(TAG, "doSet");

		if (!function.equals(DMFunction.ENCRYPTION)) { 
			MiLog.e(TAG, "EncryptionCommandHandler.doSet called but function is not DMFunction.ENCRYPTION. Ignoring.");
		} else {
			boolean executeEncryption = true;

			// A missing key leaves executeEncryption true; a true value switches to policy-only
			// mode.
			Boolean suppressEncryption = policyDef.getBooleanValue("ENCRYPTION_SUPPRESS_EXECUTION");
			if (suppressEncryption != null)
				executeEncryption = !suppressEncryption;


			int desiredDeviceState = getDesiredState(DEVICE, policyDef);
			int desiredSDCardState = getDesiredState(SDCARD, policyDef);

			// Requirements are recorded for both storages in either mode, and their boolean
			// results are ignored, so the return value reflects only the execution branch.
			setEncryptionRequirement(DEVICE, desiredDeviceState);
			setEncryptionRequirement(SDCARD, desiredSDCardState);


			if (!executeEncryption) {
				// Just operating in policy definition mode. Do not actually execute encryption commands.
				result = true;
			} else {
				int currentDeviceState = getCurrentState(DEVICE);
				int currentSDCardState = getCurrentState(SDCARD);

				// Starts at most one encryption per call, and the device takes precedence: if both
				// storages need it, only the device is started and the SD card waits for a later
				// doSet. A missing SD card reports STATE_NOTSUPPORTED, so it never triggers
				// encryption.
				if (desiredDeviceState == STATE_ENABLED && currentDeviceState == STATE_DISABLED) {
					MiLog.d(TAG, "Device is not encrypted and policy requires it. Kicking off device encryption.");
					result = beginEncryption(DEVICE);
				} else if (desiredSDCardState == STATE_ENABLED && currentSDCardState == STATE_DISABLED) {
					MiLog.d(TAG, "SDCard is not encrypted and policy requires it. Kicking off device encryption.");

					result = beginEncryption(SDCARD);
				} else {
					// Device/SDCard requires no encryption. 
					result = true;
				}
			}
		}


		return result;
	}


	/**
	 * Maps the policy's type value to an internal state. A missing key and an unrecognised value
	 * both give STATE_DISABLED, the latter after an error log.
	 */
	private int getDesiredState(boolean isSDCard, PolicyDef policyDef) {
		int result = STATE_DISABLED;

		String policyDefKey;
		int policyOnValue;
		int policyOffValue;
		if (isSDCard) {
			policyDefKey = "SDCARD_ENCRYPTION_KEY_TYPE";
			policyOnValue = PolicyDef.ENCRYPTION_TYPE_SDCARD_ENCRYPTION_ON;
			policyOffValue = PolicyDef.ENCRYPTION_TYPE_SDCARD_ENCRYPTION_OFF;
		} else {
			policyDefKey = "DEVICE_ENCRYPTION_KEY_TYPE";
			policyOnValue = PolicyDef.ENCRYPTION_TYPE_DEVICE_ENCRYPTION_ON;
			policyOffValue = PolicyDef.ENCRYPTION_TYPE_DEVICE_ENCRYPTION_OFF;
		}
		Integer desiredPolicyValue = policyDef.getIntValue(policyDefKey);
		if (desiredPolicyValue == null) {
			MiLog.e(TAG, "No encryption policy for SDCard=" + isSDCard);
			//belt and suspenders. Already default to STATE_DISABLED is fine.
			result = STATE_DISABLED;
		} else {
			// The Integer is unboxed for these comparisons, so they compare numeric values.
			if (desiredPolicyValue == policyOnValue) {
				result = STATE_ENABLED;
			} else if (desiredPolicyValue == policyOffValue ) {
				result = STATE_DISABLED;
			} else {
				MiLog.e(TAG, "Unknown encryption policy value " + desiredPolicyValue + " for SDCard=" + isSDCard);

			}
		}
		return result;
	}

	/**
	 * Sets the requirement that storage be encrypted.
	 * 
	 * Uses the MDM 2.0 APIs when available and falls back to the MDM 1.0
	 * DevicePolicyManager methods otherwise.
	 * 
	 * @param isSDCard
	 * @param desiredState
	 * @return true if the requirement was set
	 */
	private boolean setEncryptionRequirement(boolean isSDCard, int desiredState) {
		boolean result = false;
		boolean encrypt;
		// STATE_NOTSUPPORTED is rejected.
		if (desiredState == STATE_ENABLED) {
			encrypt = true;
		} else if (desiredState == STATE_DISABLED) {
			encrypt = false;
		} else {
			MiLog.e(TAG, "Unknown state in setEncryptionRequirement: " + desiredState);
			return false;
		}

		// On any exception the field is cleared for good, so this call falls through to the block
		// below and later calls in every method use the older APIs.
		if (securityPolicy != null) {
			try {
				if (isSDCard) {
					MiLog.d(TAG, "Setting SD encryption requirement to " + encrypt);
					securityPolicy.setRequireStorageCardEncryption(deviceAdminComponent, encrypt);
				} else {
					MiLog.d(TAG, "Setting device encryption requirement to " + encrypt);
					securityPolicy.setRequireDeviceEncryption(deviceAdminComponent, encrypt);
				}
				result = true;
			} catch (Exception e) {
				MiLog.d(TAG, "Exception using MDM 2.0 APIs to set encryption requirement: " + e.toString());
				MiLog.d(TAG, "   Shifting over to MDM 1.0 code from now on.");
				securityPolicy = null;
			}
		}

		if (securityPolicy == null) {
			// It is possible we just now re-entered this section after we tried 2.0 APIs
			// and that didn't work. We have to catch Exceptions so we can give MDM 1.0 
			// APIs a shot as a final last-gasp of success. 
			
			try {
				DevicePolicyManager dpm = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
				if (isSDCard) {
					// Methods are looked up by name at run time; a missing method or a failed
					// invocation lands in the catch and leaves result false.
					Method requireStorageCardEncryptionMethod = dpm.getClass().getMethod("setRequireStorageCardEncryption", new Class<?>[] {ComponentName.class, boolean.class} );
					requireStorageCardEncryptionMethod.invoke(dpm, deviceAdminComponent, encrypt);
				
				} else {
					Method requireDeviceEncryptionMethod = dpm.getClass().getMethod("setRequireDeviceEncryption", new Class<?>[] {ComponentName.class, boolean.class} );
					requireDeviceEncryptionMethod.invoke(dpm, deviceAdminComponent, encrypt);
				}
				
				result = true;
			} catch (Exception e) {
				MiLog.e(TAG, "Exception during setEncryptionRequirement(" + isSDCard + ", " + encrypt + "): " + e.toString());
			}
		}

		return result;
	}

	/**
	 * Returns true unless the MiscPolicy path throws; exceptions from the SecurityPolicy path are
	 * not caught here and reach doSet's caller.
	 */
	private boolean beginEncryption (boolean isSDCard) {
		boolean result = true;
		if (securityPolicy != null) {
			if (isSDCard) {
				securityPolicy.setExternalStorageEncryption(true);
			} else {
				securityPolicy.setInternalStorageEncryption(true);
			}
		} else {
			try {
				if (isSDCard)
					mMiscPolicy.setExternalStorageEncryption(true);
				else 
					mMiscPolicy.setInternalStorageEncryption(true);
			} catch (Exception e) {
				MiLog.e(TAG, "Exception during beginEncryption(" + isSDCard + "): " + e.toString());
				result = false;
			}
		}

		return result;
	}

	/**
	 * SD card absence is checked first and gives STATE_NOTSUPPORTED. Otherwise the result stays
	 * STATE_ENABLED unless the active API reports the storage unencrypted.
	 */
	private int getCurrentState (boolean isSDCard) {

		// Status is defaulted to enabled and other possibilities are addressed further down in code section
		int result =STATE_ENABLED;

		if (isSDCard && !hasSDCard()) {
			result = STATE_NOTSUPPORTED;
		} else if (securityPolicy != null) {
			if (isSDCard) {
				if (!securityPolicy.isExternalStorageEncrypted())
					result = STATE_DISABLED;
			} else {
				if (!securityPolicy.isInternalStorageEncrypted())
					result = STATE_DISABLED;
			}
		} else {		
			if (isSDCard) {
				if (!mMiscPolicy.isExternalStorageEncrypted()) 
					result = STATE_DISABLED;
			} else {
				if (!mMiscPolicy.isInternalStorageEncrypted())
					result = STATE_DISABLED;
			}
		}

		return result;

	}

	/**
	 * True only when external storage is mounted and the inventory check also finds a card.
	 */
	private boolean hasSDCard() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			MiLog.d(TAG, "Device reports having an SD card. Checking deeper...");
			if (deepCheckSDCard()) {
				result = true;
			}
		} else {
			MiLog.d(TAG, "Device has no SD card");
		}

		return result;
	}

	private boolean deepCheckSDCard() {
		boolean found = false;
		try {
			// Reflection tolerates an EnterpriseDeviceManager without getDeviceInventory. Any
			// exception, such as a missing method or a null capacity failing to unbox, returns
			// false.
			Method getDeviceInventory=mEDM.getClass().getMethod("getDeviceInventory");
			Object deviceInventory= getDeviceInventory.invoke(mEDM);
			if(deviceInventory==null)
				MiLog.d(TAG, "does not support getDeviceInventory.");
			else{
				MiLog.d(TAG, "Device supports querying external capacity.");
				Method getExternalCapacity=deviceInventory.getClass().getMethod("getAvailableCapacityExternal");
				Long capacity=(Long)getExternalCapacity.invoke(deviceInventory);
				// A capacity of -1 is treated as no card; any other value, including 0, counts as
				// found.
				if(capacity==-1)
					MiLog.i(TAG, "deepCheckSDCard: SD card unavailable.");
				else {
					MiLog.i(TAG, "deepCheckSDCard: SD card found.");
					found = true;
				}
			}
		} catch (Exception e) {
			MiLog.d(TAG, "Exception in deepCheckSDCard: " + e.toString() + "; Most likely device does not have SD Card.");
		}
		return found;
	}

}
