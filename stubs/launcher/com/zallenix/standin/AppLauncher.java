// The host's part of running the app on this machine, where Robolectric stands in for the phone:
// it opens the app as tapping its icon would (or with a PROCESS_TEXT intent), lets the main looper
// run, performs the user's steps, prints the visible texts of the screen and writes a PNG
// screenshot. System properties: launch.processText, launch.steps ("type input hello; click
// btn_translate; wait 2000; longclick container; dialog positive; back; hold fab good morning;
// offline"), launch.screenshot.
package com.zallenix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zallenix.translator.MainActivity;
import com.zallenix.translator.SearchableActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppLauncher {
    /** The open activities, the one on screen last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Activity activity;
    /** The last intent for another app (a picture picker, a share sheet). */
    private Intent implicit;

    /** What a phone has and Robolectric leaves out: playable audio files and free storage. */
    public static void prepareHost() throws ReflectiveOperationException {
        java.lang.reflect.Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file;
            try {
                file = new File((String) path.get(source));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // 16-bit mono audio at 22050 Hz, as the speech server writes it.
            int ms = file.exists() ? (int) Math.max(100, (file.length() - 44) * 1000 / 44100) : 1000;
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
        ShadowStatFs.registerStats("/data", 1_000_000, 500_000, 500_000);
    }

    /** Runs the main looper with its clock for about ms, giving worker threads real time too. */
    public static void settle(long ms) throws InterruptedException {
        for (long t = 0; t <= ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void launch() throws Exception {
        prepareHost();
        String text = System.getProperty("launch.processText");
        if (text != null) {
            Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
            stack.add(Robolectric.buildActivity(SearchableActivity.class, intent).setup());
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        }
        activity = stack.get(0).get();
        follow();
        settle(3000);
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].isEmpty()) continue;
            System.out.println("> " + step.trim());
            if (words[0].equals("type")) ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
            else if (words[0].equals("click")) find(words[1]).performClick();
            else if (words[0].equals("longclick")) find(words[1]).performLongClick();
            else if (words[0].equals("dialog")) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(words[1].equals("positive") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
            else if (words[0].equals("tap")) tap(step.trim().substring(4));
            else if (words[0].equals("pick")) pickPicture();
            else if (words[0].equals("back")) activity.onBackPressed();
            else if (words[0].equals("hold")) hold(find(words[1]), words.length > 2 ? words[2] : "");
            else if (words[0].equals("offline")) shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            settle(words[0].equals("wait") ? Long.parseLong(words[1]) : 500);
            follow();
        }
        settle(500);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (View root : roots()) {
            printTexts(root);
            if (root == activity.getWindow().getDecorView()) break;
        }
        screenshot(new File(System.getProperty("launch.screenshot", "target/screenshot.png")));
    }

    /**
     * Opens the activities the one on screen started and closes finished ones, moving the ones
     * below through their lifecycle as the system would.
     */
    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                implicit = next;
                continue;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            below.pause();
            stack.add(Robolectric.buildActivity(cls, next).setup());
            if (activity.isFinishing()) stack.remove(below.stop().destroy());
            else below.stop();
            activity = stack.get(stack.size() - 1).get();
            settle(300);
        }
        while (activity.isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause();
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            activity = below.get();
            try {
                shadowOf(activity).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started without asking for a result
            }
            below.restart().resume();
            done.stop().destroy();
            settle(300);
        }
    }

    /**
     * Holds the view while the phone's speech recogniser hears text (nothing heard when it is
     * empty), then lets go. When the app asks for the microphone, the user taps Allow and holds
     * again.
     */
    private void hold(View view, String heard) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN);
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                && shadowOf(activity).getLastRequestedPermission() != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            touch(view, MotionEvent.ACTION_UP);
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            touch(view, MotionEvent.ACTION_DOWN);
        }
        settle(500);
        System.out.println("(held, the pager shows: " + String.join(" / ", texts(find("pager"), new ArrayList<>())) + ")");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        touch(view, MotionEvent.ACTION_UP);
        if (recognizer == null) return;
        if (heard.isEmpty()) {
            shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        } else {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
            shadowOf(recognizer).triggerOnResults(results);
        }
    }

    /** Delivers a touch of the given action to the middle of the view, as a finger would. */
    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the text shown on screen: its nearest clickable view gets the click. */
    private static void tap(String text) {
        for (View root : roots()) {
            View view = findText(root, text);
            while (view != null && !view.hasOnClickListeners()) view = view.getParent() instanceof View ? (View) view.getParent() : null;
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no visible text " + text);
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the picture picker with a photo from the gallery: a red sign with white text. */
    private void pickPicture() throws Exception {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(android.graphics.Color.rgb(200, 30, 30));
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextSize(64);
        canvas.drawText("STOP", 120, 170, paint);
        File file = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(implicit, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
    }

    /** The windows on screen, the topmost (dialogs, popups) first. */
    private static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root.isShown()) roots.add(0, root);
        }
        return roots;
    }

    private static View find(String idName) {
        int id = activityId(idName);
        for (View root : roots()) {
            View found = findShown(root, id);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no visible view " + idName);
    }

    private static int activityId(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.zallenix.translator");
    }

    private static View findShown(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        for (String text : texts(view, new ArrayList<>())) System.out.println(text);
    }

    /** The texts shown in the view and below it, in drawing order. */
    private static List<String> texts(View view, List<String> found) {
        if (!view.isShown()) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            int[] at = new int[2];
            roots.get(i).getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            roots.get(i).draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
