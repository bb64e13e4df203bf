package com.sytanix;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanix.accounts.GenericAccountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the phone's part around the app under Robolectric: the launcher, the activity manager
 * (starting each activity the app starts) and the account manager's call into the app's
 * authenticator when an account is asked for and none exists.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as the launcher does, follows the screens it opens, returns the last one. */
    public static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return follow(start(launcher));
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the activities the app starts, from the given one, until none is started. */
    public static Activity follow(Activity current) {
        for (int i = 0; i < 20; i++) {
            Intent next = nextStarted(current);
            if (next == null || next.getComponent() == null) {
                return current;
            }
            current = start(next);
        }
        return current;
    }

    /** The next activity the app started (from the activity or the application context), or null. */
    public static Intent nextStarted(Activity current) {
        Intent next = shadowOf(current).getNextStartedActivity();
        return next != null ? next : shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the next activity the app starts from the given one; null if none in time. */
    public static Intent awaitStarted(final Activity from, long millis) {
        final Intent[] next = new Intent[1];
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = nextStarted(from);
                return next[0] != null;
            }
        }, millis);
        return next[0];
    }

    /** Binds the app's authenticator service and calls addAccount (or getAuthToken) as the system does. */
    public static Intent authenticatorIntent(boolean token) {
        shadowOf(app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IBinder binder = Robolectric.setupService(GenericAccountService.class).onBind(new Intent());
        final List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                results.add(null);
            }
        };
        try {
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
            String type = app().getString(R.string.receipts_provider_name);
            if (token) {
                authenticator.getAuthToken(response, new android.accounts.Account("nobody", type), "authtoken", new Bundle());
            } else {
                authenticator.addAccount(response, type, "authtoken", null, new Bundle());
            }
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
        idle();
        if (results.isEmpty() || results.get(0) == null) {
            return null;
        }
        Intent intent = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Runs the main looper, with the app's background threads, until the condition holds or
     * the time runs out; returns whether it holds.
     */
    public static boolean await(java.util.concurrent.Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays the system's sync manager: waits for the syncs the app requests (from its background
     * tasks too) and runs each through the app's SyncService, as the system binds it, until no
     * more are requested. Returns how many ran.
     */
    public static int sync() {
        int ran = 0;
        for (int round = 0; round < 10; round++) {
            if (!await(new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return SystemSyncManager.hasRequested();
                }
            }, round == 0 ? 3000 : 1500)) {
                break;
            }
            for (Object[] request : SystemSyncManager.takeRequested()) {
                // a request for no account (its account was removed meanwhile) is one for every account
                android.accounts.Account[] accounts = request[0] != null
                        ? new android.accounts.Account[] {(android.accounts.Account) request[0]}
                        : android.accounts.AccountManager.get(app()).getAccounts();
                for (android.accounts.Account account : accounts) {
                    runSync(account, (String) request[1], (Bundle) request[2]);
                    ran++;
                }
            }
        }
        return ran;
    }

    private static void runSync(android.accounts.Account account, String authority, Bundle extras) {
        IBinder binder = Robolectric.setupService(com.sytanix.sync.SyncService.class)
                .onBind(new Intent("android.content.SyncAdapter"));
        final boolean[] finished = new boolean[1];
        android.content.ISyncContext context = new android.content.ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(android.content.SyncResult result) {
                finished[0] = true;
            }
        };
        // the sync adapter answers only the system
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
        try {
            android.content.ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account,
                    extras == null ? new Bundle() : extras);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
        if (!await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished[0];
            }
        }, 30000)) {
            throw new IllegalStateException("sync did not finish");
        }
    }

    /**
     * Sends a broadcast as the system does (to the receivers whose manifest filter matches, or to
     * the one the intent names; ordered, as GCM and the boot broadcast are), then runs the
     * services they start. See runServices().
     */
    public static void broadcast(Intent intent) {
        app().sendOrderedBroadcast(intent, null);
        idle();
        runServices();
    }

    /**
     * Plays the activity manager for started services: runs each service the app started, with
     * its intent, and waits for an IntentService to finish its work (it stops itself).
     */
    public static void runServices() {
        Intent next;
        int startId = 0;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(android.app.Service.class);
                final org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller =
                        Robolectric.buildService(type, next).create().startCommand(0, ++startId);
                if (controller.get() instanceof android.app.IntentService) {
                    if (!await(new java.util.concurrent.Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return shadowOf(controller.get()).isStoppedBySelf();
                        }
                    }, 30000)) {
                        throw new IllegalStateException(type.getSimpleName() + " did not finish");
                    }
                    controller.destroy();
                }
                idle();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The person leaves the screen (home button): it is paused and stopped. */
    public static void leave(Activity activity) {
        controller(activity).pause().stop();
        idle();
    }

    /** The phone turns: the activity is recreated from its saved state; returns the new one. */
    public static Activity turn(Activity activity) {
        Activity turned = controller(activity).recreate().get();
        idle();
        return turned;
    }

    /** The controller that drives the activity's lifecycle, as the activity manager does. */
    public static ActivityController<?> controller(Activity activity) {
        return org.robolectric.util.ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    /**
     * Signs the user in on the stand-in server as a person does: launcher, sign-in form, then the
     * screens the app opens. Returns the screen reached (the receipt list).
     */
    public static Activity signIn(String user, String password) {
        Backend.server();
        final Activity form = launch();
        ((TextView) form.findViewById(R.id.sign_in_username)).setText(user);
        ((TextView) form.findViewById(R.id.sign_in_password)).setText(password);
        form.findViewById(R.id.sign_in_btn).performClick();
        Intent next = awaitStarted(form, 20000);
        return next == null ? form : follow(start(next));
    }

    /** The visible texts of the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file; false where the machine's graphics can't draw. */
    public static boolean screenshot(Activity activity, File file) {
        try {
            View root = activity.getWindow().getDecorView();
            int width = 1080;
            int height = 1920;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
            return false;
        }
    }
}
