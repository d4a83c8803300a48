package com.sytatec.booking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import io.flutter.plugin.common.MethodCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app (customer or provider, as the first test_config.properties on the class path
 * names it) and plays the Dart side and the user from standard input, one step a line:
 * <pre>
 * call CHANNEL METHOD [JSON]   Dart calls a method; its reply is printed ("now+MS" in JSON is a time),
 *                              or, if it comes later, when it comes
 * answer JSON | none           how Dart answers the app's calls from now on
 * view URL                     a VIEW intent reaches the activity
 * tap TAG ID                   a tap on a posted notification
 * alarm                        the broadcasts of the alarms that are due
 * clock MS                     the clock moves on
 * grant | deny                 the notification permission
 * back [ok]                    back from the activity the app last started for a result (canceled, or ok)
 * timeout                      the system's foreground-service timeout for the running job monitor
 * pause | resume | finish | launch   (the activity has window focus while resumed)
 * list                         posted notifications: tag, id, channel, title
 * </pre>
 * Each call the app makes to Dart is printed as "-> CHANNEL METHOD ARGUMENTS", each activity it
 * starts as "=> ACTION DATA".
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.start(new Intent(Intent.ACTION_MAIN));
        System.out.println("started " + host.activity().getPackageName());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        List<Object[]> waiting = new ArrayList<>();
        ShadowActivity.IntentForResult forResult = null;
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] words = line.trim().split("\\s+", 4);
            try {
                switch (words[0]) {
                    case "call" -> {
                        Object[] reply = host.call(words[1], words[2], words.length > 3 ? json(new JSONTokener(words[3]).nextValue()) : null);
                        System.out.println("<- " + describe(reply[0]));
                        if (reply[0] == Host.UNANSWERED) waiting.add(reply);
                    }
                    case "answer" -> {
                        host.dartAnswers = !words[1].equals("none");
                        if (host.dartAnswers) host.dartReply = Collections.singletonList(json(new JSONTokener(line.trim().substring(7)).nextValue()));
                    }
                    case "view" -> host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                    case "tap" -> host.tap(words[1], Integer.parseInt(words[2]));
                    case "alarm" -> host.alarms();
                    case "clock" -> host.clock(Long.parseLong(words[1]));
                    case "grant" -> shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
                    case "deny" -> shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
                    case "back" -> {
                        if (forResult == null) throw new IllegalStateException("no activity started for a result");
                        shadowOf(host.activity()).receiveResult(forResult.intent, words.length > 1 && words[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                        forResult = null;
                    }
                    case "timeout" -> {
                        ServiceController<?> service = host.services.get(CustomerJobMonitorService.class.getName());
                        if (service == null) throw new IllegalStateException("the job monitor is not running");
                        ((CustomerJobMonitorService) service.get()).onTimeout(host.startId, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                    }
                    case "pause" -> host.controller.pause().windowFocusChanged(false);
                    case "resume" -> host.controller.resume().windowFocusChanged(true);
                    case "finish" -> {
                        host.activity().finish();
                        host.controller.pause().stop().destroy();
                    }
                    case "launch" -> host.start(new Intent(Intent.ACTION_MAIN));
                    case "list" -> {
                        for (StatusBarNotification posted : host.notifications().getActiveNotifications()) {
                            System.out.println(posted.getTag() + " " + posted.getId() + " " + posted.getNotification().getChannelId()
                                    + " " + posted.getNotification().extras.getCharSequence("android.title"));
                        }
                    }
                    default -> System.out.println("unknown step: " + line);
                }
                host.idle();
            } catch (Exception | AssertionError error) {
                System.out.println("failed: " + error);
            }
            // The activities the step started, in order: Robolectric hands them out newest first.
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; (next = shadowOf(host.activity()).getNextStartedActivityForResult()) != null; ) started.add(0, next);
            for (ShadowActivity.IntentForResult next : started) {
                System.out.println("=> " + next.intent.getAction() + (next.intent.getData() == null ? "" : " " + next.intent.getData()));
                if (next.requestCode >= 0) forResult = next;
            }
            for (Object[] sent : host.toDart) {
                MethodCall call = (MethodCall) sent[1];
                System.out.println("-> " + sent[0] + " " + call.method + " " + JSONObject.wrap(call.arguments));
            }
            host.toDart.clear();
            for (Iterator<Object[]> replies = waiting.iterator(); replies.hasNext(); ) {
                Object[] reply = replies.next();
                if (reply[0] == Host.UNANSWERED) continue;
                System.out.println("<- " + describe(reply[0]));
                replies.remove();
            }
        }
    }

    private static String describe(Object reply) {
        if (reply == null) return "notImplemented";
        if (!(reply instanceof List<?> items)) return String.valueOf(reply);
        return items.size() == 1 ? String.valueOf(JSONObject.wrap(items.get(0))) : "error " + items;
    }

    /** JSON as the channels carry it: maps, lists, numbers, strings; "now+MS" is that wall-clock time. */
    private static Object json(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) list.add(json(array.get(index)));
            return list;
        }
        if (value instanceof String text && text.matches("now[+-]\\d+")) {
            return System.currentTimeMillis() + Long.parseLong(text.substring(3).replace("+", ""));
        }
        return value == JSONObject.NULL ? null : value;
    }
}
