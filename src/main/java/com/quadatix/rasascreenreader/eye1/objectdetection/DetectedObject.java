package com.quadatix.rasascreenreader.eye1.objectdetection;

import android.graphics.RectF;

/**
 * One detector result: the English label, its confidence, the box in display orientation and the
 * class id in the model's label order.
 */
public class DetectedObject {
    private final String label;
    private final float confidence;
    private final RectF box;
    private final int classId;

    public DetectedObject(String label, float confidence, RectF box, int classId) {
        this.label = label;
        this.confidence = confidence;
        this.box = box;
        this.classId = classId;
    }

    public String getLabel() {
        return label;
    }

    public float getConfidence() {
        return confidence;
    }

    public RectF getBox() {
        return box;
    }

    public int getClassId() {
        return classId;
    }
}
