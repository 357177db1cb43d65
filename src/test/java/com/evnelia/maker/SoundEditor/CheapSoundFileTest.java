/*
 * Checks CheapSoundFile on a generated WAV and a bundled MP3: the length it reads, the loud points
 * FilterData finds, and the frame count of a written cut. checkTrack serves both and calls
 * computeDoublesForAllZoomLevels before reading the length or filtering. The WAV test also checks
 * fades and how create and WriteFile refuse unsupported input.
 */
package com.evnelia.maker.SoundEditor;

import static org.junit.Assert.*;

import com.evnelia.maker.Models.SelectionPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheapSoundFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void checkTrack(CheapSoundFile f, double lengthMs, double loudFrom, double loudTo) {
        f.computeDoublesForAllZoomLevels();
        assertEquals(lengthMs, f.pixelsToMillisecs(f.mLenByZoomLevel[f.mZoomLevel] - 1), 150);
        f.FilterData();
        f.FilterData(); // must start over, not append
        // Expects at least one point per frame of the loud stretch less a second, each start after
        // the last and within the loud window widened by 100 ms. For the WAV that means 4 s of
        // frames, with starts from 4900 to 10100 ms.
        assertTrue(f.dataPointsArrayList.size() >= f.secondsToFrames((loudTo - loudFrom) / 1000 - 1));
        double last = -1;
        for (SelectionPoint p : f.dataPointsArrayList) {
            assertTrue(p.getStartMillis() > last && Math.abs(p.getStartMillis() - (loudFrom + loudTo) / 2) <= (loudTo - loudFrom) / 2 + 100);
            last = p.getStartMillis();
        }
    }

    @Test
    public void wavIsReadSearchedAndWrittenWithFades() throws Exception {
        // 15 s mono 8 kHz tone, loud from 5 s to 10 s
        ByteBuffer b = ByteBuffer.allocate(44 + 240000).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 240000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(240000);
        // 120000 samples at 8000 a second make 15 s, and samples 40000 to 79999 are the loud ones.
        for (int i = 0; i < 120000; i++) {
            b.putShort((short) ((i >= 40000 && i < 80000 ? 20000 : 1000) * Math.sin(i * 0.3)));
        }
        // The mixed-case extension must still be read as WAV.
        File wav = tmp.newFile("tone.Wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(b.array());
        }
        CheapSoundFile f = CheapSoundFile.create(wav.getPath(), null);
        checkTrack(f, 15000, 5000, 10000);

        // 4 s to 9 s, fading over 1 s at both ends
        File out = new File(tmp.getRoot(), "out.wav");
        // The reread cut has secondsToFrames(5) frames, so the third argument is a length, not an
        // end frame.
        f.writewavfile(out, f.secondsToFrames(4), f.secondsToFrames(5), true, true, f.secondsToFrames(1));
        CheapSoundFile g = CheapSoundFile.create(out.getPath(), null);
        g.computeDoublesForAllZoomLevels();
        assertEquals(f.secondsToFrames(5), g.mLenByZoomLevel[0]);
        ByteBuffer w = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int n = (w.capacity() - 44) / 2, head = 0, tail = 0, middle = 0;
        // The cut begins at a quiet 4 s, so fading in keeps its head under 100, and it ends at a
        // loud 9 s faded below 500. Sample n/2, 2.5 s in, is 6.5 s into the source and loud.
        for (int i = 0; i < 100; i++) {
            head = Math.max(head, Math.abs(w.getShort(44 + 2 * i)));
            tail = Math.max(tail, Math.abs(w.getShort(44 + 2 * (n - 1 - i))));
            middle = Math.max(middle, Math.abs(w.getShort(44 + 2 * (n / 2 + i))));
        }
        assertTrue(head < 100 && tail < 500 && middle > 19000);

        try {
            // A WAV source written to an .mp3 path must throw. create gives null for a .ogg path
            // that was never created, and throws on an empty .wav.
            f.WriteFile(new File(tmp.getRoot(), "out.mp3"), 0, 10, false, false, 0);
            fail();
        } catch (Exception expected) {
        }
        assertNull(CheapSoundFile.create(new File(tmp.getRoot(), "a.ogg").getPath(), null));
        try {
            CheapSoundFile.create(tmp.newFile("junk.wav").getPath(), null);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void mp3IsReadSearchedAndCopiedByFrame() throws Exception {
        // 10 s mono 22050 Hz tone, loud from 3 s to 8 s
        CheapSoundFile f = CheapSoundFile.create(new File(getClass().getResource("/tone.mp3").toURI()).getPath(), null);
        checkTrack(f, 10000, 3000, 8000);
        File out = new File(tmp.getRoot(), "cut.mp3");
        f.WriteFile(out, f.secondsToFrames(3), f.secondsToFrames(4), false, false, 0);
        CheapSoundFile g = CheapSoundFile.create(out.getPath(), null);
        g.computeDoublesForAllZoomLevels();
        assertEquals(f.secondsToFrames(4), g.mLenByZoomLevel[0]);
    }
}
