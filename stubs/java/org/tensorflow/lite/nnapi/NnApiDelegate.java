// Stand-in for TensorFlow Lite's NNAPI delegate (org.tensorflow:tensorflow-lite); Android's Neural
// Networks API doesn't exist off a phone.
package org.tensorflow.lite.nnapi;

import org.tensorflow.lite.Delegate;

/**
 * Stand-in for TensorFlow Lite's NNAPI delegate (org.tensorflow:tensorflow-lite). Android's Neural
 * Networks API doesn't exist off a phone; the stand-in Interpreter runs the model itself, so this
 * delegate hands nothing on and has nothing to free.
 */
public class NnApiDelegate implements Delegate {
    public NnApiDelegate() {
    }

    @Override
    public void close() {
    }
}
