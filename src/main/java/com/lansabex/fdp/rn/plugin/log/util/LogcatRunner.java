/*
 * Starts an external command and collects its standard output as text, ending each line with the
 * platform line separator. A failure to start returns an empty string. A read error is logged and
 * whatever was read so far is returned, and once reading stops the process is destroyed.
 */
package com.lansabex.fdp.rn.plugin.log.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatRunner {

    public static String runCommand(String[] commands) {
        Process process;
        try {
            process = Runtime.getRuntime().exec(commands);
        } catch (IOException e) {
            Logger.error(Logger.tag, "IOException at logcat command.");
            return "";
        }

        String newline = System.getProperty("line.separator");
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(newline);
            }
        } catch (IOException e) {
            Logger.error(Logger.tag, "IOException at BufferedReader.");
        } finally {
            // ends the process and closes its other streams
            process.destroy();
        }

        return output.toString();
    }
}
