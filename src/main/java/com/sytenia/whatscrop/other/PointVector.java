package com.sytenia.whatscrop.other;

import android.graphics.PointF;

public class PointVector extends PointF {

    // Angle in degrees from v1 to v2; both vectors are normalized in place.
    public static float angleBetween(PointVector v1, PointVector v2) {

        v1.normalize();
        v2.normalize();
        // Example: (1,0) to (0,1) gives 90. Results lie in (-360, 360).
        return (float) ((Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x)) * (180 / Math.PI));
    }

    /**
     * (3,4) becomes (0.6, 0.8); a zero vector gives NaN components.
     */
    public void normalize() {
        float mag = (float) Math.sqrt(x * x + y * y);
        x /= mag;
        y /= mag;
    }
}
