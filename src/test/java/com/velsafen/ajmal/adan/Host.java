/*
 * Stands in for the Android framework in the Robolectric tests: it builds one audio service and
 * one cache service per instance and registers their binders so the screen's bindService calls
 * connect. It then runs the main looper and delivers every intent the app starts. Tests construct
 * a Host, open the screen with launch, and call run or deliver after each action so that started
 * services actually receive their intents. reset clears the statics that outlive a test and
 * belongs in every test class's teardown.
 */
package com.velsafen.ajmal.adan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * Android's part, done by hand under Robolectric: one instance of each bound service with its
 * binder registered, the screen launched as the launcher would, and every intent the app starts
 * delivered to its service (an IntentService's through onHandleIntent, on this thread). Tracks
 * "play" for TRACK_MS once prepared.
 */
final class Host {
	/**
	 * Duration every data source reports; Host's MediaInfo also gives each source a 10 ms
	 * preparation delay.
	 */
	static final int TRACK_MS = 2000;

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio;
	final ServiceController<AudioCacheService> cache;
	ActivityController<Audio57356> screen;
	/**
	 * Incremented for every delivery, so each startCommand receives a new start id.
	 */
	private int startId;

	Host()
	{
		// Every data source reports TRACK_MS and prepares after 10 ms; a test may install its own
		// provider after constructing a Host.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
		// AsyncTask background work runs on the calling thread, so it is finished by the time the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Robolectric keys bindings by intent: the screen binds the cache with its START intent and
		// the player with any other.
		ComponentName audioName = new ComponentName(app, AudioService.class);
		// Any bind to AudioService gets this binder, so the screen and the test talk to the same
		// service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(audioName, audio.get().onBind(new Intent(app, AudioService.class)));
		Intent cacheStart = new Intent("com.velsafen.ajmal.adan.AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
			new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheStart));
	}

	/** Launches the screen with the given launch intent (null: as the launcher does) and runs the app. */
	Audio57356 launch(Intent intent)
	{
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// setup takes the activity through create, start and resume; run then delivers what those
		// lifecycle calls started.
		screen = Robolectric.buildActivity(Audio57356.class, intent).setup();
		run();
		return screen.get();
	}

	/** Runs the main looper and delivers the started intents until nothing is left to do. */
	void run()
	{
		// Each round idles first, so posted work can start more intents; 200 rounds bound an app
		// that keeps starting services, which fails instead of looping forever.
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
		throw new IllegalStateException("the app kept starting services");
	}

	/** Hands one started intent to its service, as Android would. */
	void deliver(Intent intent)
	{
		Class<?> serviceClass;
		try {
			serviceClass = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		if (serviceClass == AudioService.class) {
			// Every start goes to the same long-lived instance, as with a service that is already
			// running.
			audio.withIntent(intent).startCommand(0, ++startId);
		} else if (serviceClass == AudioCacheService.class) {
			cache.withIntent(intent).startCommand(0, ++startId);
		} else if (IntentService.class.isAssignableFrom(serviceClass)) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> intentServiceClass = (Class<? extends IntentService>)serviceClass;
			// An IntentService gets a new instance per intent, handles it on this thread and is
			// destroyed afterwards.
			Robolectric.buildIntentService(intentServiceClass, intent).create().handleIntent().destroy();
		} else {
			throw new IllegalArgumentException("no service for " + intent);
		}
	}

	/** Forgets what outlives a test: the broadcast manager's singleton and the app's static state. */
	static void reset() throws Exception
	{
		// Clears private static fields by reflection, so renaming either field makes reset fail
		// with NoSuchFieldException.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
		cacheMaps.setAccessible(true);
		cacheMaps.set(null, null);
		Audio57356_PlaylistManager.setCurrentPlaylist(null);
		ShadowPausedAsyncTask.reset();
	}
}
