/*
 * Reads the engine calls written after a byte offset, from the log file named by an environment
 * variable, so a test can mark before acting and then see only the calls its action caused. mark
 * and calls share that offset, and await polls calls until the wanted call arrives.
 */
package com.nordanix.blammo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The calls the engine stand-in got since this log was made or last marked, read from the file
 * that STARDOMKIM_ENGINE_LOG names, as "Class.method(args)".
 */
public final class EngineLog {
    /**
     * Read once per instance; every read uses this path.
     */
    private final String path = System.getenv("STARDOMKIM_ENGINE_LOG");
    private long mark;

    public EngineLog() {
        mark();
    }

    public void mark() {
        // A missing file has length zero, so everything logged later counts.
        mark = new java.io.File(path).length();
    }

    public List<String> calls() {
        List<String> calls = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Nothing past the mark yields an empty list with no read.
            if (file.length() > mark) {
                byte[] text = new byte[(int) (file.length() - mark)];
                file.seek(mark);
                file.readFully(text);
                // String.split drops the trailing empty piece after the last newline, so a log
                // ending in a newline gives no blank call.
                for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
                    calls.add(line.replaceFirst("^ENGINE ", ""));
                }
            }
        } catch (java.io.FileNotFoundException e) {
            // nothing logged yet
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return calls;
    }

    /** Waits up to five seconds for the call: calls queued for the GL thread arrive a little later. */
    public boolean await(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !calls().contains(call); i++) {
            Thread.sleep(10);
        }
        return calls().contains(call);
    }
}
