package jp.co.norvaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import jp.co.norvaren.localnotification.LocalNotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.PlayStoreBillingService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: plays the part of the Unity game's scripts and of the device. It starts the game as the
 * launcher does, sets up the device, then runs the calls file (-Dcalls, else calls.txt), one call a
 * line: {@code <class under jp.co.norvaren> <method> <args separated by |>}, a String[] written as a
 * comma list, # for a comment; {@code alarm <title>|<message>|<id>} delivers a due notification's
 * broadcast. After each line a frame passes, then it prints the result and what the device shows.
 * Run: mvn -B -q test -Dtest=UnityScriptsExample [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample
{
    private final Application m_App = RuntimeEnvironment.getApplication();
    private final Map<Integer, Notification> m_Shown = new HashMap<>();
    private CharSequence m_Clip;

    @Test
    public void run() throws Exception
    {
        Device.startGame();
        Device.installShareApp();
        Device.installKeyStore();
        Device.installBillingService(new PlayStoreBillingService());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt"))))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            String result;
            try
            {
                result = line.startsWith("alarm ") ? alarm(line.substring(6).split("\\|", -1)) : call(line.split("\\s+", 3));
            }
            catch (InvocationTargetException e)
            {
                result = "threw " + e.getCause();
            }
            frame();
            System.out.println("> " + line + "\n  " + result);
            showChanges();
        }
    }

    private String alarm(String[] args)
    {
        m_App.sendBroadcast(new Intent(m_App, LocalNotificationReceiver.class)
                .putExtra("TITLE", args[0]).putExtra("MESSAGE", args[1])
                .putExtra("NOTIFICATION_ID", Integer.parseInt(args[2])));
        return "broadcast delivered";
    }

    /** Calls a static method by name, as Unity's AndroidJavaClass.CallStatic does. */
    private static String call(String[] words) throws Exception
    {
        String[] args = words.length > 2 ? words[2].split("\\|", -1) : new String[0];
        for (Method method : Class.forName("jp.co.norvaren." + words[0]).getDeclaredMethods())
        {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[1]) || types.length != args.length)
            {
                continue;
            }
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
            {
                values[i] = types[i] != String[].class ? args[i] : args[i].isEmpty() ? new String[0] : args[i].split(",");
            }
            method.setAccessible(true);
            Object result = method.invoke(null, values);
            return method.getReturnType() == void.class ? "done" : result instanceof String ? '"' + (String) result + '"' : String.valueOf(result);
        }
        throw new NoSuchMethodException(words[0] + "." + words[1] + " with " + args.length + " arguments");
    }

    /** One frame: the main looper runs what is due and background callbacks get time to land. */
    private static void frame() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void showChanges()
    {
        for (Intent started; (started = shadowOf(m_App).getNextStartedActivity()) != null; )
        {
            System.out.println("  activity started: " + started.getAction() + " type=" + started.getType()
                    + " text=" + started.getStringExtra(Intent.EXTRA_TEXT) + " stream=" + started.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        ClipData clip = ((ClipboardManager) m_App.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence text = clip == null ? null : clip.getItemAt(0).getText();
        if (text != null && !text.equals(m_Clip))
        {
            System.out.println("  clipboard: " + text);
        }
        m_Clip = text;
        for (StatusBarNotification posted : ((NotificationManager) m_App.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications())
        {
            Notification notification = posted.getNotification();
            if (m_Shown.put(posted.getId(), notification) != notification)
            {
                System.out.println("  notification " + posted.getId() + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }
}
