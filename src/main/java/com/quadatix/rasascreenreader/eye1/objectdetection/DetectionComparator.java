/*
 * Orders yoloDetector.Detection objects by mode: 0 uses compareByConfidence, and any other value
 * uses compareByArea.
 */
package com.quadatix.rasascreenreader.eye1.objectdetection;

import java.util.Comparator;

public final class DetectionComparator implements Comparator {

    public final int mode;

    public DetectionComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return yoloDetector.compareByConfidence((yoloDetector.Detection) obj, (yoloDetector.Detection) obj2);
            default:
                return yoloDetector.compareByArea((yoloDetector.Detection) obj, (yoloDetector.Detection) obj2);
        }
    }
}
