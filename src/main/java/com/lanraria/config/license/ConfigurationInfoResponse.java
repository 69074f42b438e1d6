/*
 * ksoap2-serializable result of SendConfigurationInformation that holds one boolean. register maps
 * the response element to this class so the envelope deserialises into it.
 */
package com.lanraria.config.license;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ConfigurationInfoResponse extends LicenseSoapBase {

	public boolean result;

	public static void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping("https://licensing.example/License/", "SendConfigurationInformationResponse",
				ConfigurationInfoResponse.class);
	}

	@Override
	public Object getProperty(int index) {
		// Only one property exists, so the index is ignored. setProperty expects a Boolean and
		// throws ClassCastException for any other type.
		return this.result;
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
		info.name = "SendConfigurationInformationResult";
		info.type = PropertyInfo.BOOLEAN_CLASS;
	}

	@Override
	public void setProperty(int index, Object value) {
		result = (Boolean) value;
	}
}
