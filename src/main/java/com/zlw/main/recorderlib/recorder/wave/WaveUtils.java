/*
 * Supplies the volume curve of a stored recording as a list of integers whose first entry is 20,
 * the number of values per second. If volume/<id>.wave exists, its comma-separated numbers are
 * parsed. Otherwise the record is copied (WAV) or decoded (MP3) into volume/<id>.wav and cut into
 * 1/20-second blocks scored by Calculate.getDb; the scores are written out as the .wave file and
 * the .wav is deleted. Each step runs as a ThreadPoolUtils task, and results reach
 * OnVolumesListener on the main thread through a Handler. A failed read falls back to rebuilding,
 * and a record that cannot be converted ends in onError.
 */
package com.zlw.main.recorderlib.recorder.wave;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.ThreadPoolUtils;
import com.smart.irecorder.model.db.RecordBackupModel;
import com.zlw.main.recorderlib.recorder.wav.WavUtils;
import com.zlw.main.recorderlib.utils.ByteUtils;
import com.zlw.main.recorderlib.utils.Calculate;
import com.zlw.main.recorderlib.utils.Mp3toPcmUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通过file计算音量
 */
public class WaveUtils {


    private final File dir;

    private final File wavFile;

    private final File resultFile;

    /**
     * 每秒音波的个数
     */
    private final int volumeRate = 20;

    private OnVolumesListener listener;
    private RecordBackupModel model;

    /**
     * Work starts inside the constructor; the listener is kept for the callbacks that arrive
     * later.
     */
    public WaveUtils(RecordBackupModel model, OnVolumesListener listener) {
        this.listener = listener;
        this.model = model;

        dir = FileUtils.getRecordDir(App.getApplication(), "volume");
        // The cached result and the intermediate WAV share the record's id inside the volume
        // directory; the .wave name is the same one SyncWaveThread writes during recording.
        resultFile = new File(dir, model.getId() + ".wave");
        wavFile = new File(dir, model.getId() + ".wav");
        if (resultFile.exists()) {
            getVolumesByFile();
        } else {
            createVolumesFile();
        }
    }


    /**
     * 通过文件获取音量
     */
    private void getVolumesByFile() {
        ThreadPoolUtils.run(() -> {
            long startTime = System.currentTimeMillis();
            List<Integer> volumes = new ArrayList<>();
            FileReader reader = null;
            BufferedReader bufr = null;
            try {
                reader = new FileReader(resultFile);
                bufr = new BufferedReader(reader);
                String lineTxt = null;
                StringBuilder builder = new StringBuilder();
                // Non-empty lines are joined as they are and then split on commas.
                while ((lineTxt = bufr.readLine()) != null) {
                    if (!TextUtils.isEmpty(lineTxt)) {
                        builder.append(lineTxt);
                    }
                }
                bufr.close();
                reader.close();
                String[] result = builder.toString().split(",");
                // The first parsed entry is the rate, in the layout both producers write.
                for (String res : result) {
                    volumes.add(Integer.valueOf(res));
                }

                // Posting to the main looper makes onSuccess run on the UI thread; the logged time
                // covers reading and parsing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        Log.e("RxFFmpegInvoke", "useTime:" + (System.currentTimeMillis() - startTime));
                        listener.onSuccess(volumes);
                    }
                });

            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                // A read failure, or an empty or partly written file, falls back to computing the
                // volumes again.
                createVolumesFile();
            } finally {
                if (bufr != null) {
                    try {
                        bufr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * 通过wav文件获取音量
     */
    private void getVolumesByWavFile() {
        ThreadPoolUtils.run(() -> {
            long startTime = System.currentTimeMillis();
            InputStream fis = null;
            FileWriter writer = null;
            try {
                List<Integer> volumes = new ArrayList<>();
                // The leading entry is volumeRate, the same layout SyncWaveThread gives its file.
                volumes.add(volumeRate);
                fis = new FileInputStream(wavFile);
                byte[] head = new byte[WavUtils.HEADER_SIZE];
                // A header shorter than HEADER_SIZE restarts the whole conversion.
                if (fis.read(head) < head.length) {
                    createVolumesFile();
                    return;
                }
                byte[] rate = new byte[4];
                // Bytes 24 to 27 of a canonical WAV header hold the sample rate.
                System.arraycopy(head, 24, rate, 0, rate.length);
                // One block is 1/20 second of two-byte samples: 44100 Hz gives 44100 / 20 * 2 =
                // 4410 bytes.
                byte[] bytes = new byte[ByteUtils.toInt(rate) / volumeRate * 2];
                int read;
                // A short read is measured on the bytes it returned only.
                while ((read = fis.read(bytes)) != -1) {
                    volumes.add(Calculate.getDb(read == bytes.length ? bytes : Arrays.copyOf(bytes, read)));
                }
                fis.close();
                StringBuilder builder = new StringBuilder();
                for (Integer volume : volumes) {
                    builder.append(volume);
                    builder.append(",");
                }
                // Drops the trailing comma; the list always holds the rate entry, so the builder
                // is never empty here.
                builder.deleteCharAt(builder.length() - 1);
                writer = new FileWriter(resultFile);
                writer.write(builder.toString());
                writer.close();
                // The intermediate WAV is removed only after the .wave file is written, so the
                // next WaveUtils for this id parses that file instead of converting again.
                wavFile.delete();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        Log.e("RxFFmpegInvoke", "useTime:" + (System.currentTimeMillis() - startTime));
                        listener.onSuccess(volumes);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                createVolumesFile();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Makes volume/<id>.wav from the record (a copy of a WAV, the decoded PCM of an MP3) and hands
     * on to getVolumesByWavFile; onError (main thread) when that cannot be done.
     */
    private void createVolumesFile() {
        ThreadPoolUtils.run(() -> {
            String ext = model.getFileExt().toLowerCase();
            try {
                // The format is chosen by substring of the lower-cased extension, so any extension
                // containing "wav" is copied unchanged.
                if (ext.contains("wav")) {
                    Files.copy(model.getFile().toPath(), wavFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else if (ext.contains("mp3")) {
                    decodeMp3();
                } else {
                    postError("unsupported format: " + ext);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                wavFile.delete();
                postError(e.getMessage());
                return;
            }
            // Without PCM after the header there are no volumes to compute.
            if (wavFile.length() <= WavUtils.HEADER_SIZE) {
                wavFile.delete();
                postError("no audio data");
                return;
            }
            // Reading and scoring run as a further pool task once the .wav holds audio.
            getVolumesByWavFile();
        });
    }

    /**
     * Writes a WAV to wavFile from the audio at model.getPath(): first a zeroed placeholder
     * header, then each decoded PCM chunk in order, and finally the real header over the
     * placeholder once the data length is known.
     */
    private void decodeMp3() throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(wavFile, "rw")) {
            out.setLength(0);
            out.write(new byte[WavUtils.HEADER_SIZE]);
            Mp3toPcmUtils mp3toPcmUtils = new Mp3toPcmUtils();
            int sampleRate = mp3toPcmUtils.initMediaDecode(model.getPath());
            // onPcmData cannot throw a checked exception, so a write failure is kept here and
            // rethrown once decoding returns.
            IOException[] error = new IOException[1];
            mp3toPcmUtils.srcAudioFormatToPCMHigherApi(new Mp3toPcmUtils.ConvertListener() {
                @Override
                public void onPcmData(byte[] data) {
                    try {
                        out.write(data);
                    } catch (IOException e) {
                        error[0] = e;
                    }
                }

                @Override
                public void completed() {
                }
            });
            if (error[0] != null) {
                throw error[0];
            }
            out.seek(0);
            // The data length passed is the file length minus HEADER_SIZE, that is the PCM bytes
            // written after the placeholder.
            out.write(WavUtils.generateHeader(out.length() - WavUtils.HEADER_SIZE, sampleRate));
        }
    }

    /**
     * onError is delivered on the main thread, like onSuccess.
     */
    private void postError(String msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onError(msg);
            }
        });
    }

    public interface OnVolumesListener {
        void onSuccess(List<Integer> volumes);

        void onError(String error);
    }
}
