/*
 * Robolectric tests for two widget providers and a service. Each test starts with a sticky battery
 * broadcast and one small and one medium widget. It then drives the providers through clicks or
 * broadcasts sent straight to their component, and checks the drawable shown, the alarm scheduled
 * and the intents sent. The helpers idle the main looper after each click or broadcast, so the
 * receivers have run before any assertion reads their results.
 */
package com.evtalia.nekotokei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NekoTokeiTest.ShadowWidgetService.class)
public class NekoTokeiTest {

    /** Does what Android's widget service does: an update for a provider reaches its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetService extends ShadowAppWidgetManager {
        /**
         * Forwards a provider-wide update to the id-based one for every widget of that provider,
         * so the views returned by getViewFor change as well.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * JUnit builds a new instance for each test, so these shadows and the widget ids are fresh
     * every time.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private int small;
    private int medium;

    @Before
    public void addWidgets() {
        // A device always holds the last battery broadcast.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Both widgets use the same layout. Views and taps below are looked up by these ids.
        small = widgets.createWidget(NekoWidgetSmall.class, R.layout.widget);
        medium = widgets.createWidget(NekoWidgetMedium.class, R.layout.widget);
    }

    private ImageView neko(int widget) {
        return widgets.getViewFor(widget).findViewById(R.id.neko);
    }

    /**
     * Gives the resource id the shown drawable was created from. This lets the tests tell the
     * plain cat from any other image without comparing pixels.
     */
    private int shownResource(int widget) {
        return shadowOf(neko(widget).getDrawable()).getCreatedFromResId();
    }

    /**
     * The click fires whatever pending intent the provider attached to the image. Idling delivers
     * the resulting broadcast before the caller checks anything.
     */
    private void tap(int widget) {
        neko(widget).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void send(Class<?> provider, Intent intent) {
        context.sendBroadcast(intent.setComponent(new ComponentName(context, provider)));
        ShadowLooper.idleMainLooper();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // Throws if nothing has been broadcast yet, so a tap that sends nothing fails here.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void addShowsThePlainCatAndTapsReachTheProvider() throws Exception {
        // The launcher finds the providers by their filter, and each one's layout by its meta-data.
        PackageManager packages = context.getPackageManager();
        List<ResolveInfo> providers = packages.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(2, providers.size());
        for (ResolveInfo provider : providers) {
            XmlResourceParser info = provider.activityInfo.loadXmlMetaData(packages, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            // Skips the XML prolog up to the first start tag, which is the provider element
            // holding the attributes.
            while (info.next() != XmlResourceParser.START_TAG) { }
            // A missing attribute yields the default 0 and fails the comparison.
            assertEquals(R.layout.widget, info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        }
        assertEquals(R.drawable.chibi_neko, shownResource(small));
        tap(small);
        assertEquals("NekoTouch", lastBroadcast().getAction());
        assertEquals(NekoWidgetSmall.class.getName(), lastBroadcast().getComponent().getClassName());
    }

    @Test
    public void tapChangesOnlyThatWidgetAndSetsTheAlarm() {
        tap(medium);
        assertNotEquals(R.drawable.chibi_neko, shownResource(medium));
        assertEquals(R.drawable.chibi_neko, shownResource(small));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The alarm repeats every 2000 ms on the wall clock, because of the RTC type, and does not
        // wake the device.
        assertEquals(2000, alarm.interval);
        // The alarm's pending intent must start the service, which is what later restores the
        // images.
        assertEquals(NekoService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void touchActionIsMatchedIgnoringCaseAndOtherActionsChangeNothing() {
        // The intent goes straight to the provider component, so only the provider's own action
        // check decides whether it reacts.
        send(NekoWidgetSmall.class, new Intent("SomethingElse"));
        assertEquals(R.drawable.chibi_neko, shownResource(small));
        // Null here means the unrelated action scheduled nothing.
        assertNull(alarms.peekNextScheduledAlarm());
        send(NekoWidgetSmall.class, new Intent("NEKOTOUCH"));
        assertNotEquals(R.drawable.chibi_neko, shownResource(small));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noticeImageGetsACaptionBelowTheTop() {
        Bitmap plain = BitmapFactory.decodeResource(context.getResources(), R.drawable.chibi_neko_nya);
        Bitmap shown = null;
        // Taps are repeated until the sampled pixel matches, up to 40 times. If none matches,
        // shown stays null and the check below fails.
        for (int i = 0; i < 40 && shown == null; i++) {
            tap(small);
            // Only the notice image has the light colour of chibi_neko_nya.
            Bitmap bitmap = ((BitmapDrawable) neko(small).getDrawable()).getBitmap();
            // One sample pixel is compared rather than the whole image, because the captioned
            // bitmap differs from the plain resource elsewhere.
            if (bitmap.getPixel(73, 30) == plain.getPixel(73, 30)) {
                shown = bitmap;
            }
        }
        assertFalse(shown.sameAs(plain));
        // The caption starts 75dp down: the rows above it stay as they were.
        int top = (int) (75 * context.getResources().getDisplayMetrics().density);
        for (int y = 0; y < top; y++) {
            for (int x = 0; x < plain.getWidth(); x++) {
                assertEquals(plain.getPixel(x, y), shown.getPixel(x, y));
            }
        }
    }

    @Test
    public void alarmRestoresThePlainCatOnBothWidgets() throws Exception {
        tap(small);
        tap(medium);
        // Firing the pending intent records a service start instead of running the service.
        alarms.peekNextScheduledAlarm().operation.send();
        Intent started = shadowOf(context).getNextStartedService();
        // Resolving fails unless the service is declared in the manifest.
        assertNotNull(context.getPackageManager().resolveService(started, 0));
        // Flags 0 and start id 1 drive the service through onStartCommand once.
        Robolectric.buildService(NekoService.class, started).create().startCommand(0, 1);
        for (int widget : new int[] {small, medium}) {
            assertEquals(R.drawable.chibi_neko, shownResource(widget));
            // A host that rebuilds the view has only what the service sent.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(widget);
            tap(widget);
            assertNotEquals(R.drawable.chibi_neko, shownResource(widget));
        }
    }

    @Test
    public void updateCancelsTheAlarm() {
        tap(small);
        // The update names only the small widget, yet every scheduled alarm must be gone
        // afterwards.
        send(NekoWidgetSmall.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {small}));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
