package Zb.emagine.jpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import nativegame.ShadowZombieStreet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the game as Android does and calls it as the native game does (JNI reaches private statics).
final class Game {
	static final String DEVICE_ID = "356938035643809";

	static ActivityController<ZombieStreet> start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		ShadowZombieStreet.received.clear();
		return Robolectric.buildActivity(ZombieStreet.class).setup();
	}

	// Runs what the UI thread and the download thread have been handed.
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ZombieStreet.mDownloadHandler.getLooper()).idle();
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method method : ZombieStreet.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
