/*
 * Picks one push service per application and routes every registration call to it. The StoreType
 * constants wrap the Google and Nokia registrars behind the same abstract methods and also carry
 * per-store resource ids. The constructor tries the stores in declaration order, and the first
 * whose checkDevice does not throw becomes supportedService, which every instance method then
 * calls with the application context. getInstance keeps one manager and replaces it when called
 * from a different application.
 */
package fm.tuba.core.notification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.nokia.push.PushRegistrar;

import fm.tuba.core.R;

/**
 * Push notifications through the push service found on the device: Google's when it is there,
 * otherwise Nokia's. The store also picks the per-store keys (analytics, API account, ads).
 */
public class NotificationsManager {

	/**
	 * Declaration order is the detection order: GOOGLE is tried before NOKIA, so a device offering
	 * both uses Google.
	 */
	public enum StoreType {
		/**
		 * Apart from storeId, every argument is an R resource id, not the value itself.
		 */
		GOOGLE(1, R.string.flurry_key, R.string.PUSH_ID, R.string.api_login, R.string.api_pass, R.string.ad_app_id, R.string.ad_partner_id) {
			void checkDevice(Context context) { GCMRegistrar.checkDevice(context); }
			void checkManifest(Context context) { GCMRegistrar.checkManifest(context); }
			String getRegistrationId(Context context) { return GCMRegistrar.getRegistrationId(context); }
			void register(Context context, String senderId) { GCMRegistrar.register(context, senderId); }
			boolean isRegisteredOnServer(Context context) { return GCMRegistrar.isRegisteredOnServer(context); }
			void setRegisteredOnServer(Context context, boolean flag) { GCMRegistrar.setRegisteredOnServer(context, flag); }
			void onDestroy(Context context) { GCMRegistrar.onDestroy(context); }
		},
		NOKIA(2, R.string.flurry_key_nokia, R.string.sender_id_nokia, R.string.api_login_nokia, R.string.api_pass_nokia, R.string.ad_app_id_nokia, R.string.ad_partner_id_nokia) {
			void checkDevice(Context context) { PushRegistrar.checkDevice(context); }
			void checkManifest(Context context) { PushRegistrar.checkManifest(context); }
			String getRegistrationId(Context context) { return PushRegistrar.getRegistrationId(context); }
			void register(Context context, String senderId) { PushRegistrar.register(context, senderId); }
			boolean isRegisteredOnServer(Context context) { return PushRegistrar.isRegisteredOnServer(context); }
			void setRegisteredOnServer(Context context, boolean flag) { PushRegistrar.setRegisteredOnServer(context, flag); }
			void onDestroy(Context context) { PushRegistrar.onDestroy(context); }
		};

		private final int storeId;
		private final int flurryResourceId;
		private final int senderIdResourceId;
		private final int apiLoginResourceId;
		private final int apiPasswordResourceId;
		private final int adAppIdResourceId;
		private final int adPartnerIdResourceId;

		private StoreType(int storeId, int flurry, int senderId, int apiLogin, int apiPassword, int adAppId, int adPartnerId) {
			this.storeId = storeId;
			this.flurryResourceId = flurry;
			this.senderIdResourceId = senderId;
			this.apiLoginResourceId = apiLogin;
			this.apiPasswordResourceId = apiPassword;
			this.adAppIdResourceId = adAppId;
			this.adPartnerIdResourceId = adPartnerId;
		}

		/**
		 * Each constant overrides these with the matching call on its own registrar, so callers
		 * never name a registrar.
		 */
		abstract void checkDevice(Context context);
		abstract void checkManifest(Context context);
		abstract String getRegistrationId(Context context);
		abstract void register(Context context, String senderId);
		abstract boolean isRegisteredOnServer(Context context);
		abstract void setRegisteredOnServer(Context context, boolean flag);
		abstract void onDestroy(Context context);

		/**
		 * Sent to the push server with each registration.
		 */
		public int getStoreId() {
			return storeId;
		}

		public int getFlurryResourceId() {
			return flurryResourceId;
		}

		public int getSenderIdResourceId() {
			return senderIdResourceId;
		}

		public int getApiLoginResourceId() {
			return apiLoginResourceId;
		}

		public int getApiPasswordResourceId() {
			return apiPasswordResourceId;
		}

		public int getAdAppIdResourceId() {
			return adAppIdResourceId;
		}

		public int getAdPartnerIdResourceId() {
			return adPartnerIdResourceId;
		}
	}

	/**
	 * Guarded by getInstance's class lock.
	 */
	private static NotificationsManager instance;

	/**
	 * Always the application context, so holding it keeps no activity alive.
	 */
	private final Context context;
	/**
	 * Fixed at construction; a change of store needs a new application and so a new manager.
	 */
	private final StoreType supportedService;

	/**
	 * One manager per application; a new application (for example after a restart) gets a new one.
	 */
	public static synchronized NotificationsManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Compared by identity, so a new application object gets a fresh manager and a fresh store
		// detection.
		if (instance == null || instance.context != application) {
			instance = new NotificationsManager(application);
		}
		return instance;
	}

	private NotificationsManager(Context context) {
		this.context = context;
		// Fallback when every check throws, so supportedService is never null.
		StoreType found = StoreType.GOOGLE;
		for (StoreType store : StoreType.values()) {
			try {
				// A missing service shows as UnsupportedOperationException; any other exception
				// leaves the constructor and getInstance.
				store.checkDevice(context);
				found = store;
				break;
			} catch (UnsupportedOperationException e) {
				// this store's push service is not on the device
			}
		}
		supportedService = found;
	}

	/**
	 * The store whose push service is on the device; Google when neither is.
	 */
	public StoreType getSupportedService() {
		return supportedService;
	}

	/**
	 * Throws when the manifest lacks what the push service needs.
	 */
	public void checkManifest() {
		supportedService.checkManifest(context);
	}

	/**
	 * An empty string when the device is not registered.
	 */
	public String getRegistrationId() {
		return supportedService.getRegistrationId(context);
	}

	/**
	 * The push service answers through the app's push intent service.
	 */
	public void register() {
		// The sender id is looked up through PushCommonUtilities on each call.
		supportedService.register(context, PushCommonUtilities.getSenderId(context));
	}

	public boolean isRegisteredOnServer() {
		return supportedService.isRegisteredOnServer(context);
	}

	/**
	 * Read back by CommonIntentServiceImpl.onUnregistered to decide whether to tell the server.
	 */
	public void setRegisteredOnServer(boolean flag) {
		supportedService.setRegisteredOnServer(context, flag);
	}

	public void onDestroy() {
		// Hands the registrar its teardown call; the manager itself stays cached.
		supportedService.onDestroy(context);
	}
}
