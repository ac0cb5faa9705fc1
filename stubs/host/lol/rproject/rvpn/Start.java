// The app's start here, standing in for Android and its user: Robolectric runs the app inside a
// JUnit runner, so main runs one session through JUnitCore. The session opens the app on the
// server stand-in and reads typed commands, one a line; it prints what a user would see.
package lol.rproject.rvpn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

public final class Start {
    private static final String HELP = "Bridge: toggle | activate CODE | refresh | measure | copyId | select ID"
            + " | route ID true|false | applyRoutes | saveRule INDEX OLDKEY TYPE TARGET ACTION FIRST"
            + " | changeRule INDEX KEY up|down|delete | checkUpdates | chooseApps\n"
            + "Android: back [true|false] (the page's answer) | consent yes|no | dialog | tick N"
            + " | press positive|negative | wait SECONDS | help | quit";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private Device device;

        @Test
        public void run() throws Exception {
            Device.server(keyStore -> new StandInServer(keyStore, Path.of("target", "builds")));
            device = new Device().open();
            settle();
            System.out.println(HELP);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.print("> ");
            System.out.flush();
            for (String line; (line = input.readLine()) != null; ) {
                List<String> words = words(line);
                if (!words.isEmpty() && "quit".equals(words.get(0))) break;
                try {
                    if (!words.isEmpty()) run(words);
                } catch (Exception failed) {
                    System.out.println("error: " + failed);
                }
                System.out.print("> ");
                System.out.flush();
            }
        }

        private void run(List<String> words) throws Exception {
            String name = words.get(0);
            List<String> args = words.subList(1, words.size());
            switch (name) {
                case "help": System.out.println(HELP); return;
                case "back": device.back(args.isEmpty() ? "false" : args.get(0)); break;
                case "consent": device.consent("yes".equals(args.get(0))); break;
                case "dialog": System.out.println(device.describe()); return;
                case "tick": device.tick(Integer.parseInt(args.get(0))); print(); System.out.println(device.describe()); return;
                case "press": device.press("positive".equals(args.get(0))); break;
                case "wait":
                    for (int second = 0; second < Integer.parseInt(args.get(0)); second++) {
                        device.step(Duration.ofSeconds(1));
                        Thread.sleep(1000);
                        print();
                    }
                    return;
                default: {
                    Method method = device.method(name);
                    if (method == null) throw new IllegalArgumentException("unknown command, see help");
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length != args.size()) throw new IllegalArgumentException(name + " takes " + types.length + " arguments");
                    Object[] values = new Object[types.length];
                    for (int index = 0; index < types.length; index++)
                        values[index] = types[index] == int.class ? Integer.valueOf(args.get(index))
                                : types[index] == boolean.class ? (Object) Boolean.valueOf(args.get(index)) : args.get(index);
                    device.call(name, values);
                    if ("copyId".equals(name)) { settle(); System.out.println("clipboard: " + device.clipboard()); return; }
                }
            }
            settle();
            if (device.dialog() != null) System.out.println(device.describe());
        }

        /** Lets the app's work finish: until the state is idle and unchanged but for the clock. */
        private void settle() throws Exception {
            String last = "";
            for (int round = 0, quiet = 0; round < 40 && quiet < 3; round++) {
                device.step(Duration.ofMillis(500));
                Thread.sleep(250);
                print();
                JSONState state = new JSONState(device);
                quiet = state.idle && state.text.equals(last) ? quiet + 1 : 0;
                last = state.text;
            }
        }

        private void print() {
            device.output.forEach(System.out::println);
            device.output.clear();
        }
    }

    /** The last state without its clock, and whether nothing is in progress. */
    private static final class JSONState {
        final String text;
        final boolean idle;

        JSONState(Device device) throws Exception {
            if (device.state == null) { text = ""; idle = false; return; }
            org.json.JSONObject copy = new org.json.JSONObject(device.state.toString());
            copy.remove("seconds");
            text = copy.toString();
            String phase = device.state.optString("phase");
            idle = !device.state.optBoolean("busy") && !device.state.optBoolean("checkingPings")
                    && ("off".equals(phase) || "on".equals(phase));
        }
    }

    /** Splits on spaces; "..." keeps spaces and "" is an empty word. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher match = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (match.find()) words.add(match.group(1) != null ? match.group(1) : match.group(2));
        return words;
    }
}
