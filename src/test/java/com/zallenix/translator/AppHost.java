package com.zallenix.translator;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.zallenix.standin.AppLauncher;
import com.zallenix.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Runs each test with the stand-in server on its port and the host prepared as the launcher does. */
public abstract class AppHost {
    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        server = new StandInServer(StandInServer.PORT).start();
        AppLauncher.prepareHost();
        MainActivity.pro = false;
        MainActivity.displayMode = 0;
        MainActivity.sound_speed_index = 2;
        MainActivity.sound_speed = MainActivity.sound_speed_values[2];
    }

    /** ML Kit allows one initialisation per process; each test starts the application anew. */
    @After
    public void stopHost() throws Exception {
        server.stop();
        for (Field field : MlKitContext.class.getDeclaredFields()) {
            if (field.getType() == MlKitContext.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    protected static void settle(long ms) throws InterruptedException {
        AppLauncher.settle(ms);
    }

    /** Lets the app run until the condition holds, for at most ms. */
    protected static void waitFor(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50) settle(0);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static MainActivity startMain() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(300);
        return activity;
    }

    /** Translates text through the main screen's input and button. */
    protected static void translate(MainActivity activity, String text) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.input)).setText(text);
        activity.findViewById(R.id.btn_translate).performClick();
        waitFor(() -> !activity.translating, 5000);
        settle(1000);
    }

    protected static String message(android.app.Activity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    /** The callback of the ItemTouchHelper attached to a list, as a drag or swipe drives it. */
    protected static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws ReflectiveOperationException {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
    }

    /** The page the pager shows. */
    protected static View currentPage(MainActivity activity) {
        ViewPager2 pager = activity.findViewById(R.id.pager);
        RecyclerView rv = (RecyclerView) pager.getChildAt(0);
        return rv.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    protected static String text(View parent, int area, int id) {
        return ((TextView) parent.findViewById(area).findViewById(id)).getText().toString();
    }
}
