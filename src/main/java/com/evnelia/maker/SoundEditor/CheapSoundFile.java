/*
 * create reads a whole MP3 or WAV file into memory and splits it into frames, keeping the MPEG
 * frame bytes for an MP3. It decodes everything into one interleaved 16-bit PCM array, then
 * computes one gain per frame. Zoom lengths, pixel and second conversions, and FilterData's points
 * are all derived from mNumFrames, mSamplesPerFrame and mSampleRate. WriteFile cuts the kept MPEG
 * bytes by frame offsets. writewavfile rebuilds a WAV from the PCM, so it serves both kinds of
 * source.
 */
package com.evnelia.maker.SoundEditor;

import com.evnelia.maker.Models.SelectionPoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * An MP3 or 16-bit PCM WAV file held as frames of decoded samples with a gain (RMS) each. MP3
 * frames are the file's own MPEG frames; WAV frames are 1152 samples per channel.
 */
public class CheapSoundFile {

    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    /**
     * Indexed by the header's 4-bit bitrate field. Indexes 0 and 15 never reach these tables,
     * because frameLength rejects them.
     */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * MPEG-1 rates by the 2-bit rate field; frameLength halves them for MPEG-2 and quarters them
     * for MPEG-2.5.
     */
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    public int[] mLenByZoomLevel;
    public int mZoomLevel;
    public ArrayList<SelectionPoint> dataPointsArrayList = new ArrayList<>();

    private int mSampleRate;
    private int mChannels;
    private int mSamplesPerFrame = 1152;
    private int mNumFrames;
    /**
     * Samples are interleaved by channel and zero-padded to whole frames, so frame i starts at i *
     * mSamplesPerFrame * mChannels.
     */
    private short[] mPcm;
    private int[] mGains;
    // MP3 only: the MPEG frames back to back, and where each starts (plus the end)
    private byte[] mMp3;
    private int[] mOffsets;

    public static CheapSoundFile create(String path, ProgressListener listener) throws IOException {
        String name = path.toLowerCase(Locale.ROOT);
        boolean mp3 = name.endsWith(".mp3");
        // The extension alone picks the reader; any other kind of file returns null rather than
        // throwing.
        if (!mp3 && !name.endsWith(".wav")) return null;
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        CheapSoundFile sf = new CheapSoundFile();
        if (mp3) sf.readMp3(data);
        else sf.readWav(data);
        // This is checked here too because readWav accepts a data chunk that holds no samples.
        if (sf.mNumFrames == 0) throw new IOException("No audio in " + path);
        sf.computeGains(listener);
        return sf;
    }

    private void readWav(byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !tag(data, 0).equals("RIFF") || !tag(data, 8).equals("WAVE")) {
            throw new IOException("Not a WAV file");
        }
        int pos = 12, bits = 0, dataPos = -1, dataLen = 0;
        // The walk stops at the data chunk, so a fmt chunk placed after it is never read and the
        // file is refused below.
        while (pos + 8 <= data.length && dataPos < 0) {
            int len = b.getInt(pos + 4);
            // Only a fmt chunk with format code 1, uncompressed PCM, sets the layout. Other codes
            // leave bits at 0.
            if (tag(data, pos).equals("fmt ") && b.getShort(pos + 8) == 1) {
                mChannels = b.getShort(pos + 10);
                mSampleRate = b.getInt(pos + 12);
                bits = b.getShort(pos + 22);
            } else if (tag(data, pos).equals("data")) {
                dataPos = pos + 8;
                dataLen = Math.min(len, data.length - dataPos);
            }
            if (len < 0) break;
            // Chunks are padded to an even size, so a length of 5 advances pos by 8 + 5 + 1 = 14.
            pos += 8 + len + (len & 1);
        }
        if (dataPos < 0 || bits != 16 || mChannels < 1 || mChannels > 2 || mSampleRate <= 0) {
            throw new IOException("Not a 16-bit PCM WAV file");
        }
        int samples = dataLen / (2 * mChannels);
        // Rounds up to whole frames. For example, one second of 44100 Hz mono is 44100 samples,
        // which makes 39 frames, and the last 828 slots stay zero.
        mNumFrames = (samples + mSamplesPerFrame - 1) / mSamplesPerFrame;
        mPcm = new short[mNumFrames * mSamplesPerFrame * mChannels];
        b.position(dataPos);
        b.asShortBuffer().get(mPcm, 0, samples * mChannels);
    }

    private void readMp3(byte[] data) throws IOException {
        int pos = 0, first = 0;
        if (data.length > 10 && tag(data, 0).startsWith("ID3")) {
            // Skips an ID3v2 tag. Its size is four bytes of seven bits each, counted after the
            // 10-byte tag header.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | data[9] & 0x7f);
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        ArrayList<Integer> offsets = new ArrayList<>();
        // Scans byte by byte for a valid header, so junk between frames or a trailing tag is
        // passed over instead of ending the read.
        while (pos + 4 <= data.length) {
            int h = ByteBuffer.wrap(data, pos, 4).getInt();
            int len = frameLength(h);
            // after the first frame, only frames of the same version, layer and rate count
            if (len == 0 || pos + len > data.length || first != 0 && (h & 0xfffe0c00) != (first & 0xfffe0c00)) {
                pos++;
                continue;
            }
            // The first valid frame sets the reference header even when it is a Xing or Info
            // frame. Such a frame holds no audio and is left out of the kept frames.
            if (first == 0) {
                first = h;
                if (isXing(data, pos, len)) {
                    pos += len;
                    continue;
                }
            }
            // Offsets are positions in the kept bytes, not in the file, since skipped bytes and
            // the info frame are not copied.
            offsets.add(frames.size());
            frames.write(data, pos, len);
            pos += len;
        }
        mNumFrames = offsets.size();
        if (mNumFrames == 0) throw new IOException("No MPEG frames");
        // The extra end offset lets the last frame's length be taken as mOffsets[i + 1] -
        // mOffsets[i] like any other; WriteFile relies on this.
        offsets.add(frames.size());
        mOffsets = new int[offsets.size()];
        for (int i = 0; i < mOffsets.length; i++) mOffsets[i] = offsets.get(i);
        mMp3 = frames.toByteArray();

        // Decodes the kept frames with JLayer. mPcm is sized from the first decoded header, so 100
        // frames of MPEG-1 stereo give 100 * 1152 * 2 = 230400 shorts.
        Bitstream bs = new Bitstream(new ByteArrayInputStream(mMp3));
        Decoder decoder = new Decoder();
        try {
            for (int i = 0; i < mNumFrames; i++) {
                Header header = bs.readFrame();
                if (header == null) break;
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bs);
                if (mPcm == null) {
                    mSampleRate = header.frequency();
                    mChannels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
                    mSamplesPerFrame = header.version() == Header.MPEG1 ? 1152 : 576;
                    mPcm = new short[mNumFrames * mSamplesPerFrame * mChannels];
                }
                int frameLen = mSamplesPerFrame * mChannels;
                // At most one frame's worth is copied, so a longer buffer cannot spill into the
                // next frame.
                System.arraycopy(out.getBuffer(), 0, mPcm, i * frameLen, Math.min(frameLen, out.getBufferLength()));
                bs.closeFrame();
            }
        } catch (JavaLayerException e) {
            throw new IOException(e);
        }
        if (mPcm == null) throw new IOException("No decodable MPEG frames");
    }

    /** Byte length of the MPEG audio layer III frame with header h, or 0 if h is no such header. */
    private static int frameLength(int h) {
        // Header fields: version (3 is MPEG-1, 2 is MPEG-2, 0 is MPEG-2.5, 1 is reserved), then
        // the bitrate index, rate index and padding bit.
        int version = h >> 19 & 3, kbps = h >> 12 & 15, rate = h >> 10 & 3, pad = h >> 9 & 1;
        // Rejects a missing 11-bit sync, the reserved version, any layer but III, a free or
        // invalid bitrate, and the reserved rate.
        if ((h & 0xffe00000) != 0xffe00000 || version == 1 || (h >> 17 & 3) != 1 || kbps == 0 || kbps == 15 || rate == 3) {
            return 0;
        }
        // For example, 128 kbps at 44100 Hz gives 144000 * 128 / 44100 = 417 bytes, or 418 with
        // padding.
        if (version == 3) return 144000 * MPEG1_KBPS[kbps] / MPEG1_RATES[rate] + pad;
        // MPEG-2 and 2.5 frames hold half as many samples, hence 72000. For example, 64 kbps at
        // 22050 Hz gives 72000 * 64 / 22050 = 208 bytes.
        return 72000 * MPEG2_KBPS[kbps] / (MPEG1_RATES[rate] >> (version == 2 ? 1 : 2)) + pad;
    }

    private static boolean isXing(byte[] data, int pos, int len) {
        // Where the tag sits depends on version and channel mode, so each possible offset is tried
        // in turn.
        for (int o : new int[] {13, 21, 36}) {
            if (o + 4 <= len && (tag(data, pos + o).equals("Xing") || tag(data, pos + o).equals("Info"))) return true;
        }
        return false;
    }

    private static String tag(byte[] data, int pos) {
        return new String(data, pos, 4, StandardCharsets.US_ASCII);
    }

    private void computeGains(ProgressListener listener) {
        int frameLen = mSamplesPerFrame * mChannels;
        mGains = new int[mNumFrames];
        for (int i = 0; i < mNumFrames; i++) {
            long sum = 0;
            // Each square of a 16-bit sample fits an int (at most 2^30), and the sum is a long, so
            // a frame cannot overflow.
            for (int j = i * frameLen; j < (i + 1) * frameLen; j++) sum += mPcm[j] * mPcm[j];
            // The zero padding counts in the mean, so a part-filled last frame reads quieter than
            // its real samples.
            mGains[i] = (int) Math.sqrt(sum / (double) frameLen);
            if (listener != null) listener.reportProgress((i + 1) / (double) mNumFrames);
        }
    }

    private double frameMillisecs() {
        return mSamplesPerFrame * 1000.0 / mSampleRate;
    }

    public int secondsToFrames(double seconds) {
        // Rounds to the nearest frame: 10 s at 44100 Hz with 1152 samples per frame is 382.8, so
        // 383.
        return (int) (seconds * mSampleRate / mSamplesPerFrame + 0.5);
    }

    /** Level 0 draws one pixel per frame; each further level halves the length. */
    public void computeDoublesForAllZoomLevels() {
        mLenByZoomLevel = new int[3];
        for (int i = 0; i < mLenByZoomLevel.length; i++) {
            // Rounds up: 1001 frames give 1001, 501 and 251 pixels.
            mLenByZoomLevel[i] = (mNumFrames + (1 << i) - 1) >> i;
        }
        mZoomLevel = 0;
    }

    public double pixelsToMillisecs(int pixels) {
        // The long shift avoids int overflow. At level 2, 10 pixels are 40 frames, about 1045 ms
        // at 26.12 ms per frame.
        return ((long) pixels << mZoomLevel) * frameMillisecs();
    }

    /** Adds a point for each frame whose gain is at least half a standard deviation above the mean. */
    public void FilterData() {
        dataPointsArrayList.clear();
        double sum = 0, squares = 0;
        for (int g : mGains) {
            sum += g;
            squares += (double) g * g;
        }
        double mean = sum / mNumFrames;
        // Uses the population deviation; max(0, ...) keeps rounding from producing a negative
        // variance. For example, gains 0, 0, 10 and 10 give mean 5, deviation 5 and a limit of
        // 7.5, so frames 2 and 3 are marked.
        double limit = mean + 0.5 * Math.sqrt(Math.max(0, squares / mNumFrames - mean * mean));
        for (int i = 0; i < mNumFrames; i++) {
            if (mGains[i] >= limit) {
                double ms = i * frameMillisecs();
                dataPointsArrayList.add(new SelectionPoint(i, 0, ms, ms));
            }
        }
    }

    private int clamp(int frame) {
        // mNumFrames itself is allowed as an end bound, because mOffsets holds one more entry than
        // there are frames.
        return Math.max(0, Math.min(frame, mNumFrames));
    }

    /** Copies the MPEG frames as they are; the fade arguments are not used. */
    public void WriteFile(File outputFile, int startFrame, int numFrames, boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        if (mMp3 == null) throw new IOException("Only an MP3 source can be written as MP3");
        // A negative count becomes 0. Start 10 with a count of 5 writes frames 10 to 14, and a
        // count running past the end stops at the last frame.
        int start = clamp(startFrame), end = clamp(start + Math.max(numFrames, 0));
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(mMp3, mOffsets[start], mOffsets[end] - mOffsets[start]);
        }
    }

    public void writewavfile(File outputFile, int startFrame, int numFrames, boolean fadeIn, boolean fadeOut, int fadeFrames) throws IOException {
        int start = clamp(startFrame), end = clamp(start + Math.max(numFrames, 0));
        int samples = (end - start) * mSamplesPerFrame, bytes = samples * mChannels * 2;
        // The fade cannot exceed the clip. For example, 2 fade frames of 1152 samples give 2304
        // samples, so sample 1152 plays at gain 0.5.
        int fade = Math.min(Math.max(fadeFrames, 0) * mSamplesPerFrame, samples);
        ByteBuffer b = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Writes a 44-byte header. The RIFF size is the 36 header bytes that follow it plus the
        // data, then come a 16-byte PCM fmt chunk and the data chunk.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate)
                .putInt(mSampleRate * mChannels * 2).putShort((short) (mChannels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        for (int s = 0; s < samples; s++) {
            double gain = 1;
            if (fadeIn && s < fade) gain = s / (double) fade;
            // The last sample reaches gain 0. Where the two fades overlap on a short clip, the
            // lower gain wins.
            if (fadeOut && samples - 1 - s < fade) gain = Math.min(gain, (samples - 1 - s) / (double) fade);
            for (int c = 0; c < mChannels; c++) {
                b.putShort((short) (mPcm[(start * mSamplesPerFrame + s) * mChannels + c] * gain));
            }
        }
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            out.write(b.array());
        }
    }
}
