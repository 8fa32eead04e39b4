/*
 * Runs the protection monitors and shields as a sticky service, optionally in the foreground with
 * an ongoing notification. The static start() packs the handler class name, the notification and
 * its id into intent extras; onStartCommand stores the name in preferences and then either leaves
 * the foreground (id -1) or posts the notification and enters the foreground. onCreate starts the
 * engine receiver, applies the execution and file system shields and starts the monitors on a
 * shared Handler, and onDestroy undoes these. The static running and shuttingDown flags link the
 * static controls to the instance: shutDown() marks a deliberate stop so onDestroy schedules no
 * restart, while any other destroy schedules one.
 */
package com.obdator.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/**
 * Service which runs the active protection monitors and shows the ongoing notification 
 * while running in the foreground. 
 */

public final class ActiveProtectionService extends Service {
  /**
   * Static so getHandler() can return it outside the instance; it stays null until onCreate runs
   * and is tied to the thread that runs onCreate.
   */
  private static Handler handler = null;
  
  private String  logTag    = null;
  /**
   * start() sets this as soon as a start is requested, before the service exists, so isRunning()
   * can be true before onCreate; onCreate, onStartCommand and onDestroy also set it.
   */
  private static boolean running    = false;
  private static boolean shuttingDown   = false;
  
  /**
   * Static, so a positive id passed once is kept for later notifications and for cancel in
   * onDestroy.
   */
  private static int notificationId   = 123987;
  
  private LogScanner logScanner = null;
  private MonitorController monitor     = null;
  
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logging.d(logTag + "received start id " + startId);
    
    if (intent != null) {
      if (intent.hasExtra("hcEHClassName")) {
        final String clientEHClassName = intent.getStringExtra("hcEHClassName");
        if (clientEHClassName != null) {
          AppPreferencesEngine.setStringPreference(ActiveProtectionService.this, "hcEHClassName", clientEHClassName); 
        }
      }
      
      // start() never adds an id of 0, so 0 here means no id was sent; e.g.
      // clearOngoingNotification sends -1 and takes the cancel branch.
      int keepId = (intent.hasExtra("ongoingNotificationId") ? intent.getExtras().getInt("ongoingNotificationId") : /* no id passed, keep the current one */0); 
      if (keepId == -1) {  // We use '-1' as a special id to cancel ongoing notification.
        stopForeground(true);
        ShieldController.clearOngoingNotification(ActiveProtectionService.this);
      } else if (intent.hasExtra("ongoingNotification")) {
        // Only positive ids replace the stored one; an absent id (0) with a notification reuses
        // the current id, e.g. 123987.
        if (keepId > 0) {
          notificationId = keepId;
        }
        
        Notification notification = (Notification)intent.getExtras().getParcelable("ongoingNotification");
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        if (notification.contentIntent == null) {
          // A notification needs a content intent. An empty intent limited to this package is used
          // so a notification without a target is still accepted.
          int piFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
          // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass no flags.
          notification.contentIntent = PendingIntent.getActivity(ActiveProtectionService.this, 0, new Intent().setPackage(getPackageName()), piFlags);
        }
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // notify and startForeground use the same id so the posted notification becomes the
        // foreground one.
        mNotificationManager.notify(notificationId, notification);
        startForeground(notificationId, notification);
      }
    }
    
    running = true;
    
    // A sticky service is restarted after being killed and may get a null intent, which skips the
    // extras block above.
    return START_STICKY;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    handler = new Handler();  // Handler handed to the monitors (see getHandler())
    
    logTag      = this.getClass().getSimpleName() + " ";
    running     = false;
    shuttingDown= false;
    
    Logging.d(logTag + "onCreate");
    EngineReceiver.startEngineReceiver(this);
    
    // Setup the log scanner if the API is lower than Android 4.1 or 16
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) && (logScanner == null)) {
      Logging.d(logTag + "creating logscanner");
      logScanner = new LogScanner(this, new Handler()); 
      
      // The log scanner runs on its own thread
      new Thread(logScanner).start();
    }
    ShieldController.applyExecutionShield(this);
    ShieldController.applyFileSystemShield(this);
    
        // The larger flag set is chosen only when the secure web init option is set.
        int scanFlags = EngineLicenseManager.isInitOptionSet(this, InitOptionsEnum.OPTION_SECUREWEB) ? 15 : 3;
        monitor = new MonitorController(ActiveProtectionService.this, scanFlags).start(handler);
  }
  
  @Override
  public void onDestroy() {
    Logging.d(logTag + "being destroyed");
    
    running = false;
    stopForeground(true);
    
    // Remove the ongoing notification with this ID
    NotificationManager mngr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Cancels by the current static id, which matches the last posted notification.
    mngr.cancel(notificationId);
    
    // Turn off the EngineReceiver
    EngineReceiver.shutdownEngineReceiver(this);
    
    // Stop the monitors
    if (monitor != null) {
      monitor.stop();
      monitor = null;
    }
    
    // Shut down the log scanner
    if (logScanner != null) {
      Logging.d(logTag + "freeing log scanner");
      logScanner.stop();
      logScanner = null;
    }
    // The shields are released only after the monitors and log scanner have stopped.
    ShieldController.releaseFileSystemShield();
    ShieldController.releaseExecutionShield();
    
    // Only shutDown() sets this flag; recycle() or a system kill leaves it false, so a restart
    // gets scheduled.
    if (shuttingDown) {
      shuttingDown = false;
    } else {
      ShieldController.scheduleRestart(ActiveProtectionService.this, true);
    }
    
    super.onDestroy();
  }
  
  
  
  
  /***********************************/
  /* CODE PERTAINING TO ENGINE STATE */
  /***********************************/
  protected static final boolean isRunning() {
    Logging.d("ActiveProtectionService isRunning=" + running);
    return running;
  }
  
  protected final static void start(Context context, Class<? extends ActiveProtection> clientEventHandlerClass, Notification ongoingNotification, int notificationId) {
    Logging.d("ActiveProtectionService START: " + notificationId);
    
    Intent intent = new Intent(context, ActiveProtectionService.class);
      if (clientEventHandlerClass != null) {
        intent.putExtra("hcEHClassName", clientEventHandlerClass.getName()); 
      }
      if (ongoingNotification != null) {
        intent.putExtra("ongoingNotification", ongoingNotification);
      }
      if (notificationId != 0) {
        intent.putExtra("ongoingNotificationId", notificationId);
      }
    context.startService(intent);
    
    running = true; 
  }
  
  protected final static void recycle(Context context) {
    Logging.d("ActiveProtectionService received a RECYCLE command");
    context.stopService(new Intent(context, ActiveProtectionService.class)); 
  }
  
  protected final static void shutDown(Context context) {
    Logging.d("ActiveProtectionService received a SHUTDOWN command");
    shuttingDown = true;
    context.stopService(new Intent(context, ActiveProtectionService.class));
  }
  
  protected final static Handler getHandler() {
    return handler;
  }
}
