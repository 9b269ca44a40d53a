/*
 * Checks LogcatHelper by appending lines to the log buffer file named by LOGCAT_BUFFER and then
 * searching the saved files under wxgame/log on external storage. The buffer and the folder are
 * shared by all tests in the JVM. For that reason each test uses its own process id and finds its
 * file by text that only it wrote. tearDown stops the singleton after each test so its dumping
 * does not run on into the next test.
 */
package com.dalvolor.renren;

import static com.obrovo.hardtime.aligames.MainActivityTest.EXTERNAL_STORAGE;
import static com.obrovo.hardtime.aligames.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LogcatHelperTest {
    /**
     * Matches a date, a time to the second and two spaces, which the helper puts before each saved
     * line.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  ";
    private final File logFolder = new File(EXTERNAL_STORAGE.toFile(), "wxgame/log");
    private Activity activity;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LogcatHelper.getInstance().stop();
    }

    /** Appends lines to the device's log buffer that stubs/logcat prints. */
    private static void log(String... lines) throws IOException {
        // Lines are appended, so lines from earlier tests stay in the buffer under their own
        // process ids.
        Files.write(Paths.get(System.getenv("LOGCAT_BUFFER")), Arrays.asList(lines), StandardCharsets.UTF_8,
                StandardOpenOption.APPEND);
    }

    /** The lines of the saved log that holds the given text, or none. */
    private List<String> savedLogWith(String text) {
        // Returns the first file that holds the text; files left by earlier tests stay in the
        // folder.
        for (File file : logFolder.listFiles()) {
            try {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                if (lines.stream().anyMatch(line -> line.contains(text))) {
                    return lines;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Collections.emptyList();
    }

    @Test
    public void savesEveryLineOfThisProcessWithItsWriteTime() throws Exception {
        ShadowProcess.setPid(4321);
        // The line from another process and the empty line should both be left out, while the
        // earlier line of this process should still be saved.
        log("D/GpsLocation.java( 4321): before start", "I/Other( 999): other process", "");
        LogcatHelper.getInstance().init(activity);
        log("W/GpsLocation.java( 4321): after start");

        await(() -> !savedLogWith("after start").isEmpty());
        List<String> saved = savedLogWith("after start");
        // Exactly two lines are expected: the one written before init and the one written after,
        // in buffer order.
        assertEquals(2, saved.size());
        assertTrue(saved.get(0).matches(TIME + "D/GpsLocation\\.java\\( 4321\\): before start"));
        assertTrue(saved.get(1).matches(TIME + "W/GpsLocation\\.java\\( 4321\\): after start"));
        // FAT-style external storage refuses colons in file names.
        assertTrue(Arrays.stream(logFolder.list()).noneMatch(name -> name.contains(":")));
    }

    @Test
    public void stopEndsTheDumperBeforeLaterLinesAreSaved() throws Exception {
        // No other test uses this process id, so only this test's lines match.
        ShadowProcess.setPid(5678);
        LogcatHelper.getInstance().init(activity);
        log("D/GpsLocation.java( 5678): kept");
        await(() -> !savedLogWith("( 5678): kept").isEmpty());

        LogcatHelper.getInstance().stop();
        // Without a further line the dumper would keep waiting, so this one both triggers its end
        // and must not be saved.
        log("D/GpsLocation.java( 5678): dropped");
        // The dumper ends its logcat once it reads the next line.
        await(() -> ProcessHandle.current().children().count() == 0);
        // This is the same file as before, found again by the kept line.
        List<String> saved = savedLogWith("( 5678): kept");
        assertFalse(saved.stream().collect(Collectors.joining("\n")).contains("dropped"));
    }
}
