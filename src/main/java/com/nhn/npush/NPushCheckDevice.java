/*
 * Checks whether the app's manifest and the device are set up for NNI and GCM push, returning
 * small integer codes in which 0 means the setup passed. checkNpushSetup checks the NNI_MESSAGE
 * permission, then receivers for the NNI registration and message actions, then the default intent
 * service class. gcmCheckDevice checks the SDK level and the "com.google.android.gsf" package,
 * while gcmCheckManifest checks the C2D_MESSAGE permission, receivers guarded by the c2dm SEND
 * permission and two named GCM services. Each check returns at its first failure, so a caller
 * learns only the first problem found. All lookups go through the PackageManager against this
 * app's own package.
 */
package com.nhn.npush;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIIntent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the device and the manifest setup for NNI and GCM push.
 * 
 */
public class NPushCheckDevice {

	/**
	 * Checks that the manifest declares what NNI push needs.
	 * 
	 * @return 0 -> setup is fine
	 *          1 -> NO_PERMISSION
	 *          2 -> NO_MANIFEST_RECEIVER
	 *          3 -> intent service not found
	 */
	static int checkNpushSetup(Context context) {
	      
	       PackageManager packageManager = context.getPackageManager();
	       String packageName = context.getPackageName();
	       // The name is derived from the package, e.g. "com.example.app" gives
	       // "com.example.app.permission.NNI_MESSAGE"; only whether the lookup below throws
	       // matters, as its result is discarded.
	       String permissionName = packageName + ".permission.NNI_MESSAGE";
	    
	       // check permission
	       try {
	           packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
	            
	       } catch (PackageManager.NameNotFoundException e) {
	           return 1;
	       }
	    
	       // check receivers
	       PackageInfo receiverInfos;
	       try {
	           // A failed lookup of this app's own package is reported as 2, the same code as a
	           // missing receiver.
	           receiverInfos = packageManager.getPackageInfo(packageName,
	                      PackageManager.GET_RECEIVERS);
	       } catch (PackageManager.NameNotFoundException e) {
	           return 2;
	       }
	    
	       // receivers is null when the manifest declares none, which falls to the else branch and
	       // returns 2.
	       ActivityInfo[] receivers = receiverInfos.receivers;
	    
	       if(receivers != null && receivers.length != 0) {
	           Logger.debug("number of receivers for " + packageName + ": " +
	                  receivers.length);
			
	           for(int i=0; i <receivers.length; i++)
	        	   Logger.debug("receivers name : " + receivers[i].name);
			
	           // The registration action is checked before the message action, and either missing
	           // yields 2, so the two cases cannot be told apart from the return value.
	           int receiverResult = listReceiversForAction(context,
	                  receivers, NNIIntent.ACTION_FROM_NNI_REGISTRATION);
	           
	           if(receiverResult != 0)
	           		return 2;
	           
	           receiverResult = listReceiversForAction(context,
	                  receivers, NNIIntent.ACTION_FROM_NNI_MESSAGE);
	           
	           if(receiverResult != 0)
	           		return 2;
	    
	       } else {
	           return 2;
	       }
	       
	       // checkIntentServiceDeclared returns only 0 or 3, so any non-zero result here means the
	       // default service class did not resolve.
	       int serviceResult = checkIntentServiceDeclared(context);
	    
	       if (serviceResult != 0) {
	          
	           return 3;
	       }
	    
	       return 0;
	}
	
	/**
	* Checks that services resolve the action and all of them are in the given set.
	*/
	private static int checkServicesForAction(Context context,
			Set<String> allowedServices, String action) {
		// Returns 4 both when no service handles the action and when any handling service is
		// outside allowedServices; e.g. allowed {GcmService} with resolved GcmService and
		// OtherService gives 4.
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		List<ResolveInfo> infos = packageManager.queryIntentServices(intent,
				PackageManager.GET_INTENT_FILTERS);
		
		if (!infos.isEmpty()) {
			Logger.verbose("[GCMRegistrar] " + "Found " + infos.size() +
					" services for action " + action);
			
			for (ResolveInfo info : infos) {
				if (!allowedServices.contains(info.serviceInfo.name)) {
					return 4;
				}
			}
			return 0;
		}
		
		return 4;
	}
	
	/**
	 * declaredReceivers is used only to log the declared receivers when nothing matches. Returns 2 when no
	 * receiver matches, 0 otherwise.
	 */
	private static int listReceiversForAction(Context context,
	        ActivityInfo[] declaredReceivers, String action) {
	    PackageManager packageManager = context.getPackageManager();
	    String packageName = context.getPackageName();
	
	    // query with the package name as category
	    Intent intent = new Intent(action).addCategory(packageName);
	    
	    // Besides the package restriction, the category added above means only receivers whose
	    // intent filter lists the package name as a category match.
	    intent.setPackage(packageName);
	    List<ResolveInfo> infos = packageManager.queryBroadcastReceivers(intent,
	           PackageManager.GET_INTENT_FILTERS);
	
	    // Callers pass only a non-empty declaredReceivers array, since checkNpushSetup tests
	    // receivers for null and length before calling.
	    if (infos.isEmpty()) {   
	    	StringBuilder receiverList = new StringBuilder();
				
	    	for(int i=0; i <declaredReceivers.length; i++) {
	    		receiverList.append(" [Name : ").append(declaredReceivers[i].name).append("]\n");
	    	}
				
	    	Logger.debug("Receiver List \n" + receiverList.toString());
	    	
	        return 2;
	    }
	
	    Logger.debug("Found " + infos.size() + " receivers for action " + action);
	    
	    return 0;
	}
	
	private static int checkIntentServiceDeclared(Context context) {
		Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		// The explicit component is the package name plus ".NPushIntentService", e.g.
		// "com.example.app.NPushIntentService"; the query returns it only if the manifest declares
		// that service.
		String className = BaseIntentService.getIntentServiceClassName(context);
		intent.setClassName(context.getPackageName(), className);
		List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_INTENT_FILTERS);
		return infos.isEmpty() ? 3 : 0;
	}
	
	  /**
	   * Every receiver in this package handling the action must be in allowedReceivers. Returns 2
	   * when none is found or when one is not in allowedReceivers.
	   */
	  private static int checkReceiversForAction(Context context,
	            Set<String> allowedReceivers, String action) {
	        PackageManager packageManager = context.getPackageManager();
	        String packageName = context.getPackageName();
	        Intent intent = new Intent(action);
	        intent.setPackage(packageName);
	        // Unlike listReceiversForAction, no category is added, so any receiver in this package
	        // whose filter has the action matches.
	        List<ResolveInfo> infos = packageManager.queryBroadcastReceivers(intent,
	               PackageManager.GET_INTENT_FILTERS);
	        if (!infos.isEmpty()) {
	            Logger.verbose("[GCMRegistrar] " + "Found " + infos.size() +
	                   " receivers for action " + action);
	            // make sure receivers match
	            for (ResolveInfo info : infos) {
	                // A receiver that handles the action but lacks the c2dm SEND permission is not
	                // in the set and fails the whole check.
	                if (!allowedReceivers.contains(info.activityInfo.name)) {
	                    return 2;
	                }
	            }
	            return 0;
	        }
	        return 2;
	  }

	  public static int gcmCheckDevice(Context context) {
		  // 5 means the SDK is below FROYO or the "com.google.android.gsf" package is not installed.
		  int result = 5;
		  // Devices below FROYO keep the initial 5 without any package lookup.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			  PackageManager packageManager = context.getPackageManager();
			  
			  try {
				  // Only the presence of the package matters; a missing package leaves result at
				  // 5.
				  packageManager.getPackageInfo("com.google.android.gsf", 0);
				  result = 0;
			  } catch (PackageManager.NameNotFoundException e) {
			  }
		  }
		  return result;
	  }

	  /**
	   * Checks that the application manifest is properly configured.
	   */
	  public static int gcmCheckManifest(Context context) {
	      PackageManager packageManager = context.getPackageManager();
	      String packageName = context.getPackageName();
	      // Same naming rule as the NNI check, e.g. "com.example.app.permission.C2D_MESSAGE".
	      String permissionName = packageName + ".permission.C2D_MESSAGE";
	      // check permission
	      try {
	          packageManager.getPermissionInfo(permissionName,
	                  PackageManager.GET_PERMISSIONS);
	      } catch (PackageManager.NameNotFoundException e) {
              return 1;
	      }
	      // check receivers
	      PackageInfo receiversInfo;
	      try {
	          receiversInfo = packageManager.getPackageInfo(packageName,
	                  PackageManager.GET_RECEIVERS);
	      } catch (PackageManager.NameNotFoundException e) {
              return 2;
	      }
	      ActivityInfo[] receivers = receiversInfo.receivers;
	      if (receivers == null || receivers.length == 0) {
              return 2;
	      }
	      Logger.verbose("[GCMRegistrar] " + "number of receivers for " + packageName + ": " +
	              receivers.length);
	      // Only receivers declared with the SEND permission are allowed; both actions below must
	      // be handled by members of this set.
	      Set<String> allowedReceivers = new HashSet<String>();
	      for (ActivityInfo receiver : receivers) {
	          String name = receiver.name;
	          String permission = receiver.permission;
	          if ("com.google.android.c2dm.permission.SEND".equals(permission)) {
	              allowedReceivers.add(name);
	          }
	      }
	      if (allowedReceivers.isEmpty()) {
              return 2;
	      }
	      if (checkReceiversForAction(context, allowedReceivers,
	              "com.google.android.c2dm.intent.REGISTRATION") != 0) {
              return 2;
	      }
	      if (checkReceiversForAction(context, allowedReceivers,
	              "com.google.android.c2dm.intent.RECEIVE") != 0) {
              return 2;
	      }

	      // check services
	      PackageInfo serviceInfos;
	      try {
	          serviceInfos = packageManager.getPackageInfo(packageName,
	                  PackageManager.GET_SERVICES);
	      } catch (PackageManager.NameNotFoundException e) {
              return 4;
	      }

	      ServiceInfo[] services = serviceInfos.services;

	      if (services == null || services.length == 0) {
              return 4;
	      }

	      Logger.verbose("[GCMRegistrar] " + "number of services for " + packageName + ": " +
	              services.length);

	      // Only the two listed GcmService and GcmInstanceIDService classes count; other declared
	      // services are ignored when building the allowed set.
	      Set<String> allowedServices = new HashSet<String>();
	      for (ServiceInfo service : services) {
	          String name = service.name;
	          if ("com.nhn.npush.gcm.GcmService".equals(name) ||
	        		  "com.nhn.npush.gcm.GcmInstanceIDService".equals(name)) {
	              allowedServices.add(name);
	          }
	      }
	      if (allowedServices.isEmpty()) {
              return 4;
	      }
	      
	      // Each action must resolve at least one service, and every resolving service must be one
	      // of the two allowed classes; a failure here is returned as 2.
	      if (checkServicesForAction(context, allowedServices,
	              "com.google.android.c2dm.intent.RECEIVE") != 0) {
              return 2;
	      }
	      
	      if (checkServicesForAction(context, allowedServices,
	              "com.google.android.gms.iid.InstanceID") != 0) {
              return 2;
	      }

	      return 0;
	  }
}
