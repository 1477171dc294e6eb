// Stands in for the device's text-to-speech engine behind TextToSpeech: reports init, names a
// default voice and speaks each synthesizeToFile text into a WAV file that ShadowMediaPlayer plays.
package ru.ralmetia.aishrebuild.stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {
    private static final int SAMPLE_RATE = 16000;
    private final Handler main = new Handler(Looper.getMainLooper());
    @RealObject
    private TextToSpeech realEngine;

    /** Like a bound engine, reports SUCCESS to the init listener later, on the main looper. */
    @Implementation
    @Override
    protected void __constructor__(
        Context context,
        TextToSpeech.OnInitListener listener,
        String engine,
        String packageName,
        boolean useFallback
    ) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        main.post(() -> {
            if (!isShutdown() && getOnInitListener() != null) {
                getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        });
    }

    /**
     * The engine's voice for the device locale: one that speaks offline if there is one, then
     * the first by name; null when no voice has that locale.
     */
    @Implementation
    protected Voice getDefaultVoice() {
        return getVoices().stream()
            .filter(voice -> voice.getLocale().equals(Locale.getDefault()))
            .min(Comparator.comparing(ShadowSpeechEngine::needsDownload)
                .thenComparing(Voice::getName))
            .orElse(null);
    }

    private static boolean needsDownload(Voice voice) {
        Set<String> features = voice.getFeatures();
        return voice.isNetworkConnectionRequired()
            || (features != null && features.contains("notInstalled"));
    }

    /**
     * Queues the text; on the main looper it is written as 16 kHz mono PCM (a tone a character,
     * silence for spaces, shorter at higher speech rates), registered with ShadowMediaPlayer under
     * its duration, and reported by onStart/onDone, or by onError when the text is longer than
     * the engine's limit or the file can't be written.
     */
    @Implementation
    @Override
    protected int synthesizeToFile(
        CharSequence text,
        Bundle params,
        File file,
        String utteranceId
    ) {
        String words = text.toString();
        Bundle engineParams = ReflectionHelpers.getField(realEngine, "mParams");
        int rate = engineParams.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100);
        main.post(() -> {
            UtteranceProgressListener listener = getUtteranceProgressListener();
            try {
                if (words.length() > TextToSpeech.getMaxSpeechInputLength()) {
                    throw new IOException("Text longer than the engine's limit");
                }
                int millis = writeWave(words, rate, file);
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
                for (String path : new String[] {file.getPath(), file.getAbsolutePath()}) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
                }
                if (listener != null) {
                    listener.onStart(utteranceId);
                    listener.onDone(utteranceId);
                }
            } catch (IOException exception) {
                if (listener != null) {
                    listener.onError(utteranceId, TextToSpeech.ERROR_OUTPUT);
                }
            }
        });
        return TextToSpeech.SUCCESS;
    }

    /** Writes the WAV file and returns its length in milliseconds. */
    private static int writeWave(String words, int rate, File file) throws IOException {
        int perChar = Math.max(1, SAMPLE_RATE * 6 / rate); // 60 ms a character at rate 100
        int samples = words.length() * perChar;
        ByteBuffer wave = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wave.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
            .putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            char c = words.charAt(i / perChar);
            double hertz = Character.isWhitespace(c) ? 0 : 150 + c % 32 * 15;
            wave.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE)));
        }
        Files.write(file.toPath(), wave.array());
        return samples * 1000 / SAMPLE_RATE;
    }
}
