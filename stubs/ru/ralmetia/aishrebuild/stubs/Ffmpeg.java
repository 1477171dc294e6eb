// Runs Debian's ffmpeg or ffprobe for the media stand-ins: the device's decoder, encoder and muxer.
package ru.ralmetia.aishrebuild.stubs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Ffmpeg {
    /** Runs the command (args[0] is ffmpeg or ffprobe) with input on stdin, returns its stdout. */
    public static byte[] run(byte[] input, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(args));
        command.addAll(1, List.of("-v", "error"));
        Process process = new ProcessBuilder(command).start();
        Thread feeder = new Thread(() -> {
            try (OutputStream in = process.getOutputStream()) {
                if (input != null) in.write(input);
            } catch (IOException ignored) {
                // The process ended without reading everything; its exit code tells.
            }
        });
        feeder.start();
        byte[] out = process.getInputStream().readAllBytes();
        String error = new String(process.getErrorStream().readAllBytes());
        try {
            feeder.join();
            if (process.waitFor() != 0) throw new IOException(args[0] + " failed: " + error);
        } catch (InterruptedException e) {
            process.destroy();
            throw new InterruptedIOException();
        }
        return out;
    }

    private Ffmpeg() {}
}
