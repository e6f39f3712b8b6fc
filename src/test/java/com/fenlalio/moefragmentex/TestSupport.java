package com.fenlalio.moefragmentex;

import android.os.Looper;

import com.fenlalio.moefragmentex.app.Const;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the stand-in server (one per JVM), the rule folder, the main looper. */
public class TestSupport {
    public static final String HOST_KEY = "moefragmentex.ruleHost";

    /** Starts the stand-in once for the JVM and points the app's rule repository at it. */
    public static String host() throws Exception {
        if (System.getProperty(HOST_KEY) == null) {
            System.setProperty(HOST_KEY, StandInServer.start().getBaseUrl());
        }
        return System.getProperty(HOST_KEY);
    }

    /** Empties the rule folder, then installs the named sample rules from stubs/standin/rules. */
    public static void rules(String... names) throws Exception {
        Const.SITE_RULE_DIRECTORY.mkdirs();
        for (File f : Const.SITE_RULE_DIRECTORY.listFiles()) f.delete();
        for (String name : names) {
            String text = new String(Files.readAllBytes(new File("stubs/standin/rules", name).toPath()), StandardCharsets.UTF_8);
            Files.write(new File(Const.SITE_RULE_DIRECTORY, name).toPath(),
                    text.replace("{{host}}", host()).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Points an item's group at a port where nothing listens. */
    public static <T> T groupOnAServerThatIsDown(T item) throws Exception {
        Field group = item.getClass().getDeclaredField("group_url");
        group.setAccessible(true);
        try (ServerSocket free = new ServerSocket(0)) { group.set(item, "http://127.0.0.1:" + free.getLocalPort() + "/group"); }
        return item;
    }
}
