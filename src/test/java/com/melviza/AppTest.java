package com.melviza;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import timezone.TimeZoneServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with its stand-ins: the time service on the proxy port and the
 * backend folder, emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String DEVICE_ID = "device-4f2a";
    static final File backend = new File(System.getProperty("firebase.backend.dir"));

    Application app;

    @BeforeClass
    public static void startTimeService() throws IOException {
        try {
            TimeZoneServer.start(Integer.getInteger("http.proxyPort"));
        } catch (BindException alreadyRunning) {
        }
    }

    @Before
    public void resetDevice() throws IOException {
        // Frames come only as the looper's time passes, so an endless animation can't hold idle()
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        AppUtils.initialize(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        if (backend.exists()) {
            Files.walk(backend.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().compareTo(a.getPath()))
                    .forEach(File::delete);
        }
    }

    static void put(String object, String text) throws IOException {
        File file = new File(backend, object);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String object) {
        try {
            File file = new File(backend, object);
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lets a second of the main looper's time pass, for animations and delayed steps. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper, its clock keeping pace with this one, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > 40_000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
