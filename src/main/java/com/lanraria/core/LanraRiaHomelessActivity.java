package com.lanraria.core;

/**
 * The kiosk screen for devices where the kiosk is not the home screen (Security/DisableHomeScreen):
 * the same activity, declared without the HOME category.
 */
public class LanraRiaHomelessActivity extends LanraRiaActivity {
}
