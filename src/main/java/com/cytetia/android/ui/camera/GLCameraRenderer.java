package com.cytetia.android.ui.camera;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.ui.activity.GLCaptureVideoActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's frames (an external texture fed through a SurfaceTexture) through the current
 * filter's shader onto the GLSurfaceView, and, while a VideoRecorder is set and active, onto the
 * recorder's input surface too. The GL calls run on the view's GL thread. The screen hears of it
 * through local broadcasts: "cytetia.camera_renderer_ready" once the texture exists,
 * "cytetia.video_filter_compiled" (with "filter") when a filter's shader is in use,
 * "cytetia.gl_camera_not_supported" when a shader fails, and "cytetia.video_fps_acquisition"
 * (with "fps") after the first 30 frames of a take.
 */
@TargetApi(21)
public class GLCameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "GLCameraRenderer";

    private static final String VERTEX_SHADER = "uniform mat4 uTurn;\n"
            + "uniform mat4 uTex;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aCoord;\n"
            + "varying vec2 vCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uTurn * aPosition;\n"
            + "  vCoord = (uTex * aCoord).xy;\n"
            + "}\n";

    private static final FloatBuffer POSITIONS = floats(-1, -1, 1, -1, -1, 1, 1, 1);
    private static final FloatBuffer COORDS = floats(0, 0, 1, 0, 0, 1, 1, 1);

    private final GLCaptureVideoActivity activity;
    private final GLSurfaceView view;

    private final float[] texMatrix = new float[16];
    private final float[] screenTurn = new float[16];
    private final float[] recordTurn = new float[16];

    private SurfaceTexture surfaceTexture;
    private int texture;
    private int program;
    private String compiledKey;
    private volatile String filterKey = FilterRegistry.defaultFilterKey;
    private int viewWidth;
    private int viewHeight;

    private volatile VideoRecorder recorder;
    private VideoRecorder surfaceOwner;
    private EGLSurface recorderSurface;
    private long takeStart;

    public GLCameraRenderer(GLCaptureVideoActivity activity, GLSurfaceView view) {
        this.activity = activity;
        this.view = view;
        setSize(0, 0, 0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static FloatBuffer floats(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * The texture the camera's preview goes to; null until the view's surface exists. Asks the
     * view for a frame, so the picture shows as soon as the camera sends one.
     */
    public SurfaceTexture getSurfaceTexture(GLSurfaceView view) {
        view.requestRender();
        return surfaceTexture;
    }

    /**
     * The filter to draw with from the next frame.
     */
    public void changeFilter(String key) {
        filterKey = key;
        view.requestRender();
    }

    /**
     * Frames go to this recorder too while it is active; null for none.
     */
    public void setRecorder(VideoRecorder recorder) {
        this.recorder = recorder;
        takeStart = 0;
    }

    /**
     * The preview's size (the screen lays the view out in its ratio, so the picture fills the view
     * as it is), the screen's orientation (0, 90, 180 or 270) and the camera's facing. The camera's
     * sensor lies across the portrait screen, so its picture is turned a quarter; the front
     * camera's is mirrored. The recorded picture is turned with the screen, so that it stands
     * upright in the file.
     */
    public void setSize(int width, int height, int orientation, int cameraFacing) {
        Matrix.setRotateM(screenTurn, 0, -90, 0, 0, 1);
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix.scaleM(screenTurn, 0, 1, -1, 1);
        }
        Matrix.setRotateM(recordTurn, 0, orientation, 0, 0, 1);
        Matrix.multiplyMM(recordTurn, 0, recordTurn.clone(), 0, screenTurn, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, javax.microedition.khronos.egl.EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setOnFrameAvailableListener(this);
        // A new surface has a new GL context: shaders and the recorder's surface are made again.
        compiledKey = null;
        surfaceOwner = null;
        broadcast(new Intent("cytetia.camera_renderer_ready"));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        String key = filterKey;
        if (!key.equals(compiledKey) && !compile(key)) {
            return;
        }
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        draw(screenTurn);

        VideoRecorder r = recorder;
        if (r != null && r.isActive()) {
            record(r);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        view.requestRender();
    }

    private boolean compile(String key) {
        int vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = shader(GLES20.GL_FRAGMENT_SHADER, FilterRegistry.get(key).getFragmentShader());
        int linked = GLES20.glCreateProgram();
        GLES20.glAttachShader(linked, vertex);
        GLES20.glAttachShader(linked, fragment);
        GLES20.glLinkProgram(linked);
        int[] status = new int[1];
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0);
        if (vertex == 0 || fragment == 0 || status[0] == 0) {
            Log.e(TAG, "filter " + key + " failed: " + GLES20.glGetProgramInfoLog(linked));
            broadcast(new Intent("cytetia.gl_camera_not_supported"));
            filterKey = compiledKey != null ? compiledKey : FilterRegistry.defaultFilterKey;
            return false;
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = linked;
        compiledKey = key;
        broadcast(new Intent("cytetia.video_filter_compiled").putExtra("filter", key));
        return true;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            return 0;
        }
        return shader;
    }

    private void draw(float[] turn) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTurn"), 1, false, turn, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, texMatrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, POSITIONS);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Draws the frame again onto the recorder's surface, stamped with the camera's time, then goes
     * back to the view's surface.
     */
    private void record(VideoRecorder r) {
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface screen = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        if (surfaceOwner != r) {
            int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
            if (recorderSurface != null) {
                EGL14.eglDestroySurface(display, recorderSurface);
            }
            recorderSurface = EGL14.eglCreateWindowSurface(display, configs[0], r.getSurface(),
                    new int[] { EGL14.EGL_NONE }, 0);
            surfaceOwner = r;
        }
        EGL14.eglMakeCurrent(display, recorderSurface, recorderSurface, context);
        GLES20.glViewport(0, 0, r.getWidth(), r.getHeight());
        draw(recordTurn);
        EGLExt.eglPresentationTimeANDROID(display, recorderSurface, surfaceTexture.getTimestamp());
        EGL14.eglSwapBuffers(display, recorderSurface);
        EGL14.eglMakeCurrent(display, screen, screen, context);
        r.frameRendered();

        if (takeStart == 0) {
            takeStart = SystemClock.uptimeMillis();
        } else if (r.getFrameCount() == 30) {
            long took = SystemClock.uptimeMillis() - takeStart;
            broadcast(new Intent("cytetia.video_fps_acquisition").putExtra("fps", (int) (29000 / Math.max(took, 1))));
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
