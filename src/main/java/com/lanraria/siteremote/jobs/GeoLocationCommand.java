/*
 * Copies fields from an Android Address into a private SrAddress at construction. It sends them as
 * a "sendGeoLocation" command whose data is a one-element JSON array holding that object
 * serialized by Gson. complete ignores the server's reply.
 */
package com.lanraria.siteremote.jobs;

import android.location.Address;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationCommand extends Command
{
	private static Logger Log = Logger.getLogger("SiteRemote Client:Job");
	
	private SrAddress address = new SrAddress();
	
	public GeoLocationCommand(Address address) 
	{
		super("sendGeoLocation", 1);
		this.address.latitude = address.getLatitude();
		this.address.longitude = address.getLongitude();
		this.address.country = address.getCountryName();
		this.address.postalCode = address.getPostalCode();
		// concatenate both
		this.address.city = getString(address.getLocality()) + " " + getString(address.getSubLocality());
		
		if (address.getMaxAddressLineIndex() >= 0)
		{
			this.address.street1 = address.getAddressLine(0);
		}
	}
	
	private String getString(String str)
	{
		return (str == null) ? "" : str;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.Command#getData()
	 */
	@Override
	public JSONArray getData() throws CommandException
	{
		JSONArray result = new JSONArray();
		try
		{
			// Gson output is parsed back into a JSONObject so it can go into the JSONArray. If
			// that fails, the error is only logged and an empty array is returned.
			String json = defaultGson.toJson(this.address);
			result.put(new JSONObject(json));
		}
		catch (JSONException e)
		{
			Log.debug("GeoLocationCommand - failed to covert to Json. Exception: " + e.getMessage(), e);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.lanraria.siteremote.jobs.Command#complete(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void complete(Object result, Object error) throws CommandException
	{
		// do nothing
	}
	
	private class SrAddress implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public double latitude;
		public double longitude;
		public String country;
		public String city;
		public String street1;
		public String street2;
		public String postalCode;
	}
}
