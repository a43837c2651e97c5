package com.cytetia.android.ui.camera;

import java.util.ArrayList;

/**
 * The GL camera's filters, in the order the swipes go through them.
 */
public class FilterRegistry {

    /** The filter that leaves the picture as the camera gives it. */
    public static final String defaultFilterKey = "none";

    private static final ArrayList<CameraFilter> FILTERS = new ArrayList<CameraFilter>();
    static {
        FILTERS.add(new CameraFilter(defaultFilterKey, "No Filter", "c"));
        FILTERS.add(new CameraFilter("mono", "Mono",
                "vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a)"));
        FILTERS.add(new CameraFilter("sepia", "Sepia",
                "vec4(dot(c.rgb, vec3(0.393, 0.769, 0.189)), dot(c.rgb, vec3(0.349, 0.686, 0.168)),"
                        + " dot(c.rgb, vec3(0.272, 0.534, 0.131)), c.a)"));
        FILTERS.add(new CameraFilter("vintage", "Vintage",
                "vec4(c.r * 0.9 + 0.1, c.g * 0.85 + 0.05, c.b * 0.7, c.a)"));
        FILTERS.add(new CameraFilter("negative", "Negative", "vec4(1.0 - c.rgb, c.a)"));
    }

    /**
     * A copy of the list.
     */
    public static ArrayList<CameraFilter> getFilters() {
        return new ArrayList<CameraFilter>(FILTERS);
    }

    /**
     * The filter with this key; the default one for a key the registry does not know.
     */
    static CameraFilter get(String key) {
        for (CameraFilter filter : FILTERS) {
            if (filter.getKey().equals(key)) {
                return filter;
            }
        }
        return FILTERS.get(0);
    }
}
