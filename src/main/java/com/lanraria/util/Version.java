package com.lanraria.util;

/**
 * Represents and compares versions.
 */
@SuppressWarnings({"InstanceVariableMayNotBeInitialized", "InstanceVariableNamingConvention"})
public class Version implements Comparable {

	/**
	 * Holds the major version number.
	 */
	private int major;

	/**
	 * Holds the minor version number.
	 */
	private int minor;

	/**
	 * Creates a new instance of Version using the provided numbers.
	 * @param major The major version number.
	 * @param minor The minor version number.
	 */
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Creates a new instance of Version with parsing the version from
	 * String.
	 * @param string The string to parse.
	 */
	public static Version parse(String string) {
		// Only the first two components count: "2.5.1" gives 2.5 and "3" gives 3.0. A non-numeric
		// component throws NumberFormatException.
		String[] arr = string.split("\\.");
		return new Version(
				arr.length > 0 ? Integer.parseInt(arr[0]) : 0,
				arr.length > 1 ? Integer.parseInt(arr[1]) : 0
		);
	}

	/**
	 * Compares this version against another one.
	 * @param o The Version object to compare with.
	 * @return True if both the major and minor version are the same, otherwise false.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Version)) {
			return false;
		}
		Version other = (Version)o;
		return major == other.major && minor == other.minor;
	}

	@Override
	public int hashCode() {
		return 31 * major + minor;
	}

	/**
	 * Compares the <code>Version</code> object against another one.
	 *
	 * @param o The Version object to compare with.
	 * @return A negative number if this version is smaller, zero if both versions are equal,
	 * and a positive number if this version is bigger.
	 */
	@Override
	@SuppressWarnings("EqualsAndCompareTo")
	public int compareTo(Object o) {
		Version other = (Version)o;
		// Components compare as numbers, so 2.5 sorts below 2.10 (minor 5 - 10 = -5).
		return major != other.major
				? major - other.major
				: minor - other.minor;
	}
}
