// Stand-in for Vosk's Model (no Vosk model can be had, and the served desktop library has no
// native code for every host): opens the folder the model was unpacked to, which must exist.
// The stand-in Recognizer needs no model data.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        // Only checks the folder exists; Vosk loads the model there.
        if (!new File(path).isDirectory()) {
            throw new IOException("No model folder at " + path);
        }
    }
}
