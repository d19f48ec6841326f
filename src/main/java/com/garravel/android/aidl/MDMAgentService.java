/*
 * Entry point that turns command strings into device-management actions. init must run first: it
 * creates the command dispatcher only when a Samsung EnterpriseDeviceManager can be constructed.
 * doCommand parses each command into a PolicyDef and a DMFunction, then asks the dispatcher for
 * that function's handler. It runs doGet or doSet according to the parsed action and wraps the
 * outcome in a ServiceResponse.
 */
package com.garravel.android.aidl;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.elrero.agent.common.DMCommandDispatcher;
import com.elrero.agent.common.DMCommandHandler;
import com.elrero.agent.common.DMCommandParser;
import com.elrero.agent.common.DMCommandParserSamsung;
import com.elrero.agent.common.DMFunction;
import com.elrero.agent.common.MiLog;
import com.elrero.agent.common.PolicyDef;
import com.elrero.commonmirror.ServiceResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class MDMAgentService {

	/** Tag to identify this class. */
	public static final String TAG = "MDMAgentService";

	/** Client and agent names. */
	public final static String MI_CLIENT_NAME = "ElreRo";
	public final static String SAMSUNG_AGENT_NAME = "SamsungAgent";


	/**
	 * Stays null when the EnterpriseDeviceManager check fails or construction throws inside init.
	 */
	private DMCommandDispatcher dispatcher;
	private Context ctx;

	public void init(Context context){
		ctx = context;
		// Any exception from the support check or from dispatcher construction is logged and
		// swallowed, leaving the service without a dispatcher.
		try{
			if(isSamsungEnterpriseDeviceManagerSupported(ctx)){
				dispatcher = new DMCommandDispatcher(ctx);
			}
		}catch(Exception e){
			MiLog.e(TAG, "Exception while initting plugin");
			MiLog.stacktrace(TAG, e);
		}
	}

	public EnterpriseDeviceManager getEDM() {
		return dispatcher.getEDM();
	}


	public ServiceResponse doCommand(String cmd_xml){

		MiLog.d(TAG, "doCommand received: " + cmd_xml);

		ServiceResponse serviceResponse = null;

		DMCommandParser parser = DMCommandParserSamsung.getInstance();
                
        // Filled in as a side effect by the parser below, which returns the target function; a
        // null function is answered as an invalid command.
        PolicyDef policyDef = new PolicyDef();

        // Figure out which function of the dispatcher will handle the command
        DMFunction function = parser.deserialize(cmd_xml, policyDef);

        MiLog.d(TAG, "function received:" + function);
        // Handle invalid function of the command
        if (function == null) {
            serviceResponse = new ServiceResponse(ServiceResponse.FAILURE_OTHERS, "Invalid command");
        }

        //Else obtain appropriate handler
        else {
        	
        	// Find the handler for this command
            DMCommandHandler handler = dispatcher.getHandler(function);
            MiLog.d(TAG, "handler received:" + handler);
            // Handle unsupported function of the command
            if (handler == null) {
            	serviceResponse = new ServiceResponse(ServiceResponse.FAILURE_OTHERS, "Unsupported function:" + function.getName());
            }

	        // Else call doSet or doGet
            else {
            	if (policyDef.isGetAction()) { // doGet command
            		// The handler's returned PolicyDef replaces the request's, so the JSON reply
            		// holds only what doGet filled in plus the function name added next.
            		policyDef = handler.doGet(function, policyDef);
            		
            		policyDef.putStringValue("function", function.getName());
            		
            		serviceResponse = new ServiceResponse(ServiceResponse.SUCCESS, policyDef.toJson());            		            		
            	}
            	else if (policyDef.isSetAction()) { // doSet command
            		boolean success = handler.doSet(function, policyDef);
            		// A set reply carries no message, only SUCCESS or FAILURE_INTERNAL_ERROR taken
            		// from the handler's boolean.
            		serviceResponse = new ServiceResponse(success ? ServiceResponse.SUCCESS : ServiceResponse.FAILURE_INTERNAL_ERROR, "");
            	}
            	else {
            		// Reached when the parsed PolicyDef is marked as neither a get nor a set
            		// action.
            		serviceResponse = new ServiceResponse(ServiceResponse.FAILURE_OTHERS, "Unsupported action");
            	}
            }    	              
        }
        

		
		return serviceResponse;
	}

	public void onDestroy() {
		MiLog.i(TAG, "onDestroy");
	}


	/**
	 * Probes by reflection, building and then discarding an instance with the application context
	 * to prove the constructor works; each listed exception gives false.
	 */
	private boolean isSamsungEnterpriseDeviceManagerSupported(Context ctx) {
    	boolean isAvail = true;
    	try {
    		Class edmClass = Class.forName("android.app.enterprise.EnterpriseDeviceManager");  
    		
    		Constructor con = edmClass.getConstructor(Context.class);
			con.newInstance(ctx.getApplicationContext());
    			
        } catch (ClassNotFoundException e) { 
        	isAvail = false;
        } catch (SecurityException e) {
        	isAvail = false;
        } catch (NoSuchMethodException e) {
        	isAvail = false;
        } catch (IllegalArgumentException e) {
        	isAvail = false;
		} catch (InstantiationException e) {
			isAvail = false;
		} catch (IllegalAccessException e) {
			isAvail = false;
		} catch (InvocationTargetException e) {
			// Exceptions not listed here propagate to init's catch, which also leaves the
			// dispatcher unset.
			isAvail = false;
		}
        return isAvail;

	}	


}
