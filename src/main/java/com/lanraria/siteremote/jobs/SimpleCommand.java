package com.lanraria.siteremote.jobs;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends one object, serialized with the default Gson, as the parameters of a command.
 */
public class SimpleCommand<T> extends Command {

	private final T data;
	private final boolean dataIsParamList;
	private final Type resultType;
	private Object result;

	/**
	 * @param dataIsParamList true if the data serializes to a JSON array whose items are the
	 *            parameters; false to send the data as the only parameter
	 * @param resultType the type the answer's result is read as, or null to ignore the result
	 */
	public SimpleCommand(String name, int version, T data, boolean dataIsParamList, Type resultType) {
		super(name, version);
		this.data = data;
		this.dataIsParamList = dataIsParamList;
		this.resultType = resultType;
	}

	@Override
	public JSONArray getData() throws CommandException {
		try {
			String json = defaultGson.toJson(data);
			if (dataIsParamList)
				return new JSONArray(json);
			return new JSONArray("[" + json + "]");
		} catch (JSONException e) {
			throw new CommandException(name, e.getMessage());
		}
	}

	@Override
	public void complete(Object data, Object error) throws CommandException {
		super.complete(data, error);
		if (resultType != null && data != null)
			result = defaultGson.fromJson(data.toString(), resultType);
	}

	/**
	 * The answer's result, read as the result type; null without one.
	 */
	public Object getResult() {
		return result;
	}
}
