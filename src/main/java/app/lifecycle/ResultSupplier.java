/*
 * Single-method interface, so a lambda can supply the p1_2 result.
 */
package app.lifecycle;

import androidx.camera.camera2.internal.p1_2;

public interface ResultSupplier {
    p1_2 get();
}
