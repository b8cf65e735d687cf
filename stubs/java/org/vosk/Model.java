// Stand-in for org.vosk.Model of the Vosk recogniser (com.alphacephei:vosk), which can't be had
// here (no Persian model is served). Like the real one it fails on a path that holds no model
// folder; it loads nothing from it.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    private final String path;

    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) {
            throw new IOException("Failed to create a model");
        }
        this.path = path;
    }

    @Override
    public void close() {
    }
}
