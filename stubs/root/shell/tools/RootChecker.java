/*
 * Stand-in for the root shell library that the app calls (not served by any registry). The rooted
 * phone is not rebuilt: these members run real processes on this machine, "sh" for a plain command
 * and "su" for root commands, and return the real lines that those print on standard output.
 */
package root.shell.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class RootChecker {

    public static class ShellCommand {

        /** Runs one command in a plain shell. */
        public static List<String> run(String command) {
            return runShell("sh", command);
        }

        /** Runs the commands in one root shell. */
        public static List<String> execute(String... commands) {
            return runShell("su", commands);
        }

        public static boolean isRooted() {
            return Su.isRooted();
        }

        public static boolean isAvailable() {
            return Su.isRooted();
        }
    }

    public static class Su {

        /** True when su gives a shell whose user id is 0. */
        public static boolean isRooted() {
            List<String> output = ShellCommand.execute("id -u");
            return !output.isEmpty() && "0".equals(output.get(0).trim());
        }
    }

    /**
     * Feeds the commands to the shell's standard input and collects its standard output. A shell
     * that can't be started gives no lines.
     */
    private static List<String> runShell(String shell, String... commands) {
        List<String> lines = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(shell)
                    .redirectError(ProcessBuilder.Redirect.appendTo(new File("/dev/null")))
                    .start();
            try (Writer input = new OutputStreamWriter(process.getOutputStream(), "UTF-8")) {
                for (String command : commands) {
                    input.write(command + "\n");
                }
                input.write("exit\n");
            }
            try (BufferedReader output = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = output.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.waitFor();
        } catch (IOException e) {
            return lines;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lines;
    }
}
