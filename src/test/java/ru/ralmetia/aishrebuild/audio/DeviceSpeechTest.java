/*
 * Robolectric tests for DeviceSpeech: listing usable voices, rendering texts into WAV files,
 * playing and stopping a file, choosing a voice, and turning failures into IllegalStateException.
 * Four voices go into the shadow text-to-speech engine before each test. Every DeviceSpeech call
 * except stopPlayback runs on a worker thread through offMain, while the test thread keeps idling
 * the main looper so work queued there can run. Results are read from the written files, the
 * shadow media players and the voice set on the last engine instance.
 */
package ru.ralmetia.aishrebuild.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.Voice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DeviceSpeechTest {
    /**
     * Each test gets a fresh directory, so output files from one test never reach another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void install() {
        // Names whose set order differs from name order, so the sorting shows.
        voice("russian", "ru-RU", false);
        voice("english", "en-US", false);
        // A network voice, which the listing and the voice choice are expected to skip.
        voice("en-us-x-network", "en-US", true);
        // The "notInstalled" feature marks this voice as absent, so German has no usable voice in
        // these tests.
        voice("de-de-x-missing", "de-DE", false, "notInstalled");
    }

    /**
     * Builds a voice with normal quality and latency; the trailing features become an immutable
     * set, and Set.of throws on a duplicate feature.
     */
    private static void voice(String name, String tag, boolean network, String... features) {
        ShadowTextToSpeech.addVoice(new Voice(name, Locale.forLanguageTag(tag),
            Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, Set.of(features)));
    }

    /** Calls DeviceSpeech from another thread, as the app does, while the main looper runs. */
    private static void offMain(Runnable work) throws Exception {
        // The null result only gives get() something to return; its real job is to capture
        // whatever the worker throws.
        FutureTask<Void> task = new FutureTask<>(work, null);
        new Thread(task).start();
        // Idling the main looper while the worker runs keeps anything the worker waits for on the
        // main thread from blocking until the test timeout; the 2 ms sleep gives the worker real
        // time.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        try {
            task.get();
        } catch (ExecutionException exception) {
            // Unwraps the worker's failure so assertThrows sees its own type, for example
            // IllegalStateException, rather than ExecutionException.
            throw (RuntimeException) exception.getCause();
        }
    }

    private String path(String name) {
        return new File(dir.getRoot(), name).getPath();
    }

    private void render(String voiceId, String language, String[] texts, String... paths)
        throws Exception {
        offMain(() -> DeviceSpeech.render(app, voiceId, 1f, language, texts, paths));
    }

    /**
     * Renders one short text and returns the name of the voice that render set on the engine,
     * which is the voice it chose.
     */
    private String speaker(String voiceId, String language) throws Exception {
        render(voiceId, language, new String[] {"Да"}, path("x.wav"));
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            .getCurrentVoice().getName();
    }

    @Test(timeout = 20000)
    public void voicesListsInstalledOfflineVoicesInNameOrder() throws Exception {
        // A one-element array lets the lambda hand its result back out of the worker thread.
        String[] json = new String[1];
        offMain(() -> json[0] = DeviceSpeech.voices(app));
        // Only the two installed offline voices appear, sorted by name ("english" before
        // "russian") and not in the order they were added.
        assertEquals("[{\"id\":\"english\",\"name\":\"english\",\"language\":\"en\","
            + "\"locale\":\"английский (Соединенные Штаты)\"},{\"id\":\"russian\","
            + "\"name\":\"russian\",\"language\":\"ru\",\"locale\":\"русский (Россия)\"}]",
            json[0]);
        assertEquals(4000, DeviceSpeech.textLimit());
    }

    @Test(timeout = 20000)
    public void renderSpeaksEachTextIntoItsFile() throws Exception {
        String a = path("a.wav");
        String b = path("b.wav");
        // An empty voice id with language "ru" leaves the choice to the language.
        render("", "ru", new String[] {"Привет", "Второй текст"}, a, b);
        byte[] first = Files.readAllBytes(Paths.get(a));
        assertEquals("RIFF", new String(first, 0, 4));
        // The second, longer text yields a larger file than the first, which shows each text went
        // to its own path.
        assertTrue(Files.size(Paths.get(b)) > first.length);
        assertEquals("russian", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            .getCurrentVoice().getName());
    }

    @Test(timeout = 20000)
    public void playStartsAndReleasesOnCompletionOrStop() throws Exception {
        String a = path("a.wav");
        render("", "ru", new String[] {"Привет"}, a);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each shadow player as it is created, so index 0 is the first play call and index
        // 1 the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        offMain(() -> DeviceSpeech.play(a));
        assertEquals(State.STARTED, players.get(0).getState());
        // One second of fake time lets the shadow player finish; END shows the player was released
        // on completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.END, players.get(0).getState());
        offMain(() -> DeviceSpeech.play(a));
        DeviceSpeech.stopPlayback();
        // Idling after stopPlayback runs any work it queued on the main looper before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(State.END, players.get(1).getState());
    }

    @Test(timeout = 30000)
    public void renderChoosesVoiceByIdThenLanguageWithDefaultFirst() throws Exception {
        voice("a-en-gb", "en-GB", false);
        // "raduga" sorts before "russian", so it is the first Russian voice in name order.
        voice("raduga", "ru-RU", false);
        // An explicit voice id wins even though its language does not match "ru".
        assertEquals("english", speaker("english", "ru"));
        // en-US is the device's locale, so its voice is the default and beats a-en-gb.
        assertEquals("english", speaker("", "en"));
        // No Russian voice belongs to the device locale, so name order decides: "raduga" precedes
        // "russian".
        assertEquals("raduga", speaker("", "ru"));
        // Network and notInstalled voices are not chosen.
        for (String[] call : new String[][] {{"", "de"}, {"en-us-x-network", ""}}) {
            // German has only a notInstalled voice, and the network voice's id with no language
            // finds nothing either; both end in the same message.
            Exception failure = assertThrows(IllegalStateException.class,
                () -> speaker(call[0], call[1]));
            assertTrue(failure.getMessage().endsWith("No installed voice for this language"));
        }
    }

    @Test(timeout = 20000)
    public void failuresSurfaceAsIllegalStateException() throws Exception {
        // Playing a file that does not exist must fail with IllegalStateException.
        assertThrows(IllegalStateException.class,
            () -> offMain(() -> DeviceSpeech.play(path("missing.wav"))));
        // The output directory does not exist, so writing the file fails.
        Exception failure = assertThrows(IllegalStateException.class,
            () -> render("", "ru", new String[] {"Да"}, path("no/such/dir.wav")));
        assertTrue(failure.getMessage().endsWith("Voice synthesis failed"));
        // Two texts with one path must be refused.
        assertThrows(IllegalStateException.class,
            () -> render("", "ru", new String[] {"Да", "Нет"}, path("a.wav")));
    }
}
