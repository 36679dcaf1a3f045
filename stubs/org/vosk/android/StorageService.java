// Stand-in for Vosk's org.vosk.android.StorageService (no Vosk model can be had): copies the
// model folder from the app's assets into app storage and opens a Model there; the callbacks run
// later on the main thread. The copy is small and runs on the calling thread, so no worker outlives
// the application that asked for it.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageService {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private StorageService() {
    }

    /** Copies assets/sourcePath to <files dir>/targetPath and opens the Model there. */
    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        try {
            File target = new File(app.getFilesDir(), targetPath);
            // Copies on every call, while Vosk's StorageService skips the copy when its stored
            // uuid file matches the asset's.
            copyAssets(app.getAssets(), sourcePath, target);
            Model model = new Model(target.getAbsolutePath());
            main.post(() -> completeCallback.onComplete(model));
        } catch (IOException e) {
            main.post(() -> errorCallback.onComplete(e));
        }
    }

    private static void copyAssets(AssetManager assets, String assetPath, File target) throws IOException {
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
            // A file (an empty folder cannot be told apart and would fail to open here).
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = assets.open(assetPath); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        for (String child : children) {
            copyAssets(assets, assetPath + "/" + child, new File(target, child));
        }
    }
}
