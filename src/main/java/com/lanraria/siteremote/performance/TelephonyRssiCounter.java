/*
 * Reports mobile signal strength as a 0-100 figure collected in a PerformanceValueAccumulator. A
 * PhoneStateListener, started in tryInitialize, converts each signal-strength change to a
 * percentage and adds it to the accumulator. Once the samples span more than two minutes, it runs
 * the inherited event. nextValue reads the accumulator through getAvgValueAndRestart, and close
 * stops the listener with LISTEN_NONE.
 */
package com.lanraria.siteremote.performance;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class TelephonyRssiCounter extends CounterBase {
    private Context context;
    private MyPhoneStateListener listener;
    public TelephonyManager telephonyManager;

    /**
     * Created in the constructor with a starting value of 0. The listener recreates it only if it
     * has become null.
     */
    private PerformanceValueAccumulator value;
    private boolean init = false;

    public TelephonyRssiCounter(Context context, CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.context = context;
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.listener = new MyPhoneStateListener(this);
        this.value = new PerformanceValueAccumulator(0f);
    }

    @Override
    public float nextValue() {
        return value == null ? 0 : value.getAvgValueAndRestart();
    }

    @Override
    public boolean isInitialized() {
        return init;
    }

    @Override
    public void close() {
        if (telephonyManager != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public boolean tryInitialize() {
        if(isInitialized()) return init;

        if(telephonyManager != null) {
            // LISTEN_SIGNAL_STRENGTHS makes the system call onSignalStrengthsChanged on the
            // listener. With no TelephonyManager nothing is started, but init is still set.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        init = true;

        return true;
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        private TelephonyRssiCounter counter;

        public MyPhoneStateListener(TelephonyRssiCounter owner) {
            counter = owner;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            int asuLevel = 0;
            // GSM reports ASU directly, which is scaled straight to a percentage: 16 ASU gives
            // 16*100/32 = 50.
            if (signalStrength.isGsm()) {
                asuLevel = signalStrength.getGsmSignalStrength();
                asuLevel = asuToProcent(asuLevel);
            } else {
                // CDMA - prøv evdo først og hvis ikke den er sat bruger vi den almindelige cdma værdi i stedet.

                int dbLevel = signalStrength.getEvdoDbm();
                // A reading of 0 or above counts as unset. If both readings are unset, asuLevel
                // stays 0.
                if (dbLevel < 0)
                    asuLevel = signalStrength.getEvdoDbm();
                else {
                    dbLevel = signalStrength.getCdmaDbm();
                    if (dbLevel < 0)
                        asuLevel = dbLevel;
                }

                if (asuLevel < 0) {
                    // Converts dBm to ASU as (dBm + 113) / 2, clamped at 0. For example, -85 dBm
                    // gives 14, and then 14*100/32 = 43 by integer division.
                    float asuRaw = ((float) asuLevel + 113) / 2;
                    asuLevel = asuToProcent(Math.max(0, Math.round(asuRaw))); //Indsættes 0-32 lign. GSM procent (org. 0-31 -113;-51 dbm)
                }
            }

            if (counter.value == null) {
                counter.value = new PerformanceValueAccumulator(asuLevel);
            } else {
                counter.value.addValue(asuLevel);
            }

            //If values have been collected for more than two minutes, update performance
            if (counter.value.getDurationInMin() > 2) {
                counter.event.run();
            }

            super.onSignalStrengthsChanged(signalStrength);
        }

        private int asuToProcent(int asuLevel) {
            // Integer division truncates the result, and any value above 32 gives 0 rather than a
            // figure over 100.
            return (asuLevel > 32) ? 0 : ((asuLevel * 100) / 32);
        }
    }
}
