package com.elberix.example;

import com.elberix.host.JsHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app in Robolectric (Android here) and then plays a script of JS calls,
 * printing what each returns. Run it with: mvn -q test-compile exec:exec -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("script", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JsHost host = new JsHost();
        System.out.println(host.startReport());
        host.bridge.print = true;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    host.run(line);
                } catch (Exception e) {
                    System.out.println("  !! " + e);
                }
            }
        } finally {
            host.close();
        }
    }
}
