package com.galnovan.boxassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.galnovan.boxassistant.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import stubs.StandIns;

/**
 * The start example (README: the start command). Does Android's part and no more: brings the stand-ins up,
 * launches the manifest's LAUNCHER activity, starts what the app asks to start (on the first run the user
 * taps the guide's enter button), then prints the screen it reached with its texts and saves
 * target/start-screen.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity current = null;
            for (int step = 0; intent != null && step < 10; step++) {
                Activity next = launch(intent);
                if (next == null) {
                    break;
                }
                current = next;
                startServices(app);
                shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
                startServices(app);
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null && current instanceof GuideActivity) {
                    intent = enterFromGuide(current, app);
                }
                if (intent != null && !current.isFinishing()) {
                    // The screen stays open under the one it starts (the main menu opening the box list):
                    // the screen reached is this one.
                    System.out.println("[start] " + current.getClass().getName() + " starts " + intent.getComponent());
                    break;
                }
            }
            if (current != null) {
                report(current);
            }
        } finally {
            standIns.stop();
        }
    }

    /** The user's part on the first run: swipes the guide to its last page and taps its enter button. */
    private static Intent enterFromGuide(Activity guide, Application app) {
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] the user taps the guide's enter button");
        guide.findViewById(R.id.enter_btn).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static Activity launch(Intent intent) {
        String name = intent.getComponent().getClassName();
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] " + name + " is not found");
            return null;
        }
        System.out.println("[start] launching " + name);
        @SuppressWarnings("unchecked")
        Activity a = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        return a;
    }

    /** Services running, by class name: a second start reaches the same one, as on Android. */
    private static final Map<String, ServiceController<Service>> services = new HashMap<String, ServiceController<Service>>();

    private static void startServices(Application app) {
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<Service> cls = (Class<Service>) Class.forName(s.getComponent().getClassName());
                ServiceController<Service> running = services.get(cls.getName());
                if (running != null) {
                    running.startCommand(0, 2);
                    continue;
                }
                System.out.println("[start] starting service " + cls.getName());
                running = Robolectric.buildService(cls, s).create().startCommand(0, 1);
                services.put(cls.getName(), running);
                // A later bindService to it gets the binder the service gives.
                shadowOf(app).setComponentNameAndServiceForBindService(s.getComponent(), running.get().onBind(s));
            } catch (ClassNotFoundException e) {
                System.out.println("[start] service " + s.getComponent().getClassName() + " is not found");
            }
        }
    }

    private static void report(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        System.out.println("[start] screen reached: " + activity.getClass().getName());
        System.out.println("[start] texts on screen: " + texts);
        int w = Math.max(root.getWidth(), 1);
        int h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        FileOutputStream fos = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        System.out.println("[start] screen saved to " + out.getAbsolutePath());
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }
}
