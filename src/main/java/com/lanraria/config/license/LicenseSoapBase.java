package com.lanraria.config.license;

import org.b.a.g;

/**
 * Abstract base for the license response type. It adds no members.
 */
public abstract class LicenseSoapBase implements g {
}
