/*
 * Starts MainActivity under Robolectric, takes its Flutter engine's DartExecutor and acts as the
 * Dart side. Each line read from standard input becomes a method call on the cast channel, and the
 * call's reply or failure, plus any new toast, is printed. Calls the app makes on the
 * flutter_method channel are printed as they arrive. main runs the single test through JUnit and
 * exits 0 only if it passed and exactly one test ran.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elrotor.cast.source.MainActivity;
import com.elrotor.cast.source.SourceApplication;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app under Robolectric, its Android host, with a console in the place of the Dart side. Each
 * line of standard input is {@code <method> [JSON object of arguments]}, sent on the cast channel;
 * {@code pref <key> <value>} stores a setting as Flutter's shared_preferences plugin does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
  private static final String CAST = "com.elrotor.cast.source/cast";
  private static final String FLUTTER_METHOD = "com.elrotor.cast.source/flutter_method";

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppConsole.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
  }

  @Test
  public void console() throws Exception {
    DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine()
        .getDartExecutor();
    // Prints each method the app calls on its outgoing channel, with its arguments when there are
    // any; no result is ever sent back.
    dart.setDartHandler(FLUTTER_METHOD, (call, result) -> System.out.println("  app calls " + call.method
        + (call.arguments == null ? "" : " " + call.arguments)));
    // Baseline count, so only toasts shown while a command runs are reported after it.
    int toasts = ShadowToast.shownToastCount();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      // The limit of 2 keeps everything after the method name as one piece, so the JSON may
      // contain spaces. A blank line gives an empty first part and is skipped.
      String[] parts = line.trim().split("\\s+", 2);
      if (parts[0].isEmpty()) {
        continue;
      }
      System.out.println("> " + line.trim());
      if (parts[0].equals("pref")) {
        // "pref flutter.fullScreen true" gives key flutter.fullScreen and value true; the value
        // may itself contain spaces. A missing key or value prints the usage text instead.
        String[] setting = parts.length > 1 ? parts[1].split("\\s+", 2) : new String[0];
        System.out.println(setting.length == 2 ? "  stored " + store(setting[0], setting[1]) : "  pref <key> <value>");
        continue;
      }
      List<Object> replies = new ArrayList<>();
      try {
        Map<String, Object> arguments = parts.length > 1 ? arguments(new JSONObject(parts[1])) : new HashMap<>();
        // dartSend passes the call to the app's handler. Idling the main looper then runs the work
        // the app posted, so the reply and any calls back arrive before anything is printed.
        dart.dartSend(CAST, new MethodCall(parts[0], arguments), replies::add);
        shadowOf(Looper.getMainLooper()).idle();
      } catch (Exception e) {
        System.out.println("  failed: " + e);
      }
      Object reply = replies.isEmpty() ? null : replies.get(0);
      // Only the first reply is shown. Strings are quoted so an empty-string reply can be told
      // apart from other values.
      System.out.println(replies.isEmpty() ? "  no reply" : "  reply " + (reply instanceof String ? "\"" + reply + "\"" : reply));
      if (ShadowToast.shownToastCount() > toasts) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
      }
    }
  }

  private static Map<String, Object> arguments(JSONObject json) {
    Map<String, Object> arguments = new HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      // JSON null is turned into Java null rather than JSONObject.NULL, so the method codec is
      // given a plain null.
      arguments.put(key, json.isNull(key) ? null : json.opt(key));
    }
    return arguments;
  }

  /** true and false as booleans, whole numbers as Long, anything else as a string. */
  private static String store(String key, String value) {
    // Uses the preferences file of Flutter's shared_preferences plugin, so keys must include that
    // plugin's flutter. prefix, for example flutter.qualityLevel.
    SharedPreferences.Editor editor = SourceApplication.getInstance()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
    Object stored;
    if (value.equals("true") || value.equals("false")) {
      stored = Boolean.parseBoolean(value);
      editor.putBoolean(key, (Boolean) stored);
    } else if (value.matches("-?\\d+")) {
      stored = Long.parseLong(value);
      editor.putLong(key, (Long) stored);
    } else {
      stored = value;
      editor.putString(key, value);
    }
    // commit writes synchronously, so the app sees the value on the next command.
    editor.commit();
    return key + " = " + stored + " (" + stored.getClass().getSimpleName() + ")";
  }
}
