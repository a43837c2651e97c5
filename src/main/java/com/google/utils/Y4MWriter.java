package com.google.utils;

import com.google.libvpx.Rational;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Y4MWriter extends Y4MFormat {
    /**
     * The stream to which this video is written.
     */
    private FileOutputStream outputStream;

    /**
     * Create a writer to encode raw YUV video frames.
     * @param out file to which this should be written.
     * @param width Width of each frame in pixels.
     * @param height Height of each frame in pixels.
     * @param fps Frames per second of this video.
     */
    public Y4MWriter(final File out, final int width, final int height, final Rational fps) throws IOException {
        // Building the header first means an exception there leaves no output file created or
        // truncated.
        createHeader(width, height, fps);
        outputStream = new FileOutputStream(out);
        outputStream.write(header);
    }

    /**
     * The header is fixed at 1:1 pixel aspect, 4:2:0 chroma and progressive frames. Only the size
     * and frame rate come from the caller. For 640x480 the size tokens are W640 H480.
     */
    private void createHeader(final int width, final int height, final Rational fps) throws IOException {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.par = new Rational(1L, 1L);
        this.chromaType = new ChromaType("420");
        this.interlace = new Interlaced('p');

        // Create the header
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        headerStream.write(YUV4MPEG);
        headerStream.write('2');

        // W
        headerStream.write(' ');
        headerStream.write('W');
        headerStream.write(Integer.toString(width).getBytes("UTF8"));

        // H
        headerStream.write(' ');
        headerStream.write('H');
        headerStream.write(Integer.toString(height).getBytes("UTF8")); 

        // F
        headerStream.write(' ');
        headerStream.write('F');
        headerStream.write(fps.toColonSeparatedString().getBytes("UTF8"));

        // I
        headerStream.write(' ');
        headerStream.write('I');
        headerStream.write(interlace.getMode());

        // C
        headerStream.write(' ');
        headerStream.write('C');
        headerStream.write(chromaType.toString().getBytes("UTF8"));

        // A
        headerStream.write(' ');
        headerStream.write('A');
        headerStream.write(par.toColonSeparatedString().getBytes("UTF8"));

        // The newline ends the stream header. Frame data may follow only after it.
        headerStream.write('\n');

        header = headerStream.toByteArray();
    }

    /**
     * The frame is written as given, with no length check. For 4:2:0 one frame should be
     * width*height*3/2 bytes, so 640x480 needs 460800 bytes.
     */
    public void writeFrame(final byte[] frame) throws IOException {

        outputStream.write(FRAME_HEADER);
        outputStream.write(frame);
    }

    /**
     * A failure while closing is only logged, not thrown. Any write after this will throw.
     */
    public void close() {
        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            System.err.println("Error closing " + outputStream + " : " + e);
        }
    }
}
