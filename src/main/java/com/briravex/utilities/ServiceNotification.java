package com.briravex.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

/**
 * The notification of a service. A foreground one puts its service in the foreground while it is
 * shown. build() returning null means no notification.
 */
public abstract class ServiceNotification {
	private final Service iService;
	private final int iIdentifier;
	private final boolean iForeground;

	public ServiceNotification(Service service, int identifier, boolean foreground) {
		iService = service;
		iIdentifier = identifier;
		iForeground = foreground;
	}

	protected abstract Notification build();

	public void update() {
		Notification notification = build();
		if (notification == null) hide();
		else if (iForeground) iService.startForeground(iIdentifier, notification);
		else getManager().notify(iIdentifier, notification);
	}

	public void hide() {
		if (iForeground) iService.stopForeground(true);
		getManager().cancel(iIdentifier);
	}

	private NotificationManager getManager() {
		return (NotificationManager) iService.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
