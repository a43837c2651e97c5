/*
 * Builds a WebM file from the video frames of an existing WebM/Matroska file and audio that is
 * decoded natively from a separate file and then encoded to Vorbis. The caller sets the three
 * paths and the expected frame total, then calls encode, which parses the input with the libwebm
 * parser and sets up a muxer segment copying the input's timecode scale and video track settings.
 * It then interleaves video and audio frames by timestamp. Decoded PCM reaches encode through
 * newAudioBufferAvailable and pcmQueue, and audioFileisEOF marks the end of the audio. Progress is
 * broadcast every ten written video frames.
 */
package com.cytetia.android.ui.camera;

import android.util.Log;

import com.google.libvorbis.AudioFrame;
import com.google.libvorbis.VorbisEncConfig;
import com.google.libvorbis.VorbisEncoderC;
import com.google.libvorbis.VorbisException;
import com.google.libwebm.mkvmuxer.AudioTrack;
import com.google.libwebm.mkvmuxer.MkvWriter;
import com.google.libwebm.mkvmuxer.Segment;
import com.google.libwebm.mkvmuxer.SegmentInfo;
import com.google.libwebm.mkvparser.Block;
import com.google.libwebm.mkvparser.BlockEntry;
import com.google.libwebm.mkvparser.Cluster;
import com.google.libwebm.mkvparser.EbmlHeader;
import com.google.libwebm.mkvparser.Frame;
import com.google.libwebm.mkvparser.MkvReader;
import com.google.libwebm.mkvparser.Track;
import com.google.libwebm.mkvparser.Tracks;
import com.google.libwebm.mkvparser.VideoTrack;
import com.cytetia.android.utils.EventLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoEncoder {

    /**
     * Stays null until setupAudioEncoder succeeds inside encode's loop; while it is null that loop
     * waits for the audio format instead of muxing.
     */
    private VorbisEncoderC vorbisEncoder = null;
    /**
     * Set by audioFileisEOF. Audio only ends once this is true, the queue is empty and the encoder
     * returns no frame.
     */
    private volatile boolean audioEof = false;
    private int audioChunkCount = 0;
    private long pendingTimestamp = 0;
    /**
     * Raw PCM chunks passed from newAudioBufferAvailable to encode. The concurrent queue and the
     * volatile fields let that producer run on a thread other than the one running encode.
     */
    private ConcurrentLinkedQueue<byte[]> pcmQueue = new ConcurrentLinkedQueue<byte[]>();
    /**
     * A value of -1 means not known yet. newAudioBufferAvailable fills both from the native
     * decoder on the first chunk, and encode resets them to -1.
     */
    private volatile int channelCount = -1;
    private volatile int sampleRate = -1;
    private int encodedVideoFrames = 0;
    private int totalVideoFrames = 0;
    
    private String outputFile;
    private String videoFile;
    private String audioFile;
    
    private VorbisEncConfig vorbisConfig = null;
    
    static {
        // The native methods declared below are bound from this library, which is loaded once when
        // the class is initialized.
        System.loadLibrary("sc_gl_textures");
    }
    
    private native void openAudioFile(String fileName);
    private native void startAudioDecoding();
    private native void stopAudioDecoding();
    private native void destroyAudioDecoder();
    private native int getChannelCount();
    private native int getSampleRate();
    
    private long videoTrackNumber = 0;
    private long audioTrackNumber = 0;
    
    private Segment muxSegment = null;
    
    /**
     * The check runs only after a successful video frame add, so broadcasts happen at 10, 20, 30
     * frames and so on.
     */
    private void reportProgress() {
        if (encodedVideoFrames % 10 == 0) {
            EventLogger.broadcast("cytetia.video_encoding_progress", "progress", getEncodingProgress());
        }
    }
    
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }
    
    public void setVideoFile(String videoFile) {
        this.videoFile = videoFile;
    }
    
    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }
    
    public void setTotalVideoFrames(int totalVideoFrames) {
        this.totalVideoFrames = totalVideoFrames;
    }
    
    /**
     * Integer percent, for example 37 of 120 frames gives 3700 / 120 = 30. A zero total returns
     * 100, which also avoids dividing by zero.
     */
    public int getEncodingProgress() {
        if(totalVideoFrames == 0)
            return 100;
        return (encodedVideoFrames * 100) / totalVideoFrames;
    }
    
    /**
     * Needs muxSegment from encode and known sampleRate and channelCount. The 1/1000000000
     * timebase makes Vorbis pts nanoseconds, the same unit as the parser's block times, so encode
     * can compare them directly. Each failing step appends its message and returns false.
     */
    public boolean setupAudioEncoder(StringBuilder errorMessage) {
        try {
            vorbisConfig = new VorbisEncConfig(channelCount, sampleRate, 16);
            vorbisConfig.setTimebase(1, 1000000000);
            Log.i("VideoEncoder", "Created vorbis config with channels: " + channelCount + " | sampleRate: " + sampleRate);
            vorbisEncoder = new VorbisEncoderC(vorbisConfig);
        } catch (VorbisException e) {
            errorMessage.append("Error creating Vorbis encoder. e:" + e);
            return false;
        }
        
        audioTrackNumber = muxSegment.addAudioTrack(sampleRate, channelCount, 0);
        if (audioTrackNumber == 0) {
            errorMessage.append("Could not add audio track.");
            return false;
        }
        
        AudioTrack audio_track =
                (AudioTrack) muxSegment.getTrackByNumber(audioTrackNumber);
        
        if (audio_track == null) {
            errorMessage.append("Could not get audio track.");
            return false;
        }
        
        // The encoder's codec private data is stored on the audio track so that a player can
        // initialize a Vorbis decoder.
        byte[] codecPrivate = vorbisEncoder.CodecPrivate();
        if(null == codecPrivate) {
            errorMessage.append("Could not get audio private data.");
            return false;
        }
        
        if (!audio_track.setCodecPrivate(codecPrivate)) {
            errorMessage.append("Could not add audio private data.");
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns false and appends a reason on the first failure. Output video track settings are
     * taken from the input's video tracks, while audio tracks in the input are not copied; the
     * only audio comes from audioFile.
     */
    public boolean encode(StringBuilder errorMessage) {
        Log.d("VideoEncoder", "Encode !");
        
        long time = System.currentTimeMillis();
        
        encodedVideoFrames = 0;
        com.google.libwebm.mkvmuxer.VideoTrack.StereoMode video_track_stereo_mode =
                com.google.libwebm.mkvmuxer.VideoTrack.StereoMode.kMono; // hardcode
        
        // Resetting the shared audio state lets one instance run encode more than once. Clearing
        // vorbisEncoder makes the loop build a new encoder for the new audio format.
        channelCount = -1;
        sampleRate = -1;
        audioChunkCount = 0;
        audioEof = false;
        pcmQueue.clear();
        vorbisEncoder = null;
        
        if (videoFile == null || outputFile == null || audioFile == null) {
            errorMessage.append("Input or output filename is null.");
            return false;
        }
        
        try {
            Log.d("VideoEncoder", "Opening audio file:" + audioFile);
            openAudioFile(audioFile);
            Log.d("VideoEncoder", "Audio file opened");
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage.append("Failure starting audio deocing.");
            return false;
        }
        
        MkvReader reader = new MkvReader();
        if (reader.open(videoFile) != 0) {
            errorMessage.append("Input file is invalid or error while opening.");
            return false;
        }
        
        EbmlHeader ebmlHeader = new EbmlHeader();
        long[] ebmlHeaderSize = new long[] { 0 };
        // The parse reports the header size, and the segment is read starting right after it.
        ebmlHeader.parse(reader, ebmlHeaderSize);
        
        long pos = ebmlHeaderSize[0];
        com.google.libwebm.mkvparser.Segment[] segments = new com.google.libwebm.mkvparser.Segment[] { null };
        long status = com.google.libwebm.mkvparser.Segment.createInstance(reader, pos, segments);
        
        com.google.libwebm.mkvparser.Segment segment = segments[0];
        if (status != 0) {
            errorMessage.append("Segment.createInstance() failed.");
            return false;
        }
        
        status = segment.load();
        if (status < 0) {
            errorMessage.append("Segment.load() failed.");
            return false;
        }
        
        // Copying the input scale keeps block times meaning the same in the output.
        long time_code_scale = segment.getInfo().getTimeCodeScale();
        
        MkvWriter writer = new MkvWriter();
        if (!writer.open(outputFile)) {
            errorMessage.append("Output name is invalid or error while opening.");
            return false;
        }
        
        muxSegment = new Segment();
        if (!muxSegment.init(writer)) {
            errorMessage.append("Could not initialize muxer segment.");
            return false;
        }
        
        muxSegment.setMode(Segment.Mode.kFile);
        
        long max_cluster_duration = 0;
        if (max_cluster_duration > 0)
            muxSegment.setMaxClusterDuration(max_cluster_duration);
        
        long max_cluster_size = 0;
        if (max_cluster_size > 0)
            muxSegment.setMaxClusterSize(max_cluster_size);
        // Cue points are written with block numbers and indexed on the video track, so players can
        // seek in the output.
        muxSegment.outputCues(true);
        
        final SegmentInfo muxer_segment_info = muxSegment.getSegmentInfo();
        muxer_segment_info.setTimecodeScale(time_code_scale);
        muxer_segment_info.setWritingApp("Cytetia");
        
        long video_track_width = 0;
        long video_track_height = 0;
        
        Tracks tracks = segment.getTracks();
        // Each video track found is added to the output, but videoTrackNumber keeps only the last
        // one, and all frames are written to that track.
        for (long track_index = 0; track_index != tracks.getTracksCount(); ++track_index) {
            Track track = tracks.getTrackByIndex((int) track_index);
            if (track == null) {
                continue;
            }
            final String track_name = track.getNameAsUtf8();
            if (track.getType() == Track.Type.kVideo) {
                VideoTrack video_track = (VideoTrack) track;
                video_track_width = video_track.getWidth();
                video_track_height = video_track.getHeight();
                videoTrackNumber = muxSegment.addVideoTrack((int) video_track_width, (int) video_track_height, 0);
                if (videoTrackNumber == 0) {
                    errorMessage.append("Could not add video track.");
                    return false;
                }
                com.google.libwebm.mkvmuxer.VideoTrack video =
                        (com.google.libwebm.mkvmuxer.VideoTrack) muxSegment.getTrackByNumber(videoTrackNumber);
                if (video == null) {
                    errorMessage.append("Could not get video track.");
                    return false;
                }
                if (track_name != null)
                    video.setName(track_name);
                long width = 0;
                if (width > 0)
                    video.setDisplayWidth(width);
                long height = 0;
                if (height > 0)
                    video.setDisplayHeight(height);
                if (video_track_stereo_mode != com.google.libwebm.mkvmuxer.VideoTrack.StereoMode.kMono)
                    video.setStereoMode(video_track_stereo_mode);
                final double rate = video_track.getFrameRate();
                if (rate > 0.0)
                    video.setFrameRate(rate);
            }
        }
        muxSegment.getCues().setOutputBlockNumber(true);
        if (videoTrackNumber != 0)
            muxSegment.cuesTrack(videoTrackNumber);
        
        Cluster cluster = segment.getFirst();
        
        // Holds the time of the last parsed block. The parse loop stops as soon as a video frame
        // is pending, so while one is pending this is that frame's time.
        long lastTimestamp = 0;
        byte[] pendingVideoFrame = null;
        boolean pendingVideoKeyFrame = false;
        AudioFrame pendingAudioFrame = null;
        boolean audioEos = false;
        int maxVideoFrameLen = 0;
        
        // The inner loop advances blockEntry one block at a time and never restarts it, so each
        // block of each cluster is read once.
        while (cluster != null && !cluster.eos()) {
            // Forward only parse of the cluster's blocks
            BlockEntry[] blockEntryTemp = new BlockEntry[] { null };
            status = cluster.getFirst(blockEntryTemp);
            BlockEntry blockEntry = blockEntryTemp[0];
            if (status != 0) {
                errorMessage.append("Could not get first block of cluster.");
                return false;
            }
            
            // Once its blocks are parsed, the last cluster goes on until the pending video frame and
            // the rest of the audio are written.
            while ((blockEntry != null && !blockEntry.eos())
                    || ((pendingVideoFrame != null || pendingAudioFrame != null || !audioEos)
                            && (segment.getNext(cluster) == null || segment.getNext(cluster).eos()))) {
                
                // The audio encoder is created lazily because its format is known only after the
                // first PCM chunk arrives.
                if(vorbisEncoder == null)
                {
                    if(sampleRate != -1 && channelCount != -1)
                    {
                        if(!setupAudioEncoder(errorMessage))
                        {
                            return false;
                        }
                    }
                    else
                    {
                        // Sample rate and channel count come from the native audio decoder
                        Log.d("VideoEncoder", "Waiting for audio header - Time: " + (System.currentTimeMillis() - time) );
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                        
                        // The 10 second limit is measured from the start of encode, not from the
                        // start of waiting.
                        if (System.currentTimeMillis() - time > 10000)
                        {
                            errorMessage.append("Timeout waiting for audio header");
                            return false;
                        }
                        continue;
                    }
                }
                
                if(vorbisEncoder != null) {
                    // One PCM chunk is encoded per pass. Decoding is restarted when fewer than 4
                    // chunks are queued, so the loop can spin until the decoder supplies more.
                    while (pendingAudioFrame == null && !audioEos) {
                        if(pcmQueue.size() < 4 && !audioEof)
                        {
                            Log.d("VideoEncoder", "startAudioDecoding => Queue size: " + pcmQueue.size());
                            startAudioDecoding();
                        }
                        
                        byte[] pcm = pcmQueue.poll();
                        if(pcm != null) {
                            boolean result = vorbisEncoder.Encode(pcm);
                            if(!result) {
                                Log.e("VideoEncoder", "Failed to encode audio pcm");
                            }
                        }
                        
                        pendingAudioFrame = vorbisEncoder.ReadCompressedFrame();
                        if(pendingAudioFrame != null || audioEof) {
                            if(pendingAudioFrame == null && audioEof && pcmQueue.size() == 0) {
                                Log.i("VideoEncoder", "Audio is over!");
                                audioEos = true;
                                break;
                            }
                        }
                    }
                }
                
                // Parse until we have a video frame
                while (pendingVideoFrame == null && blockEntry != null && !blockEntry.eos()) {
                    Block block = blockEntry.getBlock();
                    final Track track = tracks.getTrackByNumber(block.getTrackNumber());
                    final Track.Type track_type = track.getType();
                    final long time_ns = block.getTime(cluster);
                    
                    // Blocks on non-video tracks are skipped, but their time still goes into
                    // lastTimestamp.
                    if (track_type == Track.Type.kVideo) {
                        final int frame_count = block.getFrameCount();
                        pendingVideoKeyFrame = block.isKey();
                        
                        for (int i = 0; i < frame_count; ++i) {
                            final Frame frame = block.getFrame(i);
                            if(frame.getLen() > maxVideoFrameLen)
                                maxVideoFrameLen = (int) frame.getLen();
                            byte[][] frameBuffer = new byte[][] { null };
                            status = frame.read(reader, frameBuffer);
                            if (status != 0) {
                                errorMessage.append("Could not read frame.");
                                return false;
                            }
                            pendingVideoFrame = frameBuffer[0];
                        }
                    }
                    
                    BlockEntry[] blockEntryNext = new BlockEntry[] { null };
                    status = cluster.getNext(blockEntry, blockEntryNext);
                    blockEntry = blockEntryNext[0];
                    if (status != 0) {
                        errorMessage.append("Could not get next block of cluster.");
                        return false;
                    }
                    lastTimestamp = time_ns;
                }
            
                // Write whichever pending frame comes first
                if (pendingVideoFrame != null
                        && (pendingAudioFrame == null || lastTimestamp <= pendingAudioFrame.pts)) {
                    // Example: video at 33 ms and audio pts at 40 ms writes the video first, and
                    // equal times also favor video. A failed add is logged, and the frame is
                    // dropped without being counted.
                    if (!muxSegment.addFrame(pendingVideoFrame, videoTrackNumber, lastTimestamp, pendingVideoKeyFrame)) {
                        Log.e("VideoEncoder", "Could not add video frame at " + lastTimestamp);
                    } else {
                        encodedVideoFrames++;
                        reportProgress();
                    }
                    pendingVideoFrame = null;
                }
                else if(pendingAudioFrame != null)
                {
                    // Write pending audio frame
                    if (!muxSegment.addFrame(pendingAudioFrame.buffer,
                            audioTrackNumber,
                            pendingAudioFrame.pts,
                            true)) {
                        Log.e("VideoEncoder", "Could not add audio frame at " + pendingAudioFrame.pts);
                    }
                    
                    // The next compressed frame is read right away. If it is null, the loop above
                    // refills it on the next pass.
                    pendingAudioFrame = vorbisEncoder.ReadCompressedFrame();
                }
            }
            
            cluster = segment.getNext(cluster);
        }
        
        Log.i("VideoEncoder", "Finalizing");
        
        // Finalizing writes the cues and element sizes; the writer is closed only after it
        // succeeds.
        if (!muxSegment.finalizeSegment()) {
            errorMessage.append("Finalization of segment failed.");
            return false;
        }
        
        writer.close();
        reader.close();
        
        try {
            Log.d("VideoEncoder", "Destroying audio decoder");
            // Errors here are only printed, so they do not turn a finished mux into a failure.
            destroyAudioDecoder();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.d("VideoEncoder", "Muxing done in " + (System.currentTimeMillis() - time));
        
        return true;
    }
    
    /**
     * On the first chunk after a reset, it reads the format from the native decoder. Above 80
     * queued chunks it pauses decoding, and encode resumes it below 4. The chunk that triggers the
     * pause is still queued.
     */
    public void newAudioBufferAvailable(byte[] pcm) {
        if(sampleRate == -1) {
            sampleRate = getSampleRate();
            Log.d("VideoEncoder", "Get sampleRate: " + sampleRate);
        }
        
        if(channelCount == -1) {
            channelCount = getChannelCount();
            Log.d("VideoEncoder", "Get channelCount: " + channelCount);
        }
        
        audioChunkCount++;

        if(pcmQueue.size() > 80) {
            Log.d("VideoEncoder", "stopAudioDecoding => Queue size: " + pcmQueue.size());
            stopAudioDecoding();
        }
        
        pcmQueue.add(pcm);
    }
    
    /**
     * Only sets the flag; encode sees the end of audio once the queue has drained and the encoder
     * has no frames left.
     */
    public void audioFileisEOF() {
        Log.d("VideoEncoder", "audioFileisEOF - Total chunks: " + audioChunkCount);
        audioEof = true;
    }
}
