package com.lanraria.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started once the kiosk has come up: a translucent activity that closes at once, which passes
 * the focus back through the activity stack.
 */
public class VoidActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
