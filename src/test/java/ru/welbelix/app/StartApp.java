package ru.welbelix.app;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README, "Start"): launches the app under Robolectric and plays the script named by
 * -Dscript (the Dart UI and the system), printing one JSON line per reply and event. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "examples/start.txt");
        new AppHost().run(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
    }
}
