/*
 * Exposes the application's blackboard store to scripts over RPC, so they can read every pair in a
 * scope, set a value and remove a key. Each call looks the store up again through the current
 * activity's application object and keeps no reference, so it uses whichever manager that
 * application holds at call time. When there is no manager, reads return null and writes and
 * removals do nothing. Typed writes first turn a class name and serialized text into a value
 * object, then store it through the plain write.
 */
package com.lanraria.objectmodel.siteRemote;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.core.ActivityProvider;
import com.lanraria.json.Deserializer;
import com.lanraria.lang.KeyValuePair;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.blackboard.BlackboardBase;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

@RPCInterface("siteRemote.blackboard")
public class Blackboard {
	private ActivityProvider activityProvider;

	@Inject
	public Blackboard(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}
	
	/**
	 * Returns null when the application has no manager, so every caller checks for null. Otherwise
	 * it asks the manager for a board, passing a null argument.
	 */
	private BlackboardInterface getBlackBoard() {
		BlackboardManagerInterface blackboardManager = getBlackBoardManager();
		return blackboardManager == null ? null : blackboardManager.Get(null);
	}

	private BlackboardManagerInterface getBlackBoardManager() {
		// Casts the current activity's application to LanraRiaApplication, so the activity must
		// belong to that application class or the cast throws.
		return ((LanraRiaApplication) activityProvider.getActivity().getApplication()).blackboardManager;
	}
	
	/**
	 * An empty scope gives an empty list. A missing board, or any exception during the search,
	 * gives null instead.
	 */
	public ArrayList<com.lanraria.lang.KeyValuePair> getAll(String scope) {
		ArrayList<com.lanraria.lang.KeyValuePair> retval;
		try {
			Log.i("Blackboard", "getting all for path: " + scope);
			BlackboardInterface blackboard = getBlackBoard();
			if (blackboard == null)
				retval = null;
			else {
				Log.i("Blackboard", "blackboard != null");
				
				Iterable<BlackboardPair> pairs = blackboard.FindAll(scope);
				retval = new ArrayList<com.lanraria.lang.KeyValuePair>();
				for (BlackboardPair pair : pairs) {
					// Unwraps the stored value object through pair.Value.Value, so the caller
					// receives the raw value and not its wrapper.
					retval.add(new com.lanraria.lang.KeyValuePair(pair.Key, pair.Value.Value));
				}
			}
		} catch (Exception e) {
			Log.e("BlackBoard", "Blackboard exception: " + e.getMessage());
			retval = null;
		}
		return retval;
	}
	
	/**
	 * Does nothing when there is no board. A store failure is logged and rethrown as an unchecked
	 * IllegalStateException, so it reaches the RPC caller.
	 */
	public void set(com.lanraria.lang.KeyValuePair pair) {
		BlackboardInterface blackboard = getBlackBoard();
		if (blackboard != null)
			try {
				blackboard.SetValue(pair.key, pair.value);
			} catch (BlackboardException e) {
				Log.e("BlackBoard", "Blackboard exception: " + e.getMessage());
				throw new IllegalStateException(e);
			}
	}
	
	public void set(String key, String value, String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException, JSONException {

		// Loads the class without initializing it (second argument false), so no static
		// initializer runs before the type is checked against the table.
		Class<?> valueType = Class.forName(type, false, Blackboard.class.getClassLoader());
		// Only the value types the blackboard stores under their own code are made from the data.
		if (!Arrays.asList(BlackboardBase.mk_TypeTable).contains(valueType))
			throw new ClassNotFoundException(type + " is no blackboard value type");
		// Turns the text into an instance of the checked type. Any reflection or JSON error
		// propagates through the throws clause.
		Object deserializedValue = Deserializer.Deserialize(valueType, value);
		com.lanraria.lang.KeyValuePair pair = new com.lanraria.lang.KeyValuePair(key, deserializedValue);
		this.set(pair);
	}

	public void remove(String key) {
		BlackboardInterface blackboard = getBlackBoard();
		if (blackboard != null)
			blackboard.Remove(key);
	}
}
