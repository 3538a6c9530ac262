package backend;

import com.google.gson.JsonObject;

import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: what the server replacement of a test's rig keeps of the settings screens (uploaded settings, feedback). */
public class ServerRecords {

	private static BackendServer server(AccountBackend rig) {
		return ReflectionHelpers.getField(rig, "server");
	}

	/** The bracelet settings last uploaded for the account of the e-mail, or null. */
	public static JsonObject settings(AccountBackend rig, String email) {
		for (Accounts.User user : server(rig).accounts.allUsers()) {
			if (user.email.equalsIgnoreCase(email)) {
				return user.settings;
			}
		}
		throw new IllegalArgumentException("no account " + email);
	}

	public static List<JsonObject> feedback(AccountBackend rig) {
		return server(rig).accounts.feedback();
	}
}
