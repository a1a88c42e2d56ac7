/*
 * Home-screen widget provider that forwards widget lifecycle events to OnlineVideoListService as
 * action intents and builds the widget's RemoteViews from data its callers pass in. Both static
 * update methods delegate to getAppWidgetViews, then push the result either to every instance of
 * this provider or to one widget id. getAppWidgetViews chooses between a logged-in layout, where
 * the thumbnail plays the stream and the title opens Main, and a logged-out layout, where every
 * clickable view opens Main.
 */
package com.garnovex.video.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.garnovex.common.utils.Logger;
import com.garnovex.video.R;
import com.garnovex.video.service.OnlineVideoListService;
import com.garnovex.video.ui.Main;
import com.garnovex.video.ui.VideoPlayer;
import com.garnovex.video.utils.DownloadItem;

public class VideoAppWidgetProvider extends AppWidgetProvider {
    private static final Logger logger = new Logger();
    
    /**
     * These actions are set on the service intents below and mark which lifecycle event each
     * intent reports.
     */
    public static final String ACTION_APP_WIDGET_UPDATE = "com.garnovex.video.action.appwidget.update";
    public static final String ACTION_APP_WIDGET_ENABLED = "com.garnovex.video.action.appwidget.enabled";
    public static final String ACTION_APP_WIDGET_DISABLED = "com.garnovex.video.action.appwidget.disabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the widget broadcasts to onUpdate, onDeleted, onEnabled and
        // onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logger.d("onUpdate");

        // appWidgetIds is not forwarded; the service receives only the update action.
        final Intent updateIntent = new Intent(context, OnlineVideoListService.class);
        updateIntent.setAction(ACTION_APP_WIDGET_UPDATE);
        context.startService(updateIntent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        logger.d("onDeleted");
    }

    @Override
    public void onEnabled(Context context) {
        logger.d("onEnabled");

        // The platform calls onEnabled when the first instance of this widget is placed.
        final Intent enabledIntent = new Intent(context, OnlineVideoListService.class);
        enabledIntent.setAction(ACTION_APP_WIDGET_ENABLED);
        context.startService(enabledIntent);
    }

    @Override
    public void onDisabled(Context context) {
        logger.d("onDisabled");

        // The platform calls onDisabled when the last instance is removed.
        final Intent disabledIntent = new Intent(context, OnlineVideoListService.class);
        disabledIntent.setAction(ACTION_APP_WIDGET_DISABLED);
        context.startService(disabledIntent);
    }

    /**
     * Update all {@link VideoAppWidgetProvider} widgets by the data provided
     * and deliver the content.
     * 
     */
    public static void updateAllAppWidgets(Context context, AppWidgetManager appWidgetManager,
            String title, String streamingUrl, String downUrl, Bitmap thumbnail,
            long size, boolean visited, long updateTime, int index, int total, boolean logined) {
        RemoteViews views = getAppWidgetViews(context, title, streamingUrl, downUrl,
            thumbnail, size, visited, updateTime, index, total, logined);
        ComponentName thisWidget = new ComponentName(context, VideoAppWidgetProvider.class);
        // Updating by ComponentName applies the same views to every instance of this provider,
        // whatever its id.
        appWidgetManager.updateAppWidget(thisWidget, views);
    }
    
    /**
     * Update a specific {@link VideoAppWidgetProvider} widget.
     * 
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            String title, String streamingUrl, String downUrl, Bitmap thumbnail,
            long size, boolean visited, long updateTime, int index, int total, boolean logined) {
        RemoteViews views = getAppWidgetViews(context, title, streamingUrl, downUrl,
            thumbnail, size, visited, updateTime, index, total, logined);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    
    /**
     * Get the {@link RemoteViews} to be used for this widget.
     * 
     */
    public static RemoteViews getAppWidgetViews(Context context,
            String title, String streamingUrl, String downUrl, Bitmap thumbnail,
            long size, boolean visited, long updateTime, int index, int total, boolean logined) {
        // With a null context nothing is built and null is returned to the caller.
        RemoteViews views = null;
        if (context == null) {
            logger.d("null context");
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.video_widget);

            Intent mainIntent = new Intent(context, Main.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Intent flags and extras play no part in PendingIntent matching, so this token is
            // matched again by the Main intents built later with request code 0.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
            views.setOnClickPendingIntent(R.id.icon, mainPendingIntent);

        if (logined) {
            if (!TextUtils.isEmpty(streamingUrl)) {
                // Thumbnail click plays the stream.
                Intent nextIntent = new Intent(context, VideoPlayer.class);
                // The data Uri takes part in PendingIntent matching, so each distinct stream URL
                // yields its own token, and FLAG_UPDATE_CURRENT refreshes the token for a repeated
                // URL.
                Uri streamUri = Uri.parse(streamingUrl);
                nextIntent.setDataAndType(streamUri, "video/*");
                PendingIntent nextPendingIntent = PendingIntent.getActivity(context, 0, nextIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.thumbnail, nextPendingIntent);
            } else {
                // With no stream URL, the thumbnail reuses the same request code and intent as the
                // icon, so both views share one token.
                PendingIntent nextPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, 0);
                views.setOnClickPendingIntent(R.id.thumbnail, nextPendingIntent);
            }

                // Title click opens Main, carrying the download item when available.
                Intent previousIntent = new Intent(context, Main.class);
                previousIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!TextUtils.isEmpty(downUrl)) {
                    // An empty or null downUrl adds no "item" extra, so Main starts without a
                    // download item.
                    DownloadItem downloadItem = new DownloadItem(downUrl, title);
                    previousIntent.putExtra("item", downloadItem);
                }
                // This intent matches the icon's Main token, so FLAG_UPDATE_CURRENT replaces that
                // token's extras with this intent's, and the icon click then carries the same
                // item.
                PendingIntent previousPendingIntent = PendingIntent.getActivity(context, 0, previousIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.title, previousPendingIntent);

                // A null or empty title shows the placeholder string rather than a blank label.
                if (TextUtils.isEmpty(title)) {
                    views.setTextViewText(R.id.title, context.getText(R.string.no_online_video));
                } else {
                    views.setTextViewText(R.id.title, title);
                }

                // Visited entries are drawn in blue and unvisited ones in white, so the color
                // always gets reset when the same views are reused.
                if (visited) {
                    views.setTextColor(R.id.title, Color.BLUE);
                } else {
                    views.setTextColor(R.id.title, Color.WHITE);
                }

                // Without a bitmap, the widget icon drawable fills the thumbnail so that no
                // earlier image stays visible.
                if (thumbnail != null) {
                    views.setImageViewBitmap(R.id.thumbnail, thumbnail);
                } else {
                    views.setImageViewResource(R.id.thumbnail, R.drawable.widget_icon);
                }
            } else {
                // No user logged in: every click opens Main.
                Intent intent = new Intent(context, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Intent flags are not part of PendingIntent matching, so request code 0 would
                // resolve to the token already created for Main, with its download item and
                // without CLEAR_TOP; request code 1 keeps this one apart.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
                views.setOnClickPendingIntent(R.id.thumbnail, pendingIntent);
                views.setOnClickPendingIntent(R.id.title, pendingIntent);
                views.setOnClickPendingIntent(R.id.icon, pendingIntent);
                // In the logged-out layout the title and the thumbnail both show fixed resources,
                // and the passed title, URLs, bitmap and counters are ignored.
                views.setTextViewText(R.id.title, context.getText(R.string.widget_no_user));
                views.setImageViewResource(R.id.thumbnail, R.drawable.icon);
            }
        }

        return views;
    }
}
