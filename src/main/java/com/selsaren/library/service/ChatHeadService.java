/*
 * Draws a draggable floating bubble over other apps for a Campaign passed in start intents, posts
 * one local notification for it, and opens CampaignActivity when the bubble is tapped.
 * onStartCommand first stores the foreground flag and campaign, then dispatches on the action:
 * START shows the bubble or opens the campaign directly and arms an expiry timer, PAUSE hides the
 * bubble, and RESUME shows it again. The state field and campaignIsOpen decide when show and
 * dismissBubble act. Event-bus messages about deleted or closed campaigns clear or re-show the
 * bubble. The bubble's last dragged position is kept in SharedPrefManager and reused when it is
 * shown again.
 */
package com.selsaren.library.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsaren.library.Const;
import com.selsaren.library.R;
import com.selsaren.library.activity.CampaignActivity;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.OnCampaignClosed;
import com.selsaren.library.event.OnCampaignDeleted;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.manager.SharedPrefManager;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

public class ChatHeadService extends Service {

    public static final String ACTION_START = "com.selsaren.library.ACTION_START";
    public static final String ACTION_PAUSE = "com.selsaren.library.ACTION_PAUSE";
    public static final String ACTION_RESUME = "com.selsaren.library.ACTION_RESUME";
    public static final String EXTRA_BEACON_DATA = "EXTRA_BEACON_DATA";
    public static final String EXTRA_FOREGROUND = "EXTRA_FOREGROUND";

    private NotificationManager mNotificationManager;
    private WindowManager windowManager;
    /**
     * Overlay layout shared by show(), which sets x and y from saved preferences, and the touch
     * listener, which moves it. FLAG_NOT_FOCUSABLE lets key input stay with the app underneath.
     */
    private WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
    );
    private SharedPrefManager spManager;
    private ImageView bubbleImage;
    private boolean foreground;
    private Animation pulse;
    private FrameLayout bubble;
    /**
     * Set by openCampaign and cleared by clear and by the closed event; while true, START and
     * RESUME do not show the bubble.
     */
    private boolean campaignIsOpen;
    private Campaign data;
    /**
     * ON once the bubble is attached in show, PAUSED after ACTION_PAUSE, NONE after clear;
     * dismissBubble only removes the view in ON or PAUSED.
     */
    private State state = State.NONE;
    /**
     * Created with the service, so its expiry runnable runs on that thread's looper; START removes
     * pending callbacks first, so at most one expiry is queued.
     */
    final Handler expirationHandler = new Handler();

    private enum State {
        ON,
        PAUSED,
        NONE,
        OPENED
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the two onEvent methods receive deleted and closed messages; onDestroy unregisters.
        PinchManager.eventBus.register(this);
        spManager = PinchManager.spManager;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        bubbleImage = new ImageView(ChatHeadService.this);
        bubbleImage.setBackgroundResource(R.drawable.round_button);
        pulse = AnimationUtils.loadAnimation(ChatHeadService.this, R.anim.pulse);
        bubble = new FrameLayout(ChatHeadService.this);
        bubble.addView(bubbleImage);

        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        bubble.setOnTouchListener(new View.OnTouchListener() {
            // Refers to the same object as params, so drags change the layout that show() later
            // reuses.
            private WindowManager.LayoutParams paramsF = params;
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift view-relative coordinates.
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = paramsF.x;
                        initialY = paramsF.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A release counts as a drag only when the finger moved more than 2 pixels
                        // on both axes. For example, 10 pixels across but 1 pixel down is treated
                        // as a tap and opens the campaign.
                        if (Math.abs(X - initialTouchX) > 2 && Math.abs(Y - initialTouchY) > 2) {
                            Timber.d("Moving!");
                        } else {
                            openCampaign();
                        }
                        // Saved on every release, taps included, so the next show() places the
                        // bubble where it was left.
                        spManager.setButtonX(initialX + (int) (event.getRawX() - initialTouchX));
                        spManager.setButtonY(initialY + (int) (event.getRawY() - initialTouchY));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // New position is the start position plus the finger's offset. For
                        // example, start x 100 with the touch moving from 300 to 340 gives x 140.
                        paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                        paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(bubble, paramsF);
                        break;
                }
                // Returning false does not consume the event, so other handlers on the view still
                // receive it.
                return false;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If foreground flag is provided set service mode
        if (intent.hasExtra(EXTRA_FOREGROUND))
            foreground = intent.getExtras().getBoolean(EXTRA_FOREGROUND);

        // If beacon data is provided store it
        if (intent.hasExtra(EXTRA_BEACON_DATA)) {
            data = (Campaign) intent.getExtras().get(EXTRA_BEACON_DATA);

            // Show local notification
            if (data.getShowLocalNotification()) {
                // The stored flag keeps a later command from posting the notification again, and
                // the campaign's own flag is cleared as well.
                if (!spManager.getCampaignNotificationSent()) {
                    showNotification(data);
                    data.setShowLocalNotification(false);
                    spManager.setCampaignNotificationSent(true);
                }
            }

            // View type 0 does not display a bubble
            if (data.getViewType() == 0) {
                return Service.START_NOT_STICKY;
            }

            // Falls back to the bundled icon when the image name does not resolve.
            bubbleImage.setImageDrawable(PinchUtil.getIcon(this, data.getBubbleImage()));
        }

        switch (intent.getAction()) {
            case ACTION_START:
                // A repeated START while the bubble is showing changes nothing and does not re-arm
                // the timer.
                if (state == State.ON) {
                    return START_NOT_STICKY;
                }
                // In the foreground, a campaign flagged for foreground display opens at once
                // instead of showing the bubble. This clears its show-on-launch flag so a later
                // RESUME does not open it again.
                if (foreground && data != null && data.getShowCampOnAppForeground()) {
                    data.setShowCampOnAppLaunch(false);
                    openCampaign();
                }
                else if (!campaignIsOpen && foreground && data != null && data.getShowEventBubble())
                    show();

                // Replaces any earlier expiry. The delay is the expiry seconds times 1000,
                // computed as a long: 60 becomes 60000 ms. Exceptions, including one from a null
                // campaign while the delay is computed, are logged and leave no timer armed.
                if (expirationHandler != null) {
                    expirationHandler.removeCallbacksAndMessages(null);
                    try {
                        expirationHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // report the campaign as expired
                                if (data != null)
                                    PinchManager.apiManager.registerCampaignStatus(data.getMessageId(), 5);
                                clear();
                            }
                        }, (long) data.getMessageExpireSeconds() * 1000);
                    } catch (Exception e) {
                        Timber.e("Error in expirationHandler.postDelayed", e);
                    }
                }
                break;
            case ACTION_PAUSE:
                // Set before dismissBubble, which only removes the view when the state is ON or
                // PAUSED.
                state = State.PAUSED;
                dismissBubble();
                break;
            case ACTION_RESUME:
                // Unlike START, this path checks the show-on-launch flag.
                if (foreground && data != null && data.getShowCampOnAppLaunch()) {
                    data.setShowCampOnAppLaunch(false);
                    openCampaign();
                }
                else if (!campaignIsOpen && foreground && data != null && data.getShowEventBubble()) {
                    show();
                }
                break;
        }
        // The system will not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    private void show() {
        // Attaches only when the bubble is not already in a window, a campaign is held, and the
        // host's DisableEventBubble string resource is not "true".
        if (this.bubble != null && this.bubble.getParent() == null && this.data != null && !(PinchUtil.setupSetting(this, "DisableEventBubble").equals("true"))) {
            this.params.x = spManager.getButtonX();
            this.params.y = spManager.getButtonY();
            windowManager.addView(this.bubble, this.params);
            bubbleImage.startAnimation(pulse);
            this.state = State.ON;
        }
    }

    /**
     * Marks the campaign open before dismissing, so nothing re-shows the bubble meanwhile.
     * NEW_TASK is needed to start an activity from a service. The open is reported with status
     * code 1 and the notification is cancelled.
     */
    private void openCampaign() {
        campaignIsOpen = true;
        dismissBubble();
        Intent campaign = new Intent(ChatHeadService.this, CampaignActivity.class);
        campaign.putExtra(EXTRA_BEACON_DATA, data);
        campaign.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(campaign);
        // report the campaign as opened
        PinchManager.apiManager.registerCampaignStatus(data.getMessageId(), 1);
        mNotificationManager.cancel(Const.NOTIFICATION_ID);
    }

    /**
     * Resets the open flag, bubble, notification, state and campaign, then tells PinchManager to
     * drop its campaign too.
     */
    private void clear() {
        campaignIsOpen = false;
        dismissBubble();
        mNotificationManager.cancel(Const.NOTIFICATION_ID);
        this.state = State.NONE;
        this.data = null;
        PinchManager.getInstance().clearCampaign();
    }

    private void dismissBubble() {
        // WindowManager.removeView throws for a view that is not attached, hence the getParent
        // check.
        if (this.bubble != null && (this.state == State.ON || this.state == State.PAUSED) && this.bubble.getParent() != null) {
            windowManager.removeView(this.bubble);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(OnCampaignDeleted event) {
        // Only clears when the event's flag is true.
        if (event.data) {
            clear();
            Timber.d("Campaign was deleted by user");
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(OnCampaignClosed event) {
        Timber.d("Campaign was closed by user");
        if (this.data != null) {
            this.data.setShowCampOnAppForeground(false);
            this.data.setShowCampOnAppLaunch(false);
            campaignIsOpen = false;
            this.show();
        }
    }

    public void showNotification(Campaign data) {

        // A missing NotificationTitle resource comes back empty and is replaced by a default
        // title.
        String notificationTitle = PinchUtil.setupSetting(this, "NotificationTitle");
        if (notificationTitle == "") { notificationTitle = "Pinch"; }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(PinchManager.notificationResId == 0
                                ? PinchUtil.getIconId(this, data.getBubbleImage())
                                : PinchManager.notificationResId)
                        .setContentTitle(notificationTitle)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{300})
                        .setContentText(data.getNotificationText());

        // With a stored URL scheme, tapping the notification opens that URI. Otherwise it opens
        // the host activity, or CampaignActivity when none is set, with the campaign attached.
        // Either tap action is attached only when the campaign asks to show on receipt; otherwise
        // tapping only dismisses the notification.
        if (this.spManager != null && this.spManager.getUrlScheme() != null) {
            String urlScheme = this.spManager.getUrlScheme();
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, newIntent, 0);
            if (data.getShowCampOnReceiveNotification()) { mBuilder.setContentIntent(contentIntent); }
        }
        else {
            Intent resultIntent = new Intent(this, PinchManager.getInstance().getHostAppActivity() == null ? CampaignActivity.class : PinchManager.getInstance().getHostAppActivity());
            resultIntent.putExtra(EXTRA_BEACON_DATA, data);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // request code, so the latest campaign is delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 999, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (data.getShowCampOnReceiveNotification()) { mBuilder.setContentIntent(pendingIntent); }
        }
        try {
            // Uses the same NOTIFICATION_ID that openCampaign and clear cancel.
            this.mNotificationManager.notify(Const.NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e) { Timber.e("Error creating notification", e); }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the bubble whenever it is attached, whatever the state.
        if (this.bubble != null && this.bubble.getParent() != null) { windowManager.removeView(this.bubble); }
        PinchManager.eventBus.unregister(this);
    }
}
