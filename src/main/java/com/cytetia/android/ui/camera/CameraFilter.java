package com.cytetia.android.ui.camera;

import com.cytetia.android.utils.LocalizedStrings;

/**
 * A filter of the GL camera: its key, the name shown, and the colour it makes of a camera pixel c
 * (a GLSL vec4 expression).
 */
public class CameraFilter {
    private final String key;
    private final String displayName;
    private final String color;

    CameraFilter(String key, String displayName, String color) {
        this.key = key;
        this.displayName = displayName;
        this.color = color;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return LocalizedStrings.get(displayName, "Camera filter name");
    }

    /**
     * The fragment shader that draws the camera's external texture through this filter.
     */
    String getFragmentShader() {
        return "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 vCoord;\n"
                + "uniform samplerExternalOES sTexture;\n"
                + "void main() {\n"
                + "  vec4 c = texture2D(sTexture, vCoord);\n"
                + "  gl_FragColor = " + color + ";\n"
                + "}\n";
    }
}
