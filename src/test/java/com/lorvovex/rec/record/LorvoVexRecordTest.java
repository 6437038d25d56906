/*
 * Runs LorvoVexRecord's recording thread under Robolectric with a scripted microphone and checks
 * what its listener receives. Mic feeds seeded random bytes through ShadowAudioRecord. The
 * listener collects bytes, chunk sizes, error strings and end calls into the test's fields. Each
 * test builds its Mic, then calls start, then waits in finish before asserting.
 */
package com.lorvovex.rec.record;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.media.AudioRecord;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LorvoVexRecordTest {

    /**
     * Every byte passed to onRecording, in arrival order, for comparison with Mic's pcm.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Integer> chunks = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private int ends;
    /**
     * When set, onRecording throws it before keeping any data, so a test can make the listener
     * fail.
     */
    private RuntimeException failure;

    private final IACRCloudRecordListener listener = new IACRCloudRecordListener() {
        public void onRecordEnd() { ends++; }
        public void onRecording(byte[] data) {
            if (failure != null) throw failure;
            chunks.add(data.length);
            received.write(data, 0, data.length);
        }
        public void onRecordError(String error) { errors.add(error); }
    };

    /** Empty reads before each chunk of pcm; at its end, waits for released, then fails. */
    private static class Mic implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        /**
         * drained opens once a read finds pcm used up; released lets that held read return.
         */
        final CountDownLatch drained = new CountDownLatch(1), released = new CountDownLatch(1);
        final int empties;
        int pos, empty;

        Mic(int size, int empties) {
            // Seeding with the size makes the bytes repeatable; setSource makes this Mic what
            // AudioRecord reads from.
            new Random(size).nextBytes(pcm = new byte[size]);
            this.empties = empties;
            ShadowAudioRecord.setSource(this);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int length, boolean blocking) {
            // With empties 9, calls 1 to 9 return 0 and call 10 goes on, resetting the count.
            if (empty++ < empties) return 0;
            empty = 0;
            if (pos == pcm.length) {
                drained.countDown();
                // Held at most 5 seconds, even if released is never counted down.
                try { released.await(5, SECONDS); } catch (InterruptedException e) { }
                return -1;
            }
            // With 3000 bytes in the 1280-byte pieces the first test expects, the last piece is
            // 3000 - 2560 = 440.
            int n = Math.min(length, pcm.length - pos);
            System.arraycopy(pcm, pos, data, offset, n);
            pos += n;
            return n;
        }
    }

    @Implements(AudioRecord.class)
    public static class UninitializedAudioRecord {
        @Implementation
        protected int getState() { return AudioRecord.STATE_UNINITIALIZED; }
    }

    private LorvoVexRecord start(long duration) {
        LorvoVexRecord record = new LorvoVexRecord(listener);
        record.setDuration(duration);
        record.start();
        return record;
    }

    /**
     * Fails if the recording thread is still alive after 5 seconds.
     */
    private void finish(LorvoVexRecord record) throws InterruptedException {
        record.join(5000);
        assertFalse(record.isAlive());
    }

    @Test
    public void streamsUntilStoppedThenReleases() throws Exception {
        Mic mic = new Mic(3000, 0);
        LorvoVexRecord record = start(0);
        // Stop is requested while Mic holds its final read, and only then does that read return
        // -1; in this order no error is expected.
        assertTrue(mic.drained.await(5, SECONDS));
        record.reqStop();
        mic.released.countDown();
        finish(record);
        assertArrayEquals(mic.pcm, received.toByteArray());
        assertEquals(List.of(1280, 1280, 440), chunks);
        assertEquals(List.of(), errors);
        assertEquals(1, ends);
        assertTrue(ShadowLog.getLogsForTag("LorvoVexRecord").stream()
                .anyMatch(l -> l.type == Log.ERROR && l.msg.equals("releaseAudioRecord")));
    }

    @Test
    public void endsByItselfAfterTheSetDuration() throws Exception {
        new Mic(20000, 0);
        finish(start(250));
        // Duration 250 should end it after 5120 bytes, four 1280-byte chunks, though Mic holds
        // 20000.
        assertEquals(5120, received.size());
        assertEquals(1, ends);
    }

    @Test
    @Config(shadows = UninitializedAudioRecord.class)
    public void reportsARecorderThatCannotStart() throws Exception {
        finish(start(0));
        assertEquals(List.of("2000: record init error"), errors);
        assertEquals(0, ends);
    }

    @Test
    public void toleratesAFewEmptyReadsButReportsReadsThatKeepFailing() throws Exception {
        // Released up front, so at the end each read returns -1 after nine empty reads instead of
        // waiting.
        new Mic(2560, 9).released.countDown();
        finish(start(0));
        assertEquals(2560, received.size());
        assertEquals(List.of("2000: read buffer error!"), errors);
        assertEquals(1, ends);
    }

    @Test
    public void reportsAnExceptionWhileRecording() throws Exception {
        new Mic(1280, 0);
        // The first onRecording throws; its message should come back as the error text after code
        // 2000.
        failure = new IllegalStateException("listener failed");
        finish(start(0));
        assertEquals(List.of("2000: listener failed"), errors);
        assertEquals(1, ends);
    }
}
