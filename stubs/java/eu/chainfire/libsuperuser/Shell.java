/*
 * Stand-in for libsuperuser's Shell, which no registry here serves: only the members that
 * Installer calls, running this machine's own su, so the commands really run. The system property
 * eveusb.su names another su command (a test's refusing su).
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    public static class SU {

        /**
         * True when su runs commands as uid 0.
         */
        public static boolean available() {
            List<String> out = run("id -u");
            return out != null && out.contains("0");
        }

        /**
         * The first line that su prints of its version, or null.
         */
        public static String version(boolean internal) {
            // The internal flag is ignored and su --version is run directly, unlike libsuperuser,
            // which uses the flag to choose between su -V and su -v.
            List<String> out = exec(new String[] { su(), "--version" }, null);
            return (out == null || out.isEmpty()) ? null : out.get(0);
        }

        /**
         * Runs the commands in su and returns the lines they printed, or null when su can't run.
         */
        public static List<String> run(String command) {
            return exec(new String[] { su() }, command);
        }
    }

    private static String su() {
        return System.getProperty("eveusb.su", "su");
    }

    /**
     * Feeds input to the command's standard input, then reads its standard output to its end: a
     * child that detaches must close its standard streams.
     */
    private static List<String> exec(String[] command, String input) {
        try {
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (OutputStream in = process.getOutputStream()) {
                if (input != null)
                    in.write((input + "\n").getBytes());
            }
            List<String> lines = new ArrayList<String>();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null)
                    lines.add(line);
            }
            process.waitFor();
            return lines;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
