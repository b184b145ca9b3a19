/*
 * The start command (see README): plays the host's part of launching the app. Starts the
 * app.example replacement, sets up the app's declared WorkManager provider as the OS would,
 * launches MainActivity under Robolectric (with -Dlink=<url> as a deep link), runs the main looper
 * and prints what the screen shows. Run on purpose only: surefire's default includes skip it.
 */
package ru.wellerex.stubs;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ru.wellerex.app.MainActivity;
import ru.wellerex.app.R;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.wellerex.app.androidx-startup");
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Thread.sleep(1000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View nativeHost = activity.findViewById(R.id.nativeHost);
        WebView web = activity.findViewById(R.id.web);
        System.out.println("WebView: " + web.getUrl());
        if (nativeHost.getVisibility() == View.VISIBLE) {
            System.out.println("Native screen:");
            print(nativeHost);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
