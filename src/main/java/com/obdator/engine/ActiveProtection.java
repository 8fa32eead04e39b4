package com.obdator.engine;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

public abstract class ActiveProtection extends IntentService {
  public ActiveProtection() {
    super("ActiveProtection");
  }
  
  /**
   * Describes the notification shown in the status bar while active protection is running. <br />
   * <br />
   * The developer supplies the icon, title, text and announcement (ticker) of the notification 
   * and the activity class to launch when the user clicks it. 
   */
  public static class OngoingNotification {
    private int      notificationId = 0;                // Zero leaves the service's current notification id in place
    private int      icon           = 0;
    /**
     * Title, text and announcement are null until a constructor sets them; buildNotification
     * passes them to Notification as they are.
     */
    private String   titleStr       = null, 
                     textStr        = null, 
                     announcementStr= null;
    private Class<?> target         = null;                // The developer's class for the activity that will be launched if the user clicks the displayed notification in the status bar
    
    /**
     * Builds the notification description from string resources. <br />
     * 
     * @param context           A context.
     * @param iconRId           The integer reference to the icon drawable resource for the 
     *                          notification displayed in the status bar.
     * @param titleRId          The integer reference to the title resource string for the 
     *                          notification displayed in the status bar.
     * @param textRId           The integer reference to the text (or body) string for the 
     *                          notification displayed in the status bar.
     * @param announcementRId   The integer reference to the announcement resource string for 
     *                          the notification displayed in the status bar.
     * @param targetClass       The developer's Java class that will be used to start/launch an 
     *                          activity when the notification is clicked.
     */
    public OngoingNotification(Context context, int iconRId, int titleRId, int textRId, int announcementRId, Class<?> targetClass) {
      // Each resource id must name a string resource; getString throws Resources.NotFoundException
      // otherwise, before any field is set.
      this(context, iconRId, context.getString(titleRId), context.getString(textRId), context.getString(announcementRId), targetClass);
    }
    
    /**
     * Builds the notification description from plain strings. <br />
     * 
     * @param context       A context.
     * @param iconRId       The integer reference to the icon drawable resource for the notification 
     *                      displayed in the status bar.
     * @param title         The title string for the notification displayed in the status bar.
     * @param text          The text (or body) string for the notification displayed in the status bar.
     * @param announcement  The announcement string for the notification displayed in the status bar.
     * @param targetClass   The developer's Java class that will be used to start/launch an activity when 
     *                      the notification is clicked.
     */
    public OngoingNotification(Context context, int iconRId, String title, String text, String announcement, Class<?> targetClass) {
      // The id is reset to zero so the service keeps its current notification id unless setId is
      // called afterwards.
      this.notificationId  = 0; 
      this.icon            = iconRId;
      this.titleStr        = title;
      this.textStr         = text;
      this.announcementStr = announcement;
      this.target          = targetClass;
    }
    
    /**
     * This method allows the developer to specify the ID of the notification they are building.<br /> 
     * <br />
     * 
     * @param id    The new ID of the notification.
     * 
     * @return Returns a reference to the object which was modified.
     */
    public OngoingNotification setId(int id) {
      // Ids above zero replace the service's notification id. Zero keeps the current one, and -1
      // makes the service cancel the ongoing notification instead of showing this one.
      this.notificationId = id;
      return this;
    }
    
    /**
     * Builds a fresh Notification on every call; the service adds FLAG_ONGOING_EVENT when it
     * receives it.
     */
    private Notification buildNotification(Context context) {
      Notification notification = null;
      Context      ctx          = context;
      
      notification = new Notification(icon, announcementStr, System.currentTimeMillis());
      // The target class must be an activity declared in the manifest, or the click on the
      // notification has nothing to launch.
      Intent launchIntent = new Intent(ctx, target);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // If the activity to be lauched is already running, then bring this activity to the top of the stack and make certain the one previously on top doesn't get the focus
      // Request code 0 and no flags mean every call with an equal launch intent yields the same
      // PendingIntent, so the last one built wins.
      PendingIntent contentIntent = PendingIntent.getActivity(ctx, /* no requestCode */0, launchIntent, /* no flags */0);
      notification.setLatestEventInfo(ctx, titleStr, textStr, contentIntent); 
      
      return notification; 
    }
    
    /**
     * Stores the settings of this notification.
     * 
     * @param context   A context.
     * 
     * @return Returns a reference to this object.
     */
    public OngoingNotification save(Context context) {
      ShieldController.saveOngoingNotification(context, notificationId, icon, titleStr, textStr, announcementStr, target);
      return this;
    }
    
  }
  
  /* STATIC METHODS */
  /**
   * This method starts the SDK's ActiveProtection feature. <br />
   * <br />
   * The name of the given event handler class is stored by the service. If a notification 
   * description is given, its notification is saved and shown as an ongoing notification by 
   * the service; if NULL is passed, no notification is shown. 
   * 
   * @param context                       A context.
   * @param monitorEventHandlerClass      The ActiveProtection child class defined in the developer's 
   *                                      app which should receive events sent from the SDK.
   * @param statusBarNotificationBuilder  The notification to be displayed in the status bar. Set 
   *                                      this value to NULL to show no notification.
   */
  protected static final void startActiveProtection(Context context, Class<? extends ActiveProtection> monitorEventHandlerClass, OngoingNotification statusBarNotificationBuilder) {
    // With no builder, the notification stays null and the id stays 0. The service then shows
    // nothing new and keeps its current id.
    Notification ongoingNotification = null;
      int          notificationId      = 0;
      
    if (statusBarNotificationBuilder != null) {
      // The notification is built before save, so a failure while building leaves the stored
      // settings unchanged.
      ongoingNotification = statusBarNotificationBuilder.buildNotification(context);
      // The id is read directly from the field because the service needs it separately from the
      // Notification.
      notificationId      = statusBarNotificationBuilder.notificationId;
      
      // The settings are stored through ShieldController so they can be used outside this call.
      statusBarNotificationBuilder.save(context);
    }
    
    // Start up the monitoring service
    ActiveProtectionService.start(context, monitorEventHandlerClass, ongoingNotification, notificationId); 
  }
  
  /**
   * This method stops the SDK's ActiveProtection feature. <br />
   * 
   * @param context   A context.
   */
  public static final void stopActiveProtection(Context context) {
    // Sets the shutdown flag before stopping the service, so onDestroy skips scheduling a restart.
    ActiveProtectionService.shutDown(context); 
  }
  
  /**
   * This method asks the SDK if ActiveProtection is running in the background. <br />
   * <br />
   * The state is set to TRUE as soon as a start has been requested.
   * 
   * @return Returns TRUE if the ActiveProtection service is running (or has been asked to start); 
   * FALSE otherwise. 
   */
  public static final boolean isActiveProtectionOn() {
    // Reports the flag set by start(), so it can read TRUE before the service has actually been
    // created.
    return ActiveProtectionService.isRunning();
  }
  /* --- END OF STATIC METHODS --- */
  
  
  /* THREAT AND STATUS EVENT HANDLING METHODS */
  /**
   * This method determines the event type carried by the given Intent. <br />
   * 
   * @param intent  The Intent carrying event data from the SDK to the developer's app.
   * 
   * @return  The MonitorEventType determined from the given object.
   */
  protected static final ActiveProtectionEvents.EventTypes getMonitorEventType(Intent intent) {
    return EventIntentParser.getEventType(intent);
  }
  /* --- END OF THREAT AND STATUS EVENT HANDLING METHODS --- */
  
  
  /* ActiveProtectionListener METHODS */
  /**
   * This method registers a listener for ActiveProtection events. <br />
   * 
   * @param monitorEventReceiver  The ActiveProtectionListener to be registered.
   * @param context               A context.
   */
  public static void addListener(Context context, ActiveProtectionListener monitorEventReceiver) {
    // Initialises the controller first so that events sent to the new listener have a ready
    // controller.
    ShieldController.init(context);
    ListenerRegistry.add(monitorEventReceiver);
  }
  
  /**
   * This method unregisters a listener previously registered with addListener(). <br />
   * 
   * @param monitorEventReceiver  The ActiveProtectionListener which will be removed.
   */
  public static void removeListener(ActiveProtectionListener monitorEventReceiver) {
    ListenerRegistry.remove(monitorEventReceiver);
  }
  /* --- END OF ActiveProtectionListener METHODS --- */
  
  
  /* SHIELDS STATIC METHODS */
  /**
   * This method returns the executables shield enabled state. <br />
   * <br />
   * The shield is reported as disabled while the Master Switch is off.
   * 
   * @param context     A context.
   * 
   * @return    Returns whether or not the shield is enabled (or disabled). TRUE is ON, and FALSE is OFF.
   */
  public static boolean getExecutionShieldEnabled(Context context) {
    // Both the stored shield preference and the Master Switch must be on; turning the switch off
    // masks every shield except the dialer.
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_EXECUTION") && getMasterSwitchEnabled(context);
  }
  
  /**
   * This method sets the executables shield enabled state and applies it to the shield. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the associated shield enabled, or FALSE if you want the 
   *                      shield to be disabled.
   */
  public static void setExecutionShieldEnabled(Context context, boolean beEnabled) {
    // ShieldController is initialised before any preference is read, as in every setter below.
    ShieldController.init(context);
    // The preference is only written when it differs from the stored value, so repeated calls do
    // not rewrite it.
    if (AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_EXECUTION") != beEnabled) {
      AppPreferencesEngine.setBooleanPreference(context, "PREF_SHIELDS_EXECUTION", beEnabled);
    }
    // Applied on every call, even when the value is unchanged, so the running shield follows the
    // stored state.
    ShieldController.applyExecutionShield(context);
  }
  
  /**
   * This method returns the installs shield enabled state. <br />
   * <br />
   * The shield is reported as disabled while the Master Switch is off.
   * 
   * @param context   A context.
   * 
   * @return    Returns whether or not the shield is enabled (or disabled). TRUE is ON, and FALSE is OFF.
   */
  public static boolean getInstallShieldEnabled(Context context) {
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_INSTALL") && getMasterSwitchEnabled(context);
  }
  
  /**
   * This method sets the installs shield enabled state. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the associated shield enabled, or FALSE if you want the 
   *                      shield to be disabled.
   */
  public static void setInstallShieldEnabled(Context context, boolean beEnabled) {
    // Unlike the execution and file system setters, this setter only stores the value and applies
    // nothing.
    ShieldController.init(context);
    if (AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_INSTALL") != beEnabled) {
      AppPreferencesEngine.setBooleanPreference(context, "PREF_SHIELDS_INSTALL", beEnabled);
    }
  }
  
  /**
   * This method returns the file system shield enabled state. <br />
   * <br />
   * The shield is reported as disabled while the Master Switch is off.
   * 
   * @param context     A context.
   * 
   * @return    Returns whether or not the shield is enabled (or disabled). TRUE is ON, and FALSE is OFF.
   */
  public static boolean getFileSystemShieldEnabled(Context context) {
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_FILE_SYSTEM") && getMasterSwitchEnabled(context);
  }
  
  /**
   * This method sets the file system shield enabled state and applies it to the shield. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the associated shield enabled, or FALSE if you want the 
   *                      shield to be disabled.
   */
  public static void setFileSystemShieldEnabled(Context context, boolean beEnabled) {
    ShieldController.init(context);
    if (AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_FILE_SYSTEM") != beEnabled) {
      AppPreferencesEngine.setBooleanPreference(context, "PREF_SHIELDS_FILE_SYSTEM", beEnabled);
    }
    // Applied on every call, even when the value is unchanged, so the running shield follows the
    // stored state.
    ShieldController.applyFileSystemShield(context);
  }
  
  /**
   * This method returns the USB debugging shield enabled state. <br />
   * <br />
   * The shield is reported as disabled while the Master Switch is off.
   * 
   * @param context   A context.
   * 
   * @return    Returns whether or not the shield is enabled (or disabled). TRUE is ON, and FALSE is OFF.
   */
  public static boolean getUsbDebugShieldEnabled(Context context) {
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED") && getMasterSwitchEnabled(context);
  }
  
  /**
   * This method sets the USB debugging shield enabled state. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the associated shield enabled, or FALSE if you want the 
   *                      shield to be disabled.
   */
  public static void setUsbDebugShieldEnabled(Context context, boolean beEnabled) {
    ShieldController.init(context);
    if (AppPreferencesEngine.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED") != beEnabled) {
      AppPreferencesEngine.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_USBDBG_ENABLED", beEnabled);
    }
  }
  
  /**
   * This method returns a boolean which is TRUE if the USB debugging system setting is OFF. <br />
   * 
   * @param context   A context.
   * 
   * @return    Returns FALSE if ADB is currently ON on the device; TRUE otherwise (also when the 
   *            setting cannot be found).
   */
  public static boolean isUsbDebuggingSettingInSafeState(Context context) {
    // Starts as safe, so a missing setting yields TRUE.
    boolean isOff = true;
    
    try {
      // Any non-zero value counts as ADB on, not just 1.
      if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED) != 0) {
        isOff = false;
      }
    } catch (Settings.SettingNotFoundException snfex) {
      // A missing setting counts as safe
    }
  
    return isOff;
  }
  
  /**
   * This method returns the unknown sources shield enabled state. <br />
   * <br />
   * The shield is reported as disabled while the Master Switch is off.
   * 
   * @param context     A context.
   * 
   * @return    Returns whether or not the shield is enabled (or disabled). TRUE is ON, and FALSE is OFF.
   */
  public static boolean getUnknownSourcesShieldEnabled(Context context) {
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED") && getMasterSwitchEnabled(context);
  }
  
  /**
   * This method sets the unknown sources shield enabled state. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the associated shield enabled, or FALSE if you want the 
   *                      shield to be disabled.
   */
  public static void setUnknownSourcesShieldEnabled(Context context, boolean beEnabled) {
    ShieldController.init(context);
    if (AppPreferencesEngine.getBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED") != beEnabled) {
      AppPreferencesEngine.setBooleanPreference(context, "PREF_SETTINGS_AUDIT_UNKSRC_ENABLED", beEnabled);
    }
  }
  
  /**
   * This method returns a boolean which is TRUE if the unknown sources system setting is OFF. <br />
   * 
   * @param context   A context.
   * 
   * @return    Returns FALSE if installing from unknown sources is currently allowed on the device; 
   *            TRUE otherwise (also when the setting cannot be found).
   */
  public static boolean isUnknownSourcesSettingInSafeState(Context context) {
    // Starts as safe, so a missing setting yields TRUE.
    boolean isOff = true;
    
    try {
      // Any non-zero value counts as allowed.
      if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) != 0) {
        isOff = false;
      }
    } catch (Settings.SettingNotFoundException snfex) {
      // A missing setting counts as safe
    }
  
    return isOff;
  }
  
  /**
   * This method sets the dialer shield enabled state. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the associated shield enabled or FALSE if you want the 
   *                      shield to be disabled.
   */
  public static void setDialerShieldEnabled(Context context, boolean beEnabled) {
    ShieldController.init(context);
    if (AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_DIALER") != beEnabled) {
      AppPreferencesEngine.setBooleanPreference(context, "PREF_SHIELDS_DIALER", beEnabled);
    }
  }
  
  /**
   * This method returns the dialer shield enabled state. <br />
   * <br />
   * Unlike the other shields, this state does not depend on the Master Switch.
   * 
   * @param context   A context.
   * 
   * @return    Returns whether or not the shield is enabled (or disabled). TRUE is ON, and FALSE is OFF.
   */
  public static boolean getDialerShieldEnabled(Context context) {
    // This read does not check the Master Switch, unlike the other shield getters.
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_SHIELDS_DIALER");
  }
  
  /**
   * This method dials the specified number without going through this app. <br />
   * <br />
   * The call is handed to the first activity handling the call intent that does not belong to 
   * this app, so the dialer shield does not block it. 
   * 
   * @param context       A context.
   * @param phoneNumber   The number to dial.
   */
  public static void dialNumberWithoutBlocking(Context context, final String phoneNumber) {
    // ACTION_CALL places the call directly without user confirmation and needs the CALL_PHONE
    // permission. phoneNumber is not encoded before being put into the tel: URI.
    final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
      // MATCH_DEFAULT_ONLY limits the results to activities that can handle an implicit call
      // intent.
      final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      for (int i = 0; i < list.size(); i ++) {
        // Activities of this app are skipped so the call bypasses the dialer shield. If every
        // match belongs to this app, or there is no match, nothing is dialed.
        if (!list.get(i).activityInfo.packageName.equals(context.getPackageName())) {
          // Pinning the package stops the system from showing a chooser or routing the call back
          // to this app.
          intent.setPackage(list.get(i).activityInfo.packageName);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        break;
        }
      }
  }
  
  /**
   * This method returns the Master Switch's (global) enabled state. <br />
   * 
   * @param context   A context.
   * 
   * @return    Returns whether or not the Master Switch is enabled (or disabled). TRUE is ON, and 
   *            FALSE is OFF. 
   */
  public static boolean getMasterSwitchEnabled(Context context) {
    return AppPreferencesEngine.getBooleanPreference(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH");
  }
  
  /**
   * This method sets the Master Switch (global) enabled state. <br />
   * 
   * @param context       A context.
   * @param beEnabled  TRUE if you want the Master Switch enabled, FALSE if you want it to be 
   *                      disabled.
   */
  public static void setMasterSwitchEnabled(Context context, boolean beEnabled) {
    ShieldController.init(context);
    // Written without a change check. The shields are not re-applied here, so the running shields
    // keep their current state until something else applies them.
    AppPreferencesEngine.setBooleanPreference(context, "PREF_ACTIVE_PROTECTION_MASTER_SWITCH", beEnabled);
  }
  /* --- END OF SHIELDS STATIC METHODS --- */
  
  
  /* NOTIFICATION METHODS */
  /**
   * This method shows the specified ongoing notification in the status bar. <br />
   * 
   * @param context             A context.
   * @param id                  The ID of the notification.
   * @param ongoingNotification The notification to be shown.
   */
  public static void setOngoingNotification(Context context, int id, Notification ongoingNotification) {
    // The null handler class leaves the stored handler class name unchanged. The call also starts
    // the service if it is not running.
    ActiveProtectionService.start(context, /* no clientEventHandlerClassName */null, ongoingNotification, id);
  }
  
  /**
   * This method clears any ongoing notification from the status bar and takes the service out 
   * of the foreground. <br />
   * 
   * @param context   A context.
   */
  public static void clearOngoingNotification(Context context) {
    // The -1 id makes the service call stopForeground and clear the stored notification. The call
    // starts the service if it is not running.
    ActiveProtectionService.start(context, /* no clientEventHandlerClassName */null, /* no ongoingNotification */null, /* no notificationId */-1);
  }
  /* --- END OF NOTIFICATION METHODS --- */
}
