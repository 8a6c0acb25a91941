/*
 * Runs a subclass's work on the IntentService background thread while one static, lazily created,
 * reference-counted partial wake lock keeps the device awake. startWork checks the application
 * state and the target class, takes the lock and starts the service. onStartCommand takes the lock
 * again only if it is not held, and onHandleIntent releases it once doWorkWhileAwake returns or
 * throws.
 */
package com.draterio.apputils;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

/**
 * Special version of IntentService that acquires a wake lock for us. 
 */
public abstract class AwakeIntentService extends IntentService {
		
	private static final String CLASS_NAME = AwakeIntentService.class.getCanonicalName();	
	private static WakeLock lock = null;
	
	public AwakeIntentService(String name) {
		super(name);
		// Together with START_REDELIVER_INTENT, asks the system to restart the service and
		// redeliver the intent if the process dies before the work finishes.
		setIntentRedelivery(true);
	}
	
	public static final void startWork(Context context, Class<? extends AwakeIntentService> serviceClazz) {
		 startWork(context, new Intent(context, serviceClazz));
	}

	public static final void startWork(Context context, Intent intent) {
		
		IFSApplication application = (IFSApplication)context.getApplicationContext();		
		// While the application is closing or the account no longer matches the database, nothing
		// is started and no lock is taken.
		if (application.closeASAP() || application.hasAccountChanged()) {
			return;
		}
		
		ComponentName comp = intent.getComponent();
		try {
			Class<?> clazz = Class.forName(comp.getClassName());
			// For Worker extends AwakeIntentService, the first step reaches AwakeIntentService and
			// ends the loop; a class not derived from it reaches null and is rejected.
			do {
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					throw new IllegalArgumentException("Not a subclass");
				}
				if (clazz.getCanonicalName().equals(CLASS_NAME)) {
					clazz = null;
				}
			} while (clazz != null);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown class.");
		}

		createLock(context);
		acquireLock();
		
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// No service will release the lock taken above.
			releaseLock();
			throw e;
		}
	}
	
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		createLock(this);
		// Skipping the acquire when the lock is already held keeps the count from growing here; it
		// covers intents redelivered after a restart, which did not pass through startWork.
		acquireLockIfNotHeld();
		super.onStartCommand(intent, flags, startId);
		return START_REDELIVER_INTENT;
	};

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWorkWhileAwake(intent);
		} finally {			
			createLock(AwakeIntentService.this); // just to be safe
			releaseLock();
		}
	}
	
	protected abstract void doWorkWhileAwake(Intent intent);

	private static synchronized void createLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
			// With reference counting, each acquire needs its own release before the device may
			// sleep.
			lock.setReferenceCounted(true);
		}
	}
	
	private static void acquireLock() {
		synchronized (lock) {
			lock.acquire();			
		}
	}

	private static void acquireLockIfNotHeld() {
		synchronized (lock) {
			if (!lock.isHeld()) {
				lock.acquire();
			}			
		}
	}

	private static void releaseLock() {
		synchronized (lock) {
			// The isHeld check avoids the RuntimeException that Android throws when an unheld
			// reference-counted wake lock is released.
			if (lock.isHeld()) {
				lock.release();
			}						
		}
	}
}
