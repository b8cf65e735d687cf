// Stand-in for TensorFlow Lite's Delegate (org.tensorflow:tensorflow-lite-api), kept by the
// stand-in Interpreter.
package org.tensorflow.lite;

/**
 * Stand-in for TensorFlow Lite's Delegate (org.tensorflow:tensorflow-lite-api): something that
 * runs a model's operations on other hardware. The stand-in Interpreter runs everything itself and
 * only keeps delegates until it is closed.
 */
public interface Delegate extends AutoCloseable {
    @Override
    void close();
}
