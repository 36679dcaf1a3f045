/*
 * Turns PCM chunks pushed in by a recording thread into a comma-separated list of volume values,
 * on its own thread, and writes that list to volume/<id>.wave once recording stops. addData queues
 * a copy of each chunk, and run takes the chunks in arrival order. It cuts them into blocks of
 * rateSize bytes and appends one Calculate.getDb value per block, carrying any shorter tail on to
 * the next chunk. Both stopSafe and cancel set isOver, and the queue is drained before the loop
 * ends. Only stopSafe's id and duration lead to the file and the listener call; cancel writes
 * nothing.
 */
package com.zlw.main.recorderlib.recorder.wave;

import com.smart.irecorder.App;
import com.smart.irecorder.common.FileUtils;
import com.smart.irecorder.common.StatisticalUtils;
import com.zlw.main.recorderlib.utils.Calculate;
import com.zlw.main.recorderlib.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SyncWaveThread extends Thread {

    private static final String TAG = SyncWaveThread.class.getSimpleName();
    private final int rateSize;
    private final StringBuilder builder;
    /**
     * 不足一个rateSize的剩余数据
     */
    private byte[] cache;
    /**
     * 读取出来的缓存数据
     */
    private List<byte[]> cacheBufferList = Collections.synchronizedList(new LinkedList<byte[]>());
    /**
     * 每秒音量值的个数
     */
    private final int rate;
    /**
     * 录音是否结束
     */
    private volatile boolean isOver = false;
    /**
     * 线程是否继续处理数据
     */
    private volatile boolean start = true;

    /**
     * 生成文件的id
     */
    private String id;
    /**
     * 生成文件的时长
     */
    private long duration;

    /**
     * 处理结束的回调
     */
    private FinishListener listener;


    public SyncWaveThread(int sampleRate, int rate) {
        super();
        this.rate = rate;
        // Bytes per volume value, a 1/rate slice of two-byte samples: sampleRate 44100 and rate 20
        // give 44100 / 20 * 2 = 4410.
        this.rateSize = sampleRate / rate * 2;
        builder = new StringBuilder();
        // The text starts with rate, so the first comma-separated entry is the values-per-second
        // figure and each volume follows after a comma.
        builder.append(rate);
        cache = new byte[0];
    }


    /**
     * 开始将wavData转为db值
     */
    @Override
    public void run() {
        super.run();

        while (start) {
            byte[] data = getNext();
            Logger.v(TAG, "处理数据：%s", (data == null ? "null" : "" + data.length));
            calculateData(data);
        }
        // cancel never sets id, so only stopSafe with an id and a nonzero duration leads to a
        // file.
        if (id != null && duration != 0) {
            createFile();
        }

    }

    /**
     * 生成音量值文件
     */
    private void createFile() {
        try {
            /*
            在处理不是1*rate倍数的，补齐最后的数据
             */
            byte[] data = cache;
            // A tail shorter than rateSize still yields one last value.
            if (data.length > 0) {
                int db = Calculate.getDb(data);
                builder.append(",");
                builder.append(db);
            }

            String dbs = builder.toString();
            String[] db_values = dbs.split(",");
            // Expected value count, rounded up: duration 2500 ms at rate 20 gives 50. The split
            // length also counts the leading rate entry, so 51 means exactly 50 volumes and 50
            // means one fewer; any other count writes no file.
            int size = (int) Math.ceil((duration * rate) / 1000.0);

            Logger.d(TAG, "转换结束 :%s-%s", size, db_values.length);

            if (db_values.length == size + 1 || db_values.length == size) {
                File dir = FileUtils.getRecordDir(App.getApplication(), "volume");
                File volumeFile = new File(dir, id + ".wave");
                try (FileWriter writer = new FileWriter(volumeFile)) {
                    writer.write(dbs);
                }
                Logger.d(TAG, "生成文件 :%s", volumeFile.getAbsolutePath());
            } else {
                StatisticalUtils.onWaveSyncError();
                StatisticalUtils.onWaveAsync("sync_error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e, TAG, e.getMessage());
        }
        // Reached after a written file, after a count mismatch and after a caught exception alike.
        if (listener != null) {
            listener.onFinish();
        }

    }

    /**
     * 添加新的byte[]数据
     */
    public void addData(byte[] data) {
        // Chunks arriving after stop or cancel are dropped. The clone lets the caller reuse its
        // buffer.
        if (data == null) return;
        if (isOver) return;
        synchronized (this) {
            cacheBufferList.add(data.clone());
            SyncWaveThread.this.notify();
        }
    }


    /**
     * Called by the owner once recording ends; the thread still processes every chunk already
     * queued before it writes the file.
     */
    public void stopSafe(String id, long duration, FinishListener listener) {
        synchronized (this) {
            isOver = true;
            this.id = id;
            this.duration = duration;
            this.listener = listener;
            SyncWaveThread.this.notify();
        }
    }

    public void cancel() {
        synchronized (this) {
            isOver = true;
            SyncWaveThread.this.notify();
        }
    }


    /**
     * 处理byte[]数据
     */
    private void calculateData(byte[] data) {
        // Example: with rateSize 4410, a 1000-byte cache and a new 8192-byte chunk, the 9192
        // merged bytes give two values and leave 372 bytes in cache.
        if (data == null) return;
        byte[] mergeData = new byte[cache.length + data.length];
        System.arraycopy(cache, 0, mergeData, 0, cache.length);
        System.arraycopy(data, 0, mergeData, cache.length, data.length);
        while (mergeData.length >= rateSize) {
            byte[] oneRate = Arrays.copyOf(mergeData, rateSize);
            mergeData = Arrays.copyOfRange(mergeData, rateSize, mergeData.length);
            int db = Calculate.getDb(oneRate);
            builder.append(",");
            builder.append(db);
        }

        cache = mergeData;
    }

    /**
     * 从缓存中读取新的wavData
     */
    private byte[] getNext() {

        // Queued data is drained before isOver ends the loop; the recheck after wait also covers
        // spurious wakeups. The state is checked again under the lock that addData, stopSafe and
        // cancel notify under, so a notify between the check above and wait is not lost.
        while (cacheBufferList == null || cacheBufferList.size() == 0) {
            try {
                if (isOver) {
                    start = false;
                    return null;
                } else {
                    synchronized (this) {
                        if (cacheBufferList.size() == 0 && !isOver) {
                            wait();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(e, TAG, e.getMessage());
            }
        }
        // Takes the oldest chunk first, so the values follow recording order.
        return cacheBufferList.remove(0);
    }


    public interface FinishListener {
        void onFinish();
    }
}
