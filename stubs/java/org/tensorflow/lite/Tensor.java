// Stand-in for TensorFlow Lite's Tensor (org.tensorflow:tensorflow-lite-api): a model input's or
// output's shape, as the stand-in Interpreter reports it.
package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's Tensor (org.tensorflow:tensorflow-lite-api): the shape of one of a
 * model's inputs or outputs.
 */
public interface Tensor {
    int[] shape();
}
