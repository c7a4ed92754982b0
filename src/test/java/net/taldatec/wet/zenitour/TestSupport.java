package net.taldatec.wet.zenitour;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.imsdk.IMServer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.Backend;

/**
 * The backend stand-in on loopback, and waiting for the app's background work.
 * A test class reads SERVER in a static field, so that the server address is set before the app reads it.
 */
public final class TestSupport {

	public static final Backend SERVER = Backend.start(0);

	static {
		// read by CommonData.SERVER when the app first touches it
		System.setProperty("zenitour.server", SERVER.url());
		// the backend knows the IM groups, as the real one does through Tencent IM's REST API
		SERVER.setGroupDirectory(new Backend.GroupDirectory() {
			@Override
			public Collection<String> members(String groupId) {
				return IMServer.members(groupId);
			}

			@Override
			public void createGroup(String groupId, String name, String introduction, String owner, List<String> members) {
				IMServer.createGroup(groupId, name, introduction, owner, members);
			}
		});
	}

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
