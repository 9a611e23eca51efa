package com.nhn.npush;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.nhn.nni.Logger;
import com.nhn.nni.NNIConstant;
import com.nhn.nni.NNIIntent;
import com.nhn.npush.gcm.GcmInstanceHelper;

import java.util.List;

/**
 * Skeleton for application-specific {@link IntentService}s.
 * 
 */
public abstract class BaseIntentService extends IntentService {

	public static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = ".NPushIntentService";

	/**
	 * The class object is the lock, so these blocks also exclude any static synchronized code on
	 * this class.
	 */
	private static final Object lock = BaseIntentService.class;

	/**
	 * Incremented only by buildServiceName to give each instance a distinct worker-thread name.
	 */
	private static int instanceCount =0;
	
	/**
	 * One process-wide wake lock: runIntentInService acquires it and marks the intent, and
	 * onHandleIntent releases it for a marked intent in its finally block.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;

	/**
	 * Fetched once by runIntentInService. Once set, buildServiceName uses it instead of its
	 * argument.
	 */
	private static String senderId;
	
	/**
	 * Constructor using a default service name built from "DynamicSenderIds".
	 */
	protected BaseIntentService() {
		// For example, the first instance created before any sender id is cached is named
		// "IntentService-DynamicSenderIds-1".
		this(buildServiceName(
				"DynamicSenderIds"
				));
	}

	/**
	 * Constructor using a custom service name.
	 */
	protected BaseIntentService(String name) {
		super(name);
	}

	/**
	 * Called when a cloud message has been received.
	 * 
	 * @param context application's context.
	 * @param intent intent containing the message payload as extras.
	 * @param contentFromGCM
	 * @param messageType 
	 */
	protected abstract void onMessageReceived(Context context, Intent intent, String contentFromGCM,  int messageType);

	/**
	 * Called for an NNI event intent without an "event" extra.
	 */
	protected void onEventIntent(Context context, Intent intent, int messageType) {
	}

	/**
	 * Called on registration error. This is called in the context of a Service
	 * - no dialog or UI.
	 * 
	 * @param context
	 *        the Context
	 * @param errorMessage
	 *        The error message received from the cloud GCM server.
	 *        
	 * @param messageType
	 */
	protected abstract void onRegistrationError(Context context, String errorMessage, int messageType);

	/**
	 * Called after a registration intent is received.
	 * 
	 * @param context
	 *        application's context.
	 * @param registrationId
	 *        the registration id as provided by the GCM server.
	 * @param messageType
	 *        InAppMessageType - GCM : 17
	 *                            NNI : 16
	 */
	protected abstract void onRegistered(Context context, String registrationId, int messageType);

	/**
	 * Called after the device has been unregistered.
	 * 
	 * @param context
	 *        application's context.
	 * @param registrationId
	 *        the registration id that was previously registered.
	 * @param messageType
	 *        InAppMessageType - GCM : 17
	 *                            NNI : 16
	 */
	protected abstract void onUnregistered(Context context, String registrationId, int messageType);

	/**
	 * Called from the broadcast receiver.
	 * <p/>
	 * Dispatches the received GCM or NNI intent to the callbacks and releases
	 * the wake lock afterwards.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Everything runs inside this try so that the finally block releases the wake lock even
		// when dispatch throws, for example on a null action.
		try {
			Context context = getApplicationContext();
			final String action = intent.getAction();
			// message type: 17 = GCM, 16 = NNI
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				final boolean fail = intent.getBooleanExtra("fail", false);
				if (fail == false) {
					String registrationId = intent.getStringExtra("registration_id");
					final boolean unregistered = intent.getBooleanExtra("unregistered", false);
					if (unregistered) {
						onUnregistered(context, registrationId, 17);
					} else {
						onRegistered(context, registrationId, 17);
					}
				} else {
					onRegistrationError(context, intent.getStringExtra("exception"), 17);
				}

			} else if (action.equals(NNIIntent.ACTION_FROM_NNI_REGISTRATION)) {
				final boolean unregistered = intent.getBooleanExtra("isUnregistered", false);
				if (!unregistered) {
					Logger.debug(BaseIntentService.class.getSimpleName()+".REGISTERED()"+intent.getExtras());

					String targetId = intent.getStringExtra("targetId");
					onRegistered(context, targetId, 16);
					// The target id is stored after onRegistered returns. On unregistration it is
					// cleared before onUnregistered runs.
					NPushMessaging.saveValue(context, "NNI Target ID", targetId);
				} else {
					Logger.debug(BaseIntentService.class.getSimpleName()+".UNREGISTERED()"+intent.getExtras());

					NPushMessaging.saveValue(context, "NNI Target ID", null);
					onUnregistered(context, intent.getStringExtra("targetId"), 16);
				}
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				// A missing "gcm_bundle" throws here and is logged by the outer catch, so
				// onMessageReceived is not called.
				Bundle messageBundle = intent.getBundleExtra("gcm_bundle");
				String contentMessage = messageBundle.getString("content");
				onMessageReceived(context, intent, contentMessage, 17);
			} else if (action.equals(NNIIntent.ACTION_FROM_NNI_MESSAGE)) {
				// The response goes back to the sender before the app callback runs.
				sendBroadcastResponse(context,intent);
				onMessageReceived(context, intent, getMessageFromIntent(intent), 16);
			} else if (action.equals(NNIIntent.ACTION_FROM_NNI_EVENT)) {
				if(intent.getStringExtra("event")==null) {
					// This return still passes through the finally block, so the wake lock is
					// released.
					onEventIntent(context, intent, 16);
					return;
				}

				try {
					String event = intent.getStringExtra("event");
					if(event.equals("Request Subscribe")) {
						// Re-subscribes unless the request names this package, using the stored
						// service name and target id.
						if(!context.getPackageName().equals(intent.getStringExtra("packageName"))) {
							Logger.debug("getStringExtra(event) RequestSubscribe");
							NPushMessaging.NNIMessaging.subscribe(context, NPushMessaging.loadValue(context, "NNI Service Name"),
								NPushMessaging.loadValue(context, "NNI Target ID"));
						}
					}else if(event.equals("SubscribeList")) {
						NPushMessaging.saveValue(context, "List", intent.getStringExtra("List"));
					}
				}catch(Exception e){}
			} else {
				// Any other action carrying a true boolean "event" extra also triggers a
				// re-subscribe.
				if(intent.getBooleanExtra("event", false)) {
					Logger.debug("NNI Other Event");
					NPushMessaging.NNIMessaging.subscribe(context, NPushMessaging.loadValue(context, "NNI Service Name"),
							NPushMessaging.loadValue(context, "NNI Target ID"));
				}
			}
		}catch(Exception e){
			Logger.error("[BaseIntentService] ", e);
		}finally {
			synchronized (lock) {
				if(wakeLock !=null) {
					try {
						// release wakelock only if this intent took it and it is being held
						if(intent != null && intent.getBooleanExtra("npushWakeLock", false) && wakeLock.isHeld()){
							Logger.warn("[BaseIntentService] WakeLock : Releasing wakelock");
							wakeLock.release(); 
						}
					}catch(Exception e) {
						Logger.error("[BaseIntentService] ", e);
					}
				}else{
					Logger.error("[BaseIntentService] Wakelock reference is null");
				}
			}
		}	
	}

	/**
	 * Returns the first non-null of "message", "payload", "msg" and "content". Returns null for a
	 * null intent or when none is present.
	 */
	static String getMessageFromIntent(Intent intent) {
		String data = null;
		if(intent != null) {
			data = intent.getStringExtra("message");
			if(data == null) {
				data = intent.getStringExtra("payload");
			}
			if(data == null) {
				data = intent.getStringExtra("msg");
			}
			if(data == null) {
				data = intent.getStringExtra("content");
			}
		}
		return data;
	}
	
	
	/**
	 * For example, with cached sender id "123" and two earlier instances, the name is
	 * "IntentService-123-3".
	 */
	private static String buildServiceName(String defaultSenderId) {
		String serviceName = "IntentService-" +
				(senderId != null ?
						senderId : defaultSenderId
						) + 
						"-" + (++instanceCount);
		Logger.verbose("[BaseIntentService] Intent service name: " + 
				serviceName);
		return serviceName;
	}

	public static String getIntentServiceClassName(Context context) {
		// For example, "com.example.app" becomes "com.example.app.NPushIntentService".
		return context.getPackageName() + DEFAULT_INTENT_SERVICE_CLASS_NAME;
	}

	public static void runIntentInService(Context context, Intent intent,
			String className) {
		try {
			if (senderId == null) {
				senderId = GcmInstanceHelper.getGcmSenderId(context);
			}
			
			synchronized (BaseIntentService.lock) {
				// The power manager and the wake lock are created together, once, under the lock.
				if (wakeLock == null) {
					powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NPUSH_BASE");
				}
			}
			// keep the device awake while the service handles the intent
			if(!powerManager.isScreenOn()) {
				Logger.warn("[BaseIntentService] WakeLock : Acquiring wakelock");
				wakeLock.acquire();
				intent.putExtra("npushWakeLock", true);
			}
			
			intent.setClassName(context, className);
			context.startService(intent);
		} catch (Exception e) {
			Logger.error("[BaseIntentService] ", e);
		}
	}
	
	protected void sendBroadcastResponse(Context context, Intent intent) {
		Logger.d("broadcast response");
		
		Intent returnIntent = new Intent(NNIIntent.ACTION_REGISTER);
		// Apps targeting S or later must name the PendingIntent's mutability.
		returnIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent().setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
		returnIntent.putExtra("serviceid", "nniclient_self");
		returnIntent.putExtra("requestCode", 5);
		
		returnIntent.putExtra("serviceId", intent.getStringExtra("serviceId"));
		returnIntent.putExtra("eventId", intent.getStringExtra("eventId"));
		// Apps targeting Lollipop or later cannot start a service with an implicit intent, so from
		// that level on the resolved package is set on the intent first.
		if(NNIConstant.getTargetSdkVersion(context) < Build.VERSION_CODES.LOLLIPOP) {
			Logger.d("broadcast response startService implict");
			context.startService(returnIntent);
		} else {
			PackageManager pm = context.getPackageManager();
			List<ResolveInfo> services = pm.queryIntentServices(returnIntent, 0);
			if (services != null && services.size() != 0) {
				// The best-matching service decides which package receives the response.
				ResolveInfo resolved = pm.resolveService(returnIntent, 0); 
				String packageName = resolved.serviceInfo.packageName;

				if(packageName.length() > 0) {
					returnIntent.setPackage(packageName);
					Logger.d("broadcast response startService explict");
					context.startService(returnIntent);
				}
			} else {
				Logger.e("Explicit Service packagename not found");
			}
		}
		
	}
}
