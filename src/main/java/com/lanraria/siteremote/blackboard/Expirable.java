/*
 * Pairs a value with an expiration time and defines equality over both; the tolerant Equals
 * overload accepts expiration times that differ by at most a given duration. A value built without
 * a time gets NeverExpiredTime.
 */
package com.lanraria.siteremote.blackboard;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;

public class Expirable implements Serializable {
	public final static transient DateTime NeverExpiredTime = new DateTime(9999, 1, 1, 1, 0);
    /**
     * Instant zero milliseconds from the epoch.
     */
    public final static transient DateTime MinExpiredTime = new DateTime(0L);
    public final static transient Period NeverExpiredTimeDiff = Period.days(1);
	
	public static boolean Equals(Expirable ak_Left, Expirable ak_Right)
    {
        return ak_Left.ExpirationTime.equals(ak_Right.ExpirationTime) && compareValues(ak_Left, ak_Right);
    }
	
    public static boolean Equals(Expirable ak_Left, Expirable ak_Right, Duration ak_MaxExpirationDiff)
    {
        // Each of the first two clauses limits one direction of difference: left 10:00, right
        // 10:03 and a 5-minute limit pass both time checks, while right 10:07 fails the first
        // because 10:05 is before 10:07; the values must still match.
        return (!ak_Left.ExpirationTime.isBefore(ak_Right.ExpirationTime) || !ak_Left.ExpirationTime.plus(ak_MaxExpirationDiff).isBefore(ak_Right.ExpirationTime))
                && (!ak_Left.ExpirationTime.isAfter(ak_Right.ExpirationTime) || !ak_Left.ExpirationTime.minus(ak_MaxExpirationDiff).isAfter(ak_Right.ExpirationTime))
                && compareValues(ak_Left, ak_Right);
    }
    
    private static boolean compareValues(Expirable ak_Left, Expirable ak_Right)
    {
    	if(ak_Left.Value == null && ak_Right.Value == null) {
            return true;
    	} else if(ak_Left.Value == null || ak_Right.Value == null) {
    		return false;
    	} else
            return ak_Left.Value.equals(ak_Right.Value);
    }

    public final Object Value;
    public final DateTime ExpirationTime;

    public Expirable(Object ao_Value, DateTime ak_ExpirationTime){
        this.Value = ao_Value;
        this.ExpirationTime = ak_ExpirationTime;
    }

    public Expirable(Object ao_Value){
    	this(ao_Value, NeverExpiredTime);
    }

    public boolean Equals(Expirable ak_Other)
    {
        return Equals(this, ak_Other);
    }
    
    @Override
    public boolean equals(Object obj) {
    	boolean retval = false;
		if (obj != null) {
			try {
				// A non-Expirable argument makes the cast throw, which is caught so the result
				// stays false.
				retval = Equals(this, (Expirable) obj);
			} catch (Exception e) {
			}
		}
		return retval;
    }

    @Override
    public String toString()
    {
        // A null value prints only "<null>", without the expiry; otherwise the expiration time is
        // shown in UTC.
        return Value == null ? "<null>" : Value.toString() + " (expires " + this.ExpirationTime.withZone(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss") + " GMT)";
    }
}
