package com.lanraria.licensing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.common.util.concurrent.MoreExecutors;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.LicenseStore;
import com.lanraria.licensing.check.LicenseCheckerCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Without a stored licence the check refuses, without asking the licence server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLicenseCheckerTest {

	@Test
	public void noStoredLicenceIsNotAllowed() {
		final Context context = RuntimeEnvironment.getApplication();
		LicenseStore store = new LicenseStore(new ContextProvider() {
			@Override
			public Context getContext() {
				return context;
			}

			@Override
			public void setContext(Context ignored) {
			}
		});
		final List<String> answers = new ArrayList<String>();
		new DeviceLicenseChecker(context, store, MoreExecutors.newDirectExecutorService()).check(new LicenseCheckerCallback() {
			@Override
			public void allow() {
				answers.add("allow");
			}

			@Override
			public void dontAllow() {
				answers.add("dontAllow");
			}

			@Override
			public void applicationError(ApplicationErrorCode errorCode) {
				answers.add("applicationError");
			}
		});
		assertEquals(List.of("dontAllow"), answers);
	}
}
