package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's Tensor (org.tensorflow:tensorflow-lite-api): the shape of one of a
 * model's inputs or outputs.
 */
public interface Tensor {
    int[] shape();
}
