/*
 * Turns telephony cell-location and signal-strength callbacks into cell id, area code and a 0 to 4
 * signal level for registered listeners. Each listener is stored with flags saying which of the
 * two events it wants, and every add or remove re-subscribes the single telephony listener with
 * the union of those flags. addListener must run first to capture the context, telephony manager
 * and receiver; before that, requestUpdate and isEnabled see an unset context and do nothing or
 * report false. Signal strength is graded with GSM, EVDO or CDMA thresholds depending on the
 * current network.
 */
package com.briravex.accountssyncprofiler.scanners;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class PhoneCellScanner extends PhoneStateListener {
    private static Context iContext = null;
    private static TelephonyManager iTelephonyManager = null;
    private static PhoneCellEventsReceiver iPhoneCellEventsReceiver = null;
    private static List<OnPhoneCellScannedEventData> iListenersData = null;
    
    /**
     * The two booleans choose the events this listener receives; with both false it is stored with
     * no flags and gets nothing.
     */
    public static synchronized boolean addListener(Context context, OnPhoneCellScannedEvent listener, boolean want_for_location, boolean want_for_strength) {
        boolean added = false;
        if (listener != null) {
            if (iContext == null) {
                iContext = context.getApplicationContext();
                iListenersData = new ArrayList<OnPhoneCellScannedEventData>();
                iPhoneCellEventsReceiver = new PhoneCellEventsReceiver();
                iTelephonyManager = (TelephonyManager)iContext.getSystemService(Context.TELEPHONY_SERVICE);
            }
            boolean exists = false;
            for (OnPhoneCellScannedEventData listener_data : iListenersData) {
                // Listeners are matched by identity, so a second call with the same object keeps
                // its first flags.
                if (listener_data.iListener == listener) {
                    exists = true;
                    break;
                }
            }
            if (! exists) {
            	int flags = 0;
                if (want_for_location) flags |= PhoneStateListener.LISTEN_CELL_LOCATION;
                if (want_for_strength) flags |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                iListenersData.add(new OnPhoneCellScannedEventData(listener, flags));
                added = true;
            	iPhoneCellEventsReceiver.restartReceiver();	
            }    
        }   
        return added;
    }
    
    public static synchronized void removeListener(OnPhoneCellScannedEvent listener) {
        if (iContext != null) {
            // Only the first entry with this identity is removed, and the subscription is
            // recomputed right after.
            for (int i = 0, j = iListenersData.size(); i < j; i++) {
                if (iListenersData.get(i).iListener == listener) {
                    iListenersData.remove(i);
                    iPhoneCellEventsReceiver.restartReceiver();
                    break;
                }
            }
        }
    }    

    /**
     * Events are delivered to a copy taken under the class lock, so a listener may add or remove
     * listeners from its callback, and another thread may do so meanwhile.
     */
    private static synchronized List<OnPhoneCellScannedEventData> getListenersData() {
        return new ArrayList<OnPhoneCellScannedEventData>(iListenersData);
    }

    public static synchronized boolean isEnabled() {
        // True once addListener has run and at least one listener remains.
        return (iContext != null) && (! iListenersData.isEmpty());
    }

    private static class PhoneCellEventsReceiver extends PhoneStateListener {
    	private void restartReceiver() {
    		int flags = 0;
        	if (iListenersData.isEmpty()) {}
            for (OnPhoneCellScannedEventData listener_data : iListenersData) {
            	flags |= listener_data.iFlags;
            }
            // The subscription becomes the union of all listeners' flags, e.g. one location
            // listener and one strength listener give both bits; with no listeners the mask is 0
            // and updates stop.
            iTelephonyManager.listen(iPhoneCellEventsReceiver, flags);
    	}

    	@Override
        public void onCellLocationChanged(CellLocation location) {
            // Unknown cell types, including a null location, leave both values at 0 and are
            // dropped below.
            int cid = 0, lac = 0;
            if (location instanceof GsmCellLocation) {
                cid = ((GsmCellLocation) location).getCid();
                lac = ((GsmCellLocation) location).getLac();
            } else if (location instanceof CdmaCellLocation) {
                cid = ((CdmaCellLocation) location).getBaseStationId();
                lac = ((CdmaCellLocation) location).getSystemId();            	
            }
	        // Values of zero or less, which telephony reports when the cell is unknown, are not
	        // forwarded.
	        if ((cid > 0) && (lac > 0)) {
	            for (OnPhoneCellScannedEventData listener : getListenersData()) {
	                if ((listener.iFlags & PhoneStateListener.LISTEN_CELL_LOCATION) != 0) listener.iListener.onCellLocationChanged(cid, lac);
	            }
	        }
    	}
    	
    	private boolean isEvdo() {
			int network_type = iTelephonyManager.getNetworkType();
			return (network_type == TelephonyManager.NETWORK_TYPE_EVDO_0) || (network_type == TelephonyManager.NETWORK_TYPE_EVDO_A);
    	}

    	private int getGsmSignalStrength(SignalStrength signal_strength) {
			int asu = signal_strength.getGsmSignalStrength();
			LogUtilities.show(this, String.format("Phone network is GSM and signal strength modifiers are: asu=%d", asu));
			int level;
			// 99 means unknown, so it maps to level 0 like a very weak signal; e.g. asu 10 falls
			// to the asu >= 8 branch and gives 3.
			if ((asu < 2) || (asu == 99)) level = 0;                    
			else if (asu >= 12) level = 4;                    
			else if (asu >= 8)  level = 3;                    
			else if (asu >= 5)  level = 2;                    
			else level = 1;
			return level;
    	}

    	private int getEvdoSignalStrength(SignalStrength signal_strength) {
			int dbm = signal_strength.getEvdoDbm();
			int snr = signal_strength.getEvdoSnr();
			LogUtilities.show(this, String.format("Phone network is EVDO and signal strength modifiers are: dbm=%d, snr=%d", dbm, snr));
			int level_dbm;
			int level_snr = 0;
			if (dbm >= -65) level_dbm = 4;
			else if (dbm >= -75) level_dbm = 3;
			else if (dbm >= -90) level_dbm = 2;
			else if (dbm >= -105) level_dbm = 1;
			else level_dbm = 0;
			if (snr >= 7) level_snr = 4;
			else if (snr >= 5) level_snr = 3;
			else if (snr >= 3) level_snr = 2;
			else if (snr >= 1) level_snr = 1;
			else level_dbm = 0;
			// The weaker of the two gradings wins, e.g. dbm -80 grades 2 and snr 6 grades 3,
			// giving 2.
			return ((level_dbm < level_snr) ? level_dbm : level_snr);
    	}
    	
    	private int getCdmaSignalStrength(SignalStrength signal_strength) {
			int dbm = signal_strength.getCdmaDbm();
			int ecio = signal_strength.getCdmaEcio();
			LogUtilities.show(this, String.format("Phone network is CDma and signal strength modifiers are: dbm=%d, ecio=%d", dbm, ecio));
			int level_dbm;
			int level_ecio = 0;
			if (dbm >= -75) level_dbm = 4;
			else if (dbm >= -85) level_dbm = 3;
			else if (dbm >= -95) level_dbm = 2;
			else if (dbm >= -100) level_dbm = 1;
			else level_dbm = 0;
			if (ecio >= -90) level_ecio = 4;
			else if (ecio >= -110) level_ecio = 3;
			else if (ecio >= -130) level_ecio = 2;
			else if (ecio >= -150) level_ecio = 1;
			else level_dbm = 0;
			// As with EVDO the lower grade is returned, e.g. dbm -90 grades 2 and ecio -100 grades
			// 3, giving 2.
			return ((level_dbm < level_ecio) ? level_dbm : level_ecio);
    	}
    			
    	@Override
        public void onSignalStrengthsChanged(SignalStrength signal_strength) {
    		int level;
    		// GSM is checked first; a non-GSM network counts as EVDO only for the EVDO_0 and
    		// EVDO_A types and as CDMA otherwise.
    		if (signal_strength.isGsm()) level = getGsmSignalStrength(signal_strength);
    		else if (isEvdo()) level = getEvdoSignalStrength(signal_strength);
    		else level = getCdmaSignalStrength(signal_strength);
            for (OnPhoneCellScannedEventData listener : getListenersData()) {
                if ((listener.iFlags & PhoneStateListener.LISTEN_SIGNAL_STRENGTHS) != 0) listener.iListener.onSignalStrengthChanged(level);
            }
    	}
    }
    
    public static void requestUpdate() {
        // Feeds the current cell location through the same path as a live change, so only
        // listeners with the location flag hear it and an unknown cell reports nothing.
        if (iContext != null) iPhoneCellEventsReceiver.onCellLocationChanged(iTelephonyManager.getCellLocation());
    }

    public static List<NeighboringCellInfo> getNeighboringCells(Context context) {
        TelephonyManager telephony_manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony_manager.getNeighboringCellInfo();
    }

    public interface OnPhoneCellScannedEvent {
        void onCellLocationChanged(int cid, int lac);
        void onSignalStrengthChanged(int level);
    }

    private static class OnPhoneCellScannedEventData {
        public final OnPhoneCellScannedEvent iListener;
        /**
         * A bitmask of PhoneStateListener event constants; only the cell-location and
         * signal-strength bits are tested.
         */
        public final int iFlags;
        
        OnPhoneCellScannedEventData(OnPhoneCellScannedEvent listener, int flags) {
            iListener = listener;
            iFlags = flags;
        }
    }
}
