/*
 * Foreground service that owns a NavBarOverlay window drawing a mesh over the screen, with static
 * methods through which receivers, the tile and widgets control it. The running service is reached
 * through the static instance, which initOverlay sets once overlay permission is granted and which
 * stopMesh or onDestroy clears. applySettings syncs the service with preferences: its foreground
 * notification, an optional battery receiver that shows the mesh below the low-battery level while
 * unplugged, and an optional screen receiver that drives a Ticker which reapplies the mesh mode
 * while the screen is on. Visibility and mesh are also saved in AppPrefs, so a system restart can
 * restore them.
 */
package com.oblelix.pixelbatterysaver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.oblelix.pixelbatterysaver.helper.AppPrefs;
import com.oblelix.pixelbatterysaver.helper.OverlayPermission;
import com.oblelix.pixelbatterysaver.model.Mesh;
import com.oblelix.pixelbatterysaver.widget.NavBarOverlay;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceOverlay extends Service {
	/**
	 * Non-null only between a successful initOverlay and stopMesh or onDestroy; isRunning is just
	 * this null check.
	 */
	private static ServiceOverlay instance;
	private NavBarOverlay overlay;
	/**
	 * Stays -1 until the first battery broadcast arrives, which lets hide tell an unknown level
	 * apart from a real reading.
	 */
	private int batteryLevel = -1;
	private int batteryThreshold;
	/**
	 * Set by hide when the user hides the mesh during low battery, so that later battery
	 * broadcasts stop showing it again.
	 */
	private boolean suppressAutoShow = false;
	private boolean screenReceiverRegistered = false;
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch(action) {
				case Intent.ACTION_SCREEN_OFF:
					setTicking(false);
					break;
				case Intent.ACTION_SCREEN_ON:
					// Screen-on resumes ticking only while the mesh is visible; screen-off always
					// stops it.
					if(overlay.isVisible()) {
						setTicking(true);
					}
					break;
			}
		}
	};
	private boolean batteryReceiverRegistered = false;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing level defaults to 101, which never counts as low for any threshold up to
			// 101.
			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 101);
			boolean isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			// Show the mesh only on low battery while not charging
			if(!suppressAutoShow) {
				// With threshold 15, level 14 unplugged shows the mesh, while level 14 plugged in
				// or level 15 hides it.
				overlay.setVisible(batteryLevel < AppPrefs.getLowBatteryLevel(context) && !isCharging);
			}
		}
	};
	private long refreshPeriod;
	private boolean followScreenState;
	/**
	 * Runs on the ticker's executor thread, so the view update is posted to the overlay's UI
	 * thread; a hidden overlay is skipped.
	 */
	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if(overlay.isVisible()) {
				overlay.post(new Runnable() {
					@Override
					public void run() {
						overlay.applyMeshMode(preventiveAction);
					}
				});
			}
		}
	};
	private Ticker ticker;
	/**
	 * Mode passed to overlay.applyMeshMode on every tick; applySettings loads it from preferences.
	 */
	private int preventiveAction;

	/**
	 * Without overlay permission, only the permission notification appears. A running service
	 * flips visibility, saving it in AppPrefs and stopping or starting the ticker. Otherwise the
	 * service starts with no mesh, so onStartCommand uses the selected one. Afterwards the tile
	 * and widgets are refreshed.
	 */
	public static void toggle(Context context) {
		if(OverlayPermission.needsOverlayPermission(context)) {
			OverlayPermission.showPermissionNotification(context);
			return;
		}
		if(isRunning()) {
			if(instance.overlay.isVisible()) {
				hide();
			} else {
				instance.overlay.setVisible(true);
				AppPrefs.setOverlayMeshVisible(instance, true);
				instance.setTicking(true);
			}
		} else {
			startMesh(context, null);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ServiceTile.requestRefresh(context);
		}
		WidgetProvider.updateAllWidgets(context);
	}

	/**
	 * Does nothing if the service is already running. On O and later, startForegroundService
	 * requires a prompt startForeground, which applySettings always calls on those versions.
	 */
	public static void startMesh(Context context, Mesh mesh) {
		if(OverlayPermission.needsOverlayPermission(context)) {
			OverlayPermission.showPermissionNotification(context);
			return;
		}
		if(!isRunning()) {
			Intent startServiceIntent = new Intent(context, ServiceOverlay.class);
			startServiceIntent.putExtra("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_v3", mesh);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(startServiceIntent);
			} else {
				context.startService(startServiceIntent);
			}
			if(mesh != null) {
				AppPrefs.setServiceOverlayMesh(context, mesh);
			}
		}
	}

	/**
	 * Changes only the view's visibility; the saved visible flag and the ticker are left as they
	 * are.
	 */
	public static void setMeshHidden(boolean hidden) {
		if(isRunning()) {
			if(instance.overlay == null) {
				return;
			}
			instance.overlay.setVisible(!hidden);
		}
	}

	public static boolean isRunning() {
		return instance != null;
	}

	/**
	 * A running service shows the mesh at once, saving visibility and mesh in AppPrefs, and a null
	 * mesh falls back to the selected one; otherwise the service is started with this mesh.
	 */
	public static void showMesh(Context context, Mesh mesh) {
		if(OverlayPermission.needsOverlayPermission(context)) {
			OverlayPermission.showPermissionNotification(context);
			return;
		}
		if(isRunning()) {
			instance.overlay.setVisible(true);
			AppPrefs.setOverlayMeshVisible(instance, true);
			AppPrefs.setServiceOverlayMesh(context, mesh);
			if(mesh != null) {
				instance.overlay.setMesh(mesh);
			} else {
				instance.overlay.setMesh(AppPrefs.getSelectedMesh(context));
			}
			instance.setTicking(true);
			WidgetProvider.updateAllWidgets(instance);
		} else {
			startMesh(context, mesh);
		}
	}

	// Starts or stops the periodic mesh refresh
	private void setTicking(boolean active) {
		if(active) {
			if(!followScreenState) {
				if(ticker == null) {
					return;
				}
			} else {
				// With screen tracking on, the ticker is created on first start, using the current
				// refreshPeriod.
				if(ticker == null) {
					ticker = new Ticker(refreshTask, refreshPeriod);
				}
				// start stops any previous executor first, so repeated starts never stack
				// schedules.
				ticker.start();
				return;
			}
		} else {
			if(ticker == null) {
				return;
			}
		}
		ticker.stop();
	}

	public static boolean isOverlayShown() {
		return isRunning() && instance.overlay.isVisible();
	}

	/**
	 * instance is cleared right away instead of waiting for onDestroy, so isRunning is false
	 * immediately and the next start launches a fresh service.
	 */
	public static void stopMesh() {
		if(isRunning()) {
			if(instance.overlay != null) {
				instance.overlay.setVisible(false);
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				ServiceTile.requestRefresh(instance);
			}
			instance.stopSelf();
		}
		instance = null;
	}

	public static void hide() {
		if(instance != null) {
			instance.overlay.setVisible(false);
			AppPrefs.setOverlayMeshVisible(instance, false);
			// Keep the battery receiver from showing the mesh again
			if(instance.batteryLevel != -1 && instance.batteryLevel < instance.batteryThreshold) {
				// With threshold 20 and level 12, the mesh is hidden and suppressed; at level 40
				// or an unknown level (-1) it is hidden without suppression, so a later drop below
				// 20 shows it again.
				instance.suppressAutoShow = true;
			}
			WidgetProvider.updateAllWidgets(instance);
			instance.setTicking(false);
		}
	}

	/**
	 * Reapplies preferences on a running service and does nothing when it is stopped.
	 */
	public static void refresh() {
		if(instance != null) {
			instance.applySettings();
		}
	}

	/**
	 * Without permission, instance and overlay stay null; onStartCommand checks for that and
	 * retries on each start.
	 */
	private void initOverlay() {
		if(OverlayPermission.needsOverlayPermission(this)) {
			OverlayPermission.showPermissionNotification(this);
			return;
		}
		instance = this;
		overlay = new NavBarOverlay(this, AppPrefs.isOverlayNavigationBar(this));
		applySettings();
		WidgetProvider.updateAllWidgets(this);
	}

	private void applySettings() {
		// On O and later the notification stays regardless of the preference, because the service
		// was started with startForegroundService.
		if(AppPrefs.isDisplayNotification(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startAsForeground();
		} else {
			stopAsForeground();
		}

		batteryThreshold = AppPrefs.getLowBatteryLevel(this);

		boolean monitorBattery = AppPrefs.isStartOnLowBattery(this);
		if(monitorBattery && !batteryReceiverRegistered) {
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			batteryReceiverRegistered = true;
		} else if(!monitorBattery && batteryReceiverRegistered) {
			if(batteryReceiver != null) {
				unregisterReceiver(batteryReceiver);
			}
			batteryReceiverRegistered = false;
			// Turning battery monitoring off forces the mesh visible again.
			overlay.setVisible(true);
		}

		overlay.setMesh(AppPrefs.getSelectedMesh(this));
		overlay.setNavBarOverlayEnabled(AppPrefs.isOverlayNavigationBar(this));
		followScreenState = AppPrefs.isPreventUnevenWear(this);
		preventiveAction = AppPrefs.getPreventiveAction(this);
		refreshPeriod = AppPrefs.getPreventivePeriod(this);
		// A ticker keeps the period it was made with, so a new period takes a new ticker, running
		// if the old one was.
		if(ticker != null && ticker.period != refreshPeriod) {
			final boolean ticking = ticker.executor != null;
			ticker.stop();
			ticker = new Ticker(refreshTask, refreshPeriod);
			if(ticking) {
				ticker.start();
			}
		}
		if(followScreenState && !screenReceiverRegistered) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			registerReceiver(screenReceiver, filter);
			screenReceiverRegistered = true;
			// isInteractive exists from API 20, one above KITKAT; if the screen is off now,
			// ticking waits for ACTION_SCREEN_ON.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				if(!((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
					return;
				}
			} else if(!((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn()) {
				return;
			}
			if(ticker != null) {
				ticker.stop();
			}
			setTicking(true);
		} else if(!followScreenState && screenReceiverRegistered) {
			if(screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			screenReceiverRegistered = false;
			// Disabling screen tracking also stops any running ticker.
			setTicking(false);
		}
	}

	private void startAsForeground() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("saver_notification",
			                                                            "Saver notification",
			                                                            NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Shows saver notification with toggle shortcuts");
			channel.setSound(null, null);
			final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(manager != null) {
				manager.createNotificationChannel(channel);
			}
		}
		// The fixed id 1001 means repeated calls replace the same notification.
		startForeground(1001, buildNotification());
	}

	private void stopAsForeground() {
		stopForeground(true);
	}

	private Notification buildNotification() {
		Intent mainActivity = new Intent(this, ActivityMain.class);
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pMainActivity = PendingIntent.getActivity(this, 0, mainActivity, 0);

		// Both broadcast PendingIntents use request code 0 but differ in action, so the system
		// keeps them distinct.
		final Intent toggleMeshAction = new Intent(this, BroadcastReceiver.class);
		toggleMeshAction.setAction("com.oblelix.pixelbatterysaver.ACTION_TOGGLE_MESH");
		PendingIntent pToggleMeshAction = PendingIntent.getBroadcast(this, 0, toggleMeshAction,
		                                                             PendingIntent.FLAG_UPDATE_CURRENT);

		final Intent stopServiceAction = new Intent(this, BroadcastReceiver.class);
		stopServiceAction.setAction("com.oblelix.pixelbatterysaver.ACTION_STOP_SERVICE");
		PendingIntent pStopServiceAction = PendingIntent.getBroadcast(this, 0, stopServiceAction,
		                                                              PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Builder(this, "saver_notification")
				.setContentTitle(getString(R.string.notification_service_running_content_title))
				.setContentText(getString(R.string.notification_service_running_content_text))
				.setContentIntent(pMainActivity)
				.setOngoing(true)
				.addAction(R.drawable.ic_notification_toggle_mesh,
				           getString(R.string.text_toggle_mesh), pToggleMeshAction)
				.addAction(R.drawable.ic_notification_stop_service,
				           getString(R.string.text_stop_service), pStopServiceAction)
				.setSmallIcon(R.drawable.ic_stat_notification)
				.setPriority(AppPrefs.isStatusbarIconHidden(this) ?
				             Notification.PRIORITY_MIN :
				             Notification.PRIORITY_HIGH)
				.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initOverlay();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered only if their flags say they were registered, because
		// unregistering an unregistered receiver throws.
		super.onDestroy();
		if(screenReceiverRegistered) {
			unregisterReceiver(screenReceiver);
		}
		if(batteryReceiverRegistered) {
			unregisterReceiver(batteryReceiver);
		}
		screenReceiver = null;
		batteryReceiver = null;
		if(ticker != null) {
			ticker.stop();
		}
		ticker = null;
		if(overlay != null) {
			overlay.setVisible(false);
		}
		WidgetProvider.updateAllWidgets(this);
		if(overlay != null) {
			overlay.removeFromWindow();
		}
		instance = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The init is retried here because onCreate leaves overlay null when permission was
		// missing.
		if(overlay == null) {
			initOverlay();
		}
		if(overlay == null) {
			return START_STICKY;
		}
		Mesh mesh = null;
		if(intent != null) {
			mesh = intent.getParcelableExtra("com.oblelix.pixelbatterysaver.BUNDLE_EXTRA_MESH_v3");
		} else {
			// Restarted by the system: restore the previous state
			mesh = AppPrefs.getServiceOverlayMesh(this);
			overlay.setVisible(AppPrefs.isOverlayMeshVisible(this));
		}
		// An explicit mesh wins, then the mesh saved before a restart, then the selected mesh.
		overlay.setMesh(mesh == null ? AppPrefs.getSelectedMesh(this) : mesh);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			ServiceTile.requestRefresh(this);
		}
		// START_STICKY asks the system to recreate the service after it is killed, delivering a
		// null intent.
		return START_STICKY;
	}

	/**
	 * Wraps a single-thread scheduled executor that runs the task every period seconds, first one
	 * period after start; a non-null executor means it is running, which applySettings relies on.
	 */
	private static final class Ticker {
		private final Runnable task;
		private final long period;
		private ScheduledExecutorService executor;

		Ticker(Runnable task, long period) {
			this.task = task;
			this.period = period;
		}

		public void start() {
			stop();
			executor = Executors.newScheduledThreadPool(1);
			executor.scheduleAtFixedRate(task, period, period, TimeUnit.SECONDS);
		}

		void stop() {
			if(executor != null) {
				executor.shutdown();
			}
			executor = null;
		}
	}

}
