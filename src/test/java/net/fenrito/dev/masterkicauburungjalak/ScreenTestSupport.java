/*
 * Connects the app's service calls to real service instances through static state. The
 * ServiceCalls shadow queues each start and bind in requests of the instance held in active.
 * idle() drains that queue through deliver(), which creates one controller per service class and
 * caches one binder per intent under filterEquals. AsyncTask background work goes to a single
 * thread that runningTasks counts, so idle() can wait for it. before() must run before the app
 * makes any call, because until then active is null and the shadow leaves calls to Robolectric.
 * after() clears active first, then drops local broadcasts, destroys the services and stops the
 * task thread.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app's services under Robolectric the way the device does, so a screen test goes through
 * the app's own wiring: every intent the app starts goes to one real instance of its service
 * (created on first use and kept until the test ends), every bound connection gets that
 * instance's binder, and idle() runs the main looper, the services' worker threads and the
 * AsyncTasks until nothing is left to do. A test class uses it as a @Rule, together with
 * {@code @Config(shadows = ScreenTestSupport.ServiceCalls.class)}.
 */
public class ScreenTestSupport extends ExternalResource
{
    /**
     * The shadow's only way to reach the rule; null outside a test, where calls fall back to
     * Robolectric.
     */
    private static ScreenTestSupport active;

    /** The intents started so far, in order, for a test to read. */
    public final List<Intent> started = new ArrayList<>();

    /** The screen opened last by open(). */
    public ActivityController<? extends Activity> screen;

    /**
     * Pairs of {intent, connection}: a null connection means a start, otherwise a bind; kept until
     * idle() so nothing runs inside the caller's own call.
     */
    private final List<Object[]> requests = new ArrayList<>();

    /**
     * Keyed by class name, so every intent for one service class reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Keyed by FilterComparison, so intents equal under filterEquals share one binder and onBind
     * runs once for them.
     */
    private final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();

    /**
     * One thread, so background parts of AsyncTasks run one after another.
     */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();

    private final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * Incremented per delivered start so each onStartCommand gets a new id.
     */
    private int startId;

    @Override
    protected void before()
    {
        active = this;
        ShadowPausedAsyncTask.overrideExecutor(_command ->
        {
            // Counted before submitting, so idle() can never see zero between submission and
            // start.
            runningTasks.incrementAndGet();
            taskThread.execute(() ->
            {
                try
                {
                    _command.run();
                }
                finally
                {
                    // In finally so a task that throws still lets idle() finish.
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    @Override
    protected void after()
    {
        // Cleared first, so service calls made during teardown are not queued here.
        active = null;
        forgetLocalBroadcasts();
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        // Interrupts a task still running and discards any queued ones.
        taskThread.shutdownNow();
    }

    /**
     * The app's process is killed: its services and local broadcasts are dropped without being
     * destroyed, so the next request creates each service anew. The app's static fields are the
     * test's to clear.
     */
    public void killProcess()
    {
        // Controllers are dropped without destroy, so onDestroy never runs, as when a process
        // dies.
        services.clear();
        binders.clear();
        forgetLocalBroadcasts();
    }

    /**
     * The LocalBroadcastManager singleton outlives a test, and with it the receivers of the screens
     * the test left open; the app's process would end here, so the next test starts without them.
     */
    private static void forgetLocalBroadcasts()
    {
        try
        {
            // Clears the library's private singleton field; the next getInstance builds a new one
            // without receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the home screen, taps its row _row and starts the screen that the tap asked for, as
     * far as the user sees it (created, started, resumed, visible). It is kept in {@link #screen}.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(int _row)
    {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Passes the tapped row view so listeners that read it get the real row.
        list.performItemClick(list.getChildAt(_row), _row, _row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        try
        {
            Class<T> screenClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(screenClass, intent).setup();
        }
        catch (ClassNotFoundException e)
        {
            // A screen class that does not load fails the test at once.
            throw new AssertionError(e);
        }
        // Lets services the new screen started or bound run before it is returned.
        idle();
        return (T) screen.get();
    }

    /**
     * Runs everything that is due: the main looper, the started services and bound connections,
     * the services' worker threads and the AsyncTasks, until none of them has anything left.
     */
    public void idle()
    {
        Looper main = Looper.getMainLooper();
        // Capped at 200 rounds; work that keeps rescheduling itself fails with an AssertionError
        // instead of hanging.
        for (int round = 0; round < 200; round++)
        {
            // Main looper first; deliver() may post new main-loop work, which the next round picks
            // up.
            shadowOf(main).idle();
            boolean busy = deliver();
            // Other loopers, such as the services' worker threads, run here and make the round
            // busy.
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                if (looper != main && !shadowOf(looper).isIdle())
                {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // Yields until background parts finish; what they post to the main looper runs in the
            // next round.
            while (runningTasks.get() > 0)
            {
                busy = true;
                Thread.yield();
            }
            // Settled only when this round did nothing and the main looper is still idle after it.
            if (!busy && shadowOf(main).isIdle())
            {
                return;
            }
        }
        throw new AssertionError("the app never settled");
    }

    /** Lets _millis of time pass on the main looper (playback, timers), then idles. */
    public void advance(long _millis)
    {
        // The idle before runs due work at the current time, and the one after runs what the time
        // step released.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(_millis));
        idle();
    }

    /** The last intent started for the service _serviceClass, or null. */
    public Intent lastStarted(Class<? extends Service> _serviceClass)
    {
        // The last match wins; intents without a component are skipped.
        Intent last = null;
        for (Intent intent : started)
        {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(_serviceClass.getName()))
            {
                last = intent;
            }
        }
        return last;
    }

    /** The options menu of _activity, inflated and prepared by the activity itself. */
    public static Menu optionsMenu(Activity _activity)
    {
        MenuBuilder menu = new MenuBuilder(_activity);
        // Filled and prepared by the activity's own callbacks, as the action bar would do.
        _activity.onCreateOptionsMenu(menu);
        _activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The context menu that a long press on _view opens, built as the platform builds it. */
    public static ContextMenu contextMenu(View _view)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(_view.getContext());
        // The view's own listener adds the entries, as on a long press.
        _view.createContextMenu(menu);
        return menu;
    }

    /** The entry of _menu with the title _title, or null. */
    public static MenuItem item(Menu _menu, CharSequence _title)
    {
        for (int i = 0; i < _menu.size(); i++)
        {
            // Compared with _title.equals, so the first entry with an equal title is returned.
            if (_title.equals(_menu.getItem(i).getTitle()))
            {
                return _menu.getItem(i);
            }
        }
        return null;
    }

    /** Taps the view _id of the open screen, then idles. */
    public void tap(int _id)
    {
        screen.get().findViewById(_id).performClick();
        idle();
    }

    /** Picks the entry _id of the open screen's options menu, then idles. */
    public void select(int _id)
    {
        // A newly built menu is used, so its state comes from onPrepareOptionsMenu as it stands
        // now.
        screen.get().onOptionsItemSelected(optionsMenu(screen.get()).findItem(_id));
        idle();
    }

    /** Long-presses row _row of the open screen's list, picks the entry titled _title, then idles. */
    public void contextItem(int _row, int _title)
    {
        Activity activity = screen.get();
        // Counted among the RecyclerView's laid-out children, not adapter positions.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(_row);
        // _title is a string resource, resolved against the screen before matching.
        activity.onContextItemSelected(item(contextMenu(row), activity.getString(_title)));
        idle();
    }

    /** The text the view _id of the open screen shows. */
    public String shown(int _id)
    {
        return text(screen.get().findViewById(_id));
    }

    public static String text(View _view)
    {
        // The view must be a TextView; any other view throws ClassCastException.
        return ((TextView) _view).getText().toString();
    }

    /** The user's switch in the system settings screen: may the app change system settings. */
    public void allowWriteSettings(int _mode)
    {
        AppOpsManager appOps = (AppOpsManager) screen.get().getSystemService(Activity.APP_OPS_SERVICE);
        // Set for the app's own uid and package, as the settings switch would.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.get().getPackageName(), _mode);
    }

    /**
     * The host's packaging for a test that names it in its @Config shadows: the assets are stored
     * compressed, so none opens as a file descriptor.
     */
    @Implements(value = AssetManager.class, isInAndroidSdk = false)
    public static class CompressedAssets extends ShadowArscAssetManager14
    {
        @Implementation
        protected static ParcelFileDescriptor nativeOpenAssetFd(long _manager, String _name, long[] _offsets)
                throws FileNotFoundException
        {
            // Every attempt to open an asset as a file descriptor throws, whatever its name.
            throw new FileNotFoundException("This file can not be opened as a file descriptor; it is probably compressed");
        }
    }

    private boolean deliver()
    {
        // True if anything was queued on entry; requests added during delivery are handled in the
        // same loop.
        boolean delivered = !requests.isEmpty();
        while (!requests.isEmpty())
        {
            // First in, first out, so starts and binds reach services in the order the app made
            // them.
            Object[] request = requests.remove(0);
            Intent intent = (Intent) request[0];
            ServiceController<? extends Service> service = service(intent.getComponent());
            if (request[1] == null)
            {
                // Started with flags 0 and the next id, on the one controller for that class.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            else
            {
                IBinder binder = binders.get(new Intent.FilterComparison(intent));
                if (binder == null)
                {
                    // First bind for this intent: onBind is called and its result cached for later
                    // binds.
                    binder = service.get().onBind(intent);
                    binders.put(new Intent.FilterComparison(intent), binder);
                }
                ((ServiceConnection) request[1]).onServiceConnected(intent.getComponent(), binder);
            }
        }
        return delivered;
    }

    private ServiceController<? extends Service> service(ComponentName _component)
    {
        ServiceController<? extends Service> service = services.get(_component.getClassName());
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService(Class.forName(_component.getClassName()).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            services.put(_component.getClassName(), service);
        }
        return service;
    }

    /**
     * Hands the app's startService, startForegroundService, bindService and unbindService calls to
     * the active ScreenTestSupport; without one, Robolectric's own handling applies.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ServiceCalls extends ShadowContextImpl
    {
        @Override
        @Implementation
        protected ComponentName startService(Intent _intent)
        {
            // super first, so Robolectric still records the start and returns its component name.
            ComponentName name = super.startService(_intent);
            if (active != null)
            {
                active.started.add(_intent);
                // Only queued; the service runs at the next idle().
                active.requests.add(new Object[] {_intent, null});
            }
            return name;
        }

        @Override
        @Implementation
        protected boolean bindService(Intent _intent, ServiceConnection _connection, int _flags)
        {
            if (active == null)
            {
                return super.bindService(_intent, _connection, _flags);
            }
            // Reports success without calling super; the connection is answered during idle().
            active.requests.add(new Object[] {_intent, _connection});
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection _connection)
        {
            if (active == null)
            {
                super.unbindService(_connection);
                return;
            }
            // Only binds still queued for this connection are dropped; a binder already delivered
            // stays cached.
            for (Iterator<Object[]> i = active.requests.iterator(); i.hasNext(); )
            {
                if (i.next()[1] == _connection)
                {
                    i.remove();
                }
            }
        }
    }
}
