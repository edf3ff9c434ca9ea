package org.quickconnect;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dispatches commands to the handlers mapped to them. Plugins map their commands with
 * mapCommand; handleRequest runs the handler of a command in the calling thread.
 */
public class QuickConnect {

	/**
	 * Runs one command, given the parameters of its request.
	 */
	public interface CommandHandler {
		public void handle(HashMap<String, Object> parameters);
	}

	// Requests may arrive from any thread.
	private static ConcurrentHashMap<String, CommandHandler> commandMap = new ConcurrentHashMap<String, CommandHandler>();

	public static void mapCommand(String command, CommandHandler handler) {
		commandMap.put(command, handler);
	}

	public static void handleRequest(String command, HashMap<String, Object> parameters) {
		CommandHandler handler = commandMap.get(command);
		if (handler == null) {
			Log.d("QuickConnect", "No handler mapped to the command: " + command);
			return;
		}
		handler.handle(parameters);
	}
}
