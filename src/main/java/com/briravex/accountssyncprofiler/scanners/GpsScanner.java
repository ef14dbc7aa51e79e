/*
 * Watches a set of stored circles, each an identifier, a centre in microdegrees and a radius, and
 * tells listeners when the device enters or leaves one. Each circle owns a proximity alert whose
 * pending broadcast is addressed to this receiver class, so onReceive runs on an instance the
 * system creates and works only on static state. Alerts need a context captured by addListener;
 * circles added earlier get their alerts when a listener is added, and all alerts are withdrawn
 * when the last listener leaves. A single-permit semaphore serialises every access to the circle
 * and listener lists, including callbacks delivered while it is held.
 */
package com.briravex.accountssyncprofiler.scanners;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.briravex.utilities.EnhancedSemaphore;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class GpsScanner extends BroadcastReceiver {
    private static final String GPS_EVENT_ACTION = GpsScanner.class.getName() + ".GPS_EVENT";
    private static final String GPS_LOCATION = "location";
    private static Context iContext = null;
    private static LocationManager iLocationManager;
    /**
     * Replaced on the first addListener, so listeners only ever live in the list created there.
     */
    private static List<OnGpsProximityEventsListener> iListeners = new ArrayList<OnGpsProximityEventsListener>();
    private static List<GpsLocation> iLocations = new ArrayList<GpsLocation>();
    /**
     * Incremented for each alert so every pending intent gets its own request code; extras do not
     * distinguish pending intents, so a shared code would make circles overwrite each other.
     */
    private static int iLastIntentIdentifier = 0;
    private static EnhancedSemaphore iSemaphore = new EnhancedSemaphore(1);

    public static synchronized boolean addListener(Context context, OnGpsProximityEventsListener listener) {
        boolean added = false;
        if (listener != null) {
        	iSemaphore.acquire();
            if (iContext == null) {
                iContext = context.getApplicationContext();
                iLocationManager = (LocationManager)iContext.getSystemService(Context.LOCATION_SERVICE);
                iListeners = new ArrayList<OnGpsProximityEventsListener>();
            }
            if (! iListeners.contains(listener)) {
                iListeners.add(listener);
                added = true;
	            // Each circle skips an alert it already holds, so adding further listeners does
	            // not register duplicates.
	            for (GpsLocation location : iLocations) {
	            	location.addProximityAlert();
	            }        	
            }
            iSemaphore.release();
        }
        return added;
    }
    
    public static synchronized void removeListener(OnGpsProximityEventsListener listener) {
    	iSemaphore.acquire();
        // Alerts are dropped only when a listener was actually removed and none remain.
        if ((iContext != null) && iListeners.remove(listener) && iListeners.isEmpty()) {
            for (GpsLocation location : iLocations) {
            	location.removeProximityAlert();
            }
        }
        iSemaphore.release();
    }

    public static void addLocation(long identifier, long latitude, long longitude, int distance) {
    	iSemaphore.acquire();
    	boolean exists = false;
        for (int i = 0, j = iLocations.size(); i < j; i++) {
        	// An existing identifier is moved and resized in place rather than stored twice.
        	if (iLocations.get(i).identifier == identifier) {
        		iLocations.get(i).setLocation(latitude, longitude, distance);
        		exists = true;
        		break;
        	}
        }
        if (! exists) iLocations.add(new GpsLocation(identifier, latitude, longitude, distance));
        iSemaphore.release();
    }

    public static void removeLocation(long identifier) {
    	iSemaphore.acquire();
        for (int i = 0, j = iLocations.size(); i < j; i++) {
        	if (iLocations.get(i).identifier == identifier) {
        		// The alert is withdrawn before the circle leaves the list, since afterwards
        		// nothing holds its pending intent.
        		iLocations.get(i).removeProximityAlert();
        		iLocations.remove(i);
        		break;
        	}
        }
        iSemaphore.release();
    }
    
    public static synchronized void removeAll() {
    	iSemaphore.acquire();
        for (int i = 0, j = iLocations.size(); i < j; i++) {
        	iLocations.get(i).removeProximityAlert();
        }
        iLocations.clear();
        iSemaphore.release();
    }
    
    private static Location getLastKnownLocation(Context context) {
    	Location location;
        LocationManager location_manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Falls back to the network provider when GPS has no fix; both failing yields null and
		// requestUpdate does nothing.
		if ((location = location_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) == null) {
			LogUtilities.show(GpsScanner.class, "Can't find last known location using gps");
			if ((location = location_manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) == null) {
				LogUtilities.show(GpsScanner.class, "Can't find last known location using networks");
			}        				
		}        
        return location;
    }

    public static void requestUpdate(Context context) {
    	Location location = getLastKnownLocation(context);
    	if (location != null) {
        	iSemaphore.acquire();
    		for (GpsLocation location_data : iLocations) {
    			// Only entries are reported here, e.g. a circle of radius 500 whose centre is 320
    			// m from the last fix produces onGpsEnter(identifier, true); circles not in range
    			// produce no leave event.
    			if (location_data.inRange(location)) onGpsEnter(location_data.identifier, true);
    		}
    		iSemaphore.release();
    	}    	
    }
    
    private static void onGpsEnter(long identifier, boolean entering) {
        for (int i = 0, j = iListeners.size(); i < j; i++) {
            iListeners.get(i).onGpsProximityEvent(identifier, entering);
        }        
    }

    public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, String.format("Received gps event '%s'", intent.getAction()));
        if (GPS_EVENT_ACTION.equals(intent.getAction())) {
        	iSemaphore.acquire();
            // A missing identifier reads as 0 and a missing entering flag as leaving.
            onGpsEnter(intent.getLongExtra(GPS_LOCATION, 0), intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
            iSemaphore.release();
        }    
    }
    
    private static class GpsLocation {
    	public final long identifier;
    	public long latitude;
    	public long longitude;
    	public int distance;
    	private PendingIntent intent;

    	GpsLocation(long identifier, long latitude, long longitude, int distance) {
    		this.identifier = identifier;
    		intent = null;
    		setLocation(latitude, longitude, distance);
    	}

    	public synchronized void setLocation(long latitude, long longitude, int distance) {
    		this.latitude = latitude;
    		this.longitude = longitude;
    		this.distance = distance;
    		// Removing first forces a fresh alert with the new centre and radius; without it
    		// addProximityAlert would see the old intent and keep the stale circle.
    		removeProximityAlert();
    		addProximityAlert();    		
    	}
    	
    	public synchronized void addProximityAlert() {
    		if ((iContext != null) && (intent == null)) {
	            // Coordinates are stored as microdegrees, e.g. 48856613 becomes 48.856613 degrees;
	            // the expiration of -1 keeps the alert until it is removed.
	            iLocationManager.addProximityAlert((double)latitude/1000000, (double)longitude/1000000, distance, -1,
		            intent = PendingIntent.getBroadcast(iContext, ++iLastIntentIdentifier,
		            		new Intent(iContext, GpsScanner.class).setAction(GPS_EVENT_ACTION).putExtra(GPS_LOCATION, identifier),
		            		PendingIntent.FLAG_UPDATE_CURRENT));    					
    		}
    	}
    	
    	public synchronized void removeProximityAlert() {
    		if ((iContext != null) && (intent != null)) {
	            iLocationManager.removeProximityAlert(intent);
	            intent = null;
    		}
    	}
    	
    	public boolean inRange(Location location) {
    		float[] results = new float[1];
    		Location.distanceBetween((double)latitude/1000000, (double)longitude/1000000, location.getLatitude(), location.getLongitude(), results);
    		// Distance is in metres and strictly less than the radius, so a point exactly on the
    		// edge is outside.
    		return (results[0] < distance);
    	}
    }
    
    public interface OnGpsProximityEventsListener {
        void onGpsProximityEvent(long identifier, boolean entering);
    }

}
