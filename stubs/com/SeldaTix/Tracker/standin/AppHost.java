/*
 * Stand-in for the phone's system side while the app runs under Robolectric: it starts the app
 * from the launcher activity of the manifest with the app's permissions granted, lets time pass
 * on the main looper, opens the activities the app starts, and returns to the one below when an
 * activity finishes, handing back its result. It holds no logic of the app's own.
 */
package com.SeldaTix.Tracker.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.SeldaTix.Tracker.LifeCycleCallbacks;
import com.SeldaTix.Tracker.service.DeviceDiscoverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class AppHost {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> mRequests = new ArrayList<>();
    /** Requests the app sent to the system (enable Bluetooth, camera, gallery), left unanswered. */
    public final List<Intent> systemRequests = new ArrayList<>();

    private AppHost() {
        // A new process starts without a discovery service and with the lifecycle callbacks on
        // its own application. Robolectric keeps static fields from run to run, so both are set
        // here as a fresh process would have them.
        DeviceDiscoverService.mInstance = null;
        try {
            Field instance = LifeCycleCallbacks.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LifeCycleCallbacks.init(mApp);
    }

    /** Starts the app as the launcher does, with every permission it declares granted. */
    public static AppHost launch() throws PackageManager.NameNotFoundException {
        AppHost host = new AppHost();
        PackageInfo info = host.mApp.getPackageManager()
                .getPackageInfo(host.mApp.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(host.mApp).grantPermissions(info.requestedPermissions);
        host.open(host.mApp.getPackageManager().getLaunchIntentForPackage(host.mApp.getPackageName()), -1);
        return host;
    }

    /** Starts the app as the launcher does, without granting anything. */
    public static AppHost launchWithoutPermissions() {
        AppHost host = new AppHost();
        host.open(host.mApp.getPackageManager().getLaunchIntentForPackage(host.mApp.getPackageName()), -1);
        return host;
    }

    public Activity activity() {
        return mStack.get(mStack.size() - 1).get();
    }

    /** The user leaves the app: the screen in front is paused and stopped. */
    public AppHost leave() {
        mStack.get(mStack.size() - 1).pause().stop();
        return this;
    }

    /** The user comes back to the app: the screen in front restarts and resumes. */
    public AppHost comeBack() {
        mStack.get(mStack.size() - 1).restart().resume();
        return this;
    }

    /** Lets the given time pass, following every activity the app starts or finishes. */
    public AppHost idle(long millis) {
        long step = 100;
        for (long t = 0; t < millis; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - t)));
            follow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return this;
    }

    private void follow() {
        boolean moved = true;
        while (moved) {
            moved = false;
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(mApp).getNextStartedActivityForResult()) != null) {
                ComponentName component = next.intent.getComponent();
                if (component != null && component.getPackageName().equals(mApp.getPackageName())) {
                    open(next.intent, next.requestCode);
                } else {
                    systemRequests.add(next.intent);
                }
                moved = true;
            }
            if (mStack.size() > 1 && activity().isFinishing()) {
                close();
                moved = true;
            }
        }
    }

    private void open(Intent intent, int requestCode) {
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        mStack.add(controller);
        mRequests.add(new ShadowActivity.IntentForResult(intent, requestCode));
        controller.setup();
        if (mStack.size() > 1) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 2);
            below.stop();
            if (below.get().isFinishing()) {
                below.destroy();
                mStack.remove(mStack.size() - 2);
                mRequests.remove(mRequests.size() - 2);
            }
        }
    }

    private void close() {
        ActivityController<? extends Activity> top = mStack.remove(mStack.size() - 1);
        ShadowActivity.IntentForResult request = mRequests.remove(mRequests.size() - 1);
        top.pause();
        ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
        if (request.requestCode >= 0) {
            ShadowActivity shadow = shadowOf(top.get());
            shadowOf(below.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        below.restart().resume();
        top.stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
