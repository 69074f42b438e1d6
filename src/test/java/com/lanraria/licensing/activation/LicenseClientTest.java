package com.lanraria.licensing.activation;

import static org.junit.Assert.assertFalse;

import com.lanraria.LicenceServerStandIn;
import com.lanraria.licensing.ComputerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ClientPing SOAP call DeviceLicenseChecker makes, over HTTPS to the licence server
 * stand-in, which refuses every key.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseClientTest {

	@Test
	public void clientPingIsRefused() throws Exception {
		try (LicenceServerStandIn server = new LicenceServerStandIn()) {
			assertFalse(new LicenseClient("https://www.licensing.example/registrycentral/ClientLicenses.asmx")
					.isValid("ABCDE-FGHIJ-KLMNO", new ComputerInfo(RuntimeEnvironment.getApplication())));
		}
	}
}
