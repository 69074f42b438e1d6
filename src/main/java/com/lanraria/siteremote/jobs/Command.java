/*
 * Base for commands identified by a name and a version, whose getData supplies a JSONArray
 * payload. A single static Gson, built from getDefaultGsonBuilder, is shared by all subclasses and
 * handles Joda DateTime, Joda Duration and byte arrays through registered adapters. complete turns
 * a JSONObject error value into a CommandException, while onError only records a failure that
 * isFailed reports later.
 */
package com.lanraria.siteremote.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanraria.json.gson.ByteArrayDeserializer;
import com.lanraria.json.gson.ByteArraySerializer;
import com.lanraria.json.gson.DateTimeDeserializer;
import com.lanraria.json.gson.DateTimeSerializer;
import com.lanraria.json.gson.DurationDeserializer;
import com.lanraria.json.gson.DurationSerializer;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Command {

    protected final static Gson defaultGson = getDefaultGsonBuilder().create();
    
    /**
     * Each call returns a new builder, so callers can start from the same adapters and add their
     * own. For each type the serializer and the deserializer are registered separately.
     */
    public static GsonBuilder getDefaultGsonBuilder()
    {
    	GsonBuilder gsonBuilder = new GsonBuilder();
    	gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
    	gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
    	gsonBuilder.registerTypeAdapter(Duration.class, new DurationDeserializer());
    	gsonBuilder.registerTypeAdapter(Duration.class, new DurationSerializer());
    	gsonBuilder.registerTypeAdapter(byte[].class, new ByteArraySerializer());
    	gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
    	return gsonBuilder;
    }
    
	protected String name;
	protected int version;
	
	private boolean failed = false;
	
	public Command(String name, int version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return this.name;
	}

	public int getVersion() {
		return this.version;
	}
	
	public abstract JSONArray getData() throws CommandException;
	
	/**
	 * Only the error argument is checked; data is not used here.
	 */
	public void complete(Object data, Object error) throws CommandException
	{
		checkIfError(error);
	}
	
	public void onError(Exception e)
	{
		failed = true;
	}
	

    /**
     * Any JSONObject counts as an error, and its text becomes the exception message; null and
     * values of other types pass.
     */
    protected void checkIfError(Object data) throws CommandException
    {
        if (data != null && data instanceof JSONObject)
        {
            throw new CommandException(name, data.toString());
        }
    }
    
    public boolean isFailed()
    {
    	return failed;
    }
}
