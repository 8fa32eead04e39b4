/*
 * Handles app widget broadcasts for this provider. It sends tracking actions when the first widget
 * is added and when the last one is removed. On each update request, every listed widget is
 * switched to the progress layout before WidgetService.startWidgetUpdate is called for it. On
 * disable, the AlarmManager alarm for WidgetService.getUpdatePendingIntent() is cancelled. Size
 * changes are only logged.
 */
package no.talrimex.faktura.widget;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.tracking.omniture.OmnitureManager;
import no.talrimex.faktura.util.logging.Log;

public class WidgetProvider_v2 extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        OmnitureManager.getActionBuilder()
                .setName(R.string.tracking_action_widget_added)
                .removeCurrentSubscription()
                .build()
                .send();

        WidgetService.startWidgetUpdate(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget shows the progress layout first, so the user sees a spinner until its update
        // completes.
        for (int widgetId : appWidgetIds) {
            WidgetService.updateToProgressLayout(widgetId, context);
            WidgetService.startWidgetUpdate(context, widgetId, true);
        }
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager cancels alarms whose intent matches this one, so this call needs the same
        // PendingIntent that scheduled the updates.
        alarmManager.cancel(WidgetService.getUpdatePendingIntent());

        OmnitureManager.getActionBuilder()
                .setName(R.string.tracking_action_widget_removed)
                .removeCurrentSubscription()
                .build()
                .send();
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Logs min-max width by min-max height in dp, for example "[250-320] x [110-180]"; nothing
        // is redrawn for the new size.
        String msg = String.format(Locale.getDefault(), "[%d-%d] x [%d-%d]", newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                                   newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        Log.d("SIZE: " + msg);
    }
}
