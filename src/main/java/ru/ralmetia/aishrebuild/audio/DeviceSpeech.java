/*
 * Wraps the platform text-to-speech engine and MediaPlayer behind blocking static calls: each
 * public method posts its work to the main looper, then waits on a CompletableFuture with a
 * timeout, turning failures and timeouts into IllegalStateException. withEngine creates a fresh
 * engine per call, runs an action once the engine has initialised, and always shuts the engine
 * down afterwards. render synthesises the texts into files one at a time, chained through the
 * utterance listener, while voices reports installed offline voices as JSON. play and stopPlayback
 * share one static player. Callers must be off the main thread, since waiting there would stall
 * the posted work until the timeout.
 */
package ru.ralmetia.aishrebuild.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceSpeech {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The current player, touched only inside work posted to MAIN and inside that player's
     * listeners.
     */
    private static MediaPlayer player;

    private DeviceSpeech() {
    }

    /**
     * Returns a JSON array with one object per installed voice, in name order: the voice name
     * serves as both id and name, alongside the language code and the locale's display name in
     * Russian.
     */
    public static String voices(Context context) {
        return withEngine(context, 15, (engine, result) -> {
            JSONArray voices = new JSONArray();
            for (Voice voice : installedVoices(engine)) {
                Locale locale = voice.getLocale();
                voices.put(new JSONObject()
                    .put("id", voice.getName())
                    .put("name", voice.getName())
                    .put("language", locale.getLanguage())
                    .put("locale", locale.getDisplayName(Locale.forLanguageTag("ru"))));
            }
            result.complete(voices.toString());
        });
    }

    public static int textLimit() {
        return TextToSpeech.getMaxSpeechInputLength();
    }

    /**
     * texts and paths are parallel arrays, so paths[i] receives the audio for texts[i]; the call
     * blocks for up to 120 seconds for the whole batch.
     */
    public static void render(
        Context context,
        String voiceId,
        float rate,
        String language,
        String[] texts,
        String[] paths
    ) {
        DeviceSpeech.<Void>withEngine(context, 120, (engine, result) -> {
            Voice selected = null;
            List<Voice> voices = installedVoices(engine);
            Voice defaultVoice = engine.getDefaultVoice();
            String targetLanguage = language.isEmpty()
                ? Locale.getDefault().getLanguage()
                : language;
            // With a voiceId, the first voice whose name is an exact match wins. Without one,
            // voices are matched by language: the default voice wins at once, or else the first
            // match in name order. Example: with language "ru" and voices a-ru and b-ru, a default
            // of b-ru picks b-ru, while an English default picks a-ru.
            for (Voice voice : voices) {
                boolean matches = voiceId.isEmpty()
                    ? targetLanguage.equals(voice.getLocale().getLanguage())
                    : voiceId.equals(voice.getName());
                if (!matches) {
                    continue;
                }
                if (!voiceId.isEmpty() || voice.equals(defaultVoice)) {
                    selected = voice;
                    break;
                }
                if (selected == null) {
                    selected = voice;
                }
            }
            // Falls back to the default voice only when no id and no language were given, and only
            // if that voice is among the installed ones.
            if (selected == null && voiceId.isEmpty()
                && language.isEmpty()
                && voices.contains(defaultVoice)
            ) {
                selected = defaultVoice;
            }
            if (selected == null || engine.setVoice(selected) != TextToSpeech.SUCCESS) {
                throw new IllegalStateException("No installed voice for this language");
            }
            engine.setSpeechRate(rate);
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Utterance ids are array indices, so finishing "2" starts index 3; posting to
                    // MAIN starts the next file from the main thread rather than from the
                    // listener's thread.
                    int next = Integer.parseInt(utteranceId) + 1;
                    MAIN.post(() -> renderPart(
                        engine,
                        texts,
                        paths,
                        next,
                        result
                    ));
                }

                @Override
                public void onError(String utteranceId) {
                    // Failing the future also halts the chain, because renderPart returns once the
                    // result is done.
                    result.completeExceptionally(new IllegalStateException(
                        "Voice synthesis failed"
                    ));
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    result.completeExceptionally(new IllegalStateException(
                        "Voice synthesis stopped"
                    ));
                }
            });
            // Starts the chain at index 0; an empty texts array completes at once.
            renderPart(engine, texts, paths, 0, result);
        });
    }

    private static void renderPart(
        TextToSpeech engine,
        String[] texts,
        String[] paths,
        int index,
        CompletableFuture<Void> result
    ) {
        // Covers failure, and also a timeout, because await cancels the future.
        if (result.isDone()) {
            return;
        }
        if (index == texts.length) {
            result.complete(null);
            return;
        }
        try {
            // A paths array shorter than texts throws here and fails the result through the catch
            // below.
            int status = engine.synthesizeToFile(
                texts[index],
                null,
                new File(paths[index]),
                String.valueOf(index)
            );
            // A non-success status is thrown so that it shares the catch path with other runtime
            // failures.
            if (status != TextToSpeech.SUCCESS) {
                throw new IllegalStateException("Voice synthesis could not start");
            }
        } catch (RuntimeException exception) {
            result.completeExceptionally(exception);
        }
    }

    /**
     * Leaves out voices that need the network or report a "notInstalled" feature and, when the
     * default engine is Google's, names ending in "-language". A null set gives
     * an empty list; sorting by name keeps the order stable.
     */
    private static List<Voice> installedVoices(TextToSpeech engine) {
        List<Voice> voices = new ArrayList<>();
        Set<Voice> supported = engine.getVoices();
        boolean googleEngine = "com.google.android.tts".equals(engine.getDefaultEngine());
        if (supported != null) {
            for (Voice voice : supported) {
                Set<String> features = voice.getFeatures();
                if (voice.isNetworkConnectionRequired()
                    || (googleEngine && voice.getName().endsWith("-language"))
                    || (features != null && features.contains("notInstalled"))) {
                    continue;
                }
                voices.add(voice);
            }
        }
        voices.sort(Comparator.comparing(Voice::getName));
        return voices;
    }

    /**
     * Replaces any current player and blocks for up to 10 seconds until playback starts, not until
     * it ends.
     */
    public static void play(String path) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        MAIN.post(() -> {
            if (player != null) {
                release(player);
            }
            MediaPlayer next = new MediaPlayer();
            player = next;
            try {
                next.setDataSource(path);
                next.setOnPreparedListener(prepared -> {
                    // The wait already ended, so the late player is released instead of started.
                    if (result.isDone()) {
                        release(prepared);
                        return;
                    }
                    try {
                        prepared.start();
                        result.complete(null);
                    } catch (RuntimeException exception) {
                        release(prepared);
                        result.completeExceptionally(exception);
                    }
                });
                next.setOnCompletionListener(DeviceSpeech::release);
                next.setOnErrorListener((failed, what, extra) -> {
                    release(failed);
                    result.completeExceptionally(new IllegalStateException(
                        "Audio playback failed"
                    ));
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    return true;
                });
                next.prepareAsync();
            } catch (IOException | RuntimeException exception) {
                release(next);
                result.completeExceptionally(exception);
            }
        });
        await(result, 10);
    }

    /**
     * Releases only the current player and clears the field; a player that a newer one has
     * replaced is left alone here.
     */
    private static void release(MediaPlayer item) {
        if (player == item) {
            player = null;
            item.release();
        }
    }

    /**
     * Returns without waiting; the release happens later on the main thread.
     */
    public static void stopPlayback() {
        MAIN.post(() -> {
            if (player != null) {
                release(player);
            }
        });
    }

    private static <T> T withEngine(
        Context context,
        int timeoutSeconds,
        EngineAction<T> action
    ) {
        CompletableFuture<T> result = new CompletableFuture<>();
        AtomicReference<TextToSpeech> createdEngine = new AtomicReference<>();
        MAIN.post(() -> {
            if (result.isDone()) {
                return;
            }
            try {
                TextToSpeech next = new TextToSpeech(
                    context.getApplicationContext(),
                    status -> MAIN.post(() -> {
                        if (result.isDone()) {
                            return;
                        }
                        try {
                            if (status != TextToSpeech.SUCCESS) {
                                throw new IllegalStateException(
                                    "Voice engine unavailable"
                                );
                            }
                            // onInit is posted to MAIN again so that this runs after
                            // createdEngine.set in the creating runnable, and the action never
                            // reads an unset engine.
                            action.run(createdEngine.get(), result);
                        } catch (JSONException | RuntimeException exception) {
                            result.completeExceptionally(exception);
                        }
                    })
                );
                createdEngine.set(next);
            } catch (RuntimeException exception) {
                result.completeExceptionally(exception);
            }
        });
        try {
            return await(result, timeoutSeconds);
        } finally {
            // Shutdown runs after success, failure or timeout. If the timeout came before
            // creation, the check at the top skipped creation, and the reference stays null.
            MAIN.post(() -> {
                TextToSpeech engine = createdEngine.get();
                if (engine != null) {
                    engine.shutdown();
                }
            });
        }
    }

    private static <T> T await(
        CompletableFuture<T> result,
        int timeoutSeconds
    ) {
        try {
            return result.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        } catch (ExecutionException | TimeoutException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Cancelling marks a pending future done, so late callbacks see isDone and stop; a
            // future that has already completed is unaffected.
            result.cancel(false);
        }
    }

    /**
     * Runs on the main thread with an initialised engine. The action must complete the result
     * itself or throw, otherwise the caller waits until the timeout.
     */
    private interface EngineAction<T> {
        void run(TextToSpeech engine, CompletableFuture<T> result)
            throws JSONException;
    }
}
