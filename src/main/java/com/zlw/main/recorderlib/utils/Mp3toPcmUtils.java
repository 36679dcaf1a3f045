/*
 * Decodes the audio track of a file to raw PCM with Android's MediaExtractor and MediaCodec.
 * initMediaDecode must run first: it opens the file, selects the first audio track, configures and
 * starts a decoder and returns the sample rate. srcAudioFormatToPCMHigherApi then feeds compressed
 * samples to the decoder and hands each decoded buffer's bytes to ConvertListener.onPcmData in
 * output order. Afterwards it releases the decoder and extractor and calls completed. One instance
 * serves one file, because decoding releases both objects.
 */
package com.zlw.main.recorderlib.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 利用系统MediaCodec将mp3转为pcm
 */
public class Mp3toPcmUtils {
    private static final String TAG = "Mp3toPcmUtils";

    /**
     * Set true on every path that ends the input loop, and checked before completed is called.
     */
    private boolean codeOver;
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaDecode;
    private MediaCodec.BufferInfo decodeBufferInfo;

    public interface ConvertListener {
        void onPcmData(byte[] data);

        void completed();
    }

    /**
     * 初始化音频解码器
     */
    public int initMediaDecode(String srcFilePath) {
        // Stays 0 when setDataSource or reading a format throws; otherwise it is the rate of the
        // last track examined, which is the audio track when one is found.
        int sampleRate = 0;
        try {
            //初始化MediaExtractor
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(srcFilePath);//要转换的mp3路径
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                format.setInteger(MediaFormat.KEY_BIT_RATE, 2);  //设置位率荐
                String mime = format.getString(MediaFormat.KEY_MIME);
                // A track format without a sample rate throws here; the exception is caught below
                // and the decoder is left unstarted.
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                Log.e(TAG, "sampleRate:" + sampleRate);
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);//根据文件格式（音频文件还是视频文件）选择通道
                    //初始化音频解码器
                    mediaDecode = MediaCodec.createDecoderByType(mime);  //创建Decode解码器
                    mediaDecode.configure(format, null, null, 0);
                    break;
                }
            }
            // With no audio track the decoder stays null, so the first decoder call in
            // srcAudioFormatToPCMHigherApi throws, the loop ends and completed is still called.
            if (mediaDecode == null) {
                Log.e(TAG, "create mediaDecode failed");
                return sampleRate;
            }
            mediaDecode.start();
            decodeBufferInfo = new MediaCodec.BufferInfo();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sampleRate;
    }


    /**
     * 这个方法只是针对>=Android 5.0以上的版本
     * 解码音频文件
     */
    public void srcAudioFormatToPCMHigherApi(ConvertListener listener) {
        long startTime = System.currentTimeMillis();

        boolean decodeInputEnd = false;//标志Input_buffer是否结束
        boolean endQueued = false;
        while (!decodeInputEnd) {
            try {
                // A timeout of -1 blocks until an input buffer is free.
                int inputIndex = mediaDecode.dequeueInputBuffer(-1);//获取输入buffer index
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = mediaDecode.getInputBuffer(inputIndex);

                    if (null != inputBuffer) {
                        int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);//读取一帧数据至buffer中
                        // A negative size means the extractor has no more samples: the decoder is
                        // told the stream ended, the frames it still holds are drained below, then
                        // the loop ends and completed is called.
                        if (sampleSize < 0) {
                            mediaDecode.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            endQueued = true;
                            decodeInputEnd = true;
                            codeOver = true;
                        } else {
                            long presentationTimeUs = mediaExtractor.getSampleTime();//获取显示时间戳,pts
                            // Each queued frame carries the extractor's timestamp, and the
                            // extractor then moves on to the next frame.
                            mediaDecode.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0);//输入解码
                            mediaExtractor.advance();//移至下一帧
                        }
                    }
                } else {
                    // A negative index also ends the input side.
                    decodeInputEnd = true;
                    codeOver = true;
                }

                // Waits up to 10 ms (10000 µs) for each decoded buffer; after the end of stream,
                // until the decoder hands out the next one.
                int outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, endQueued ? -1 : 10000);//获取output buffer index
                while (outputIndex >= 0) {
                    ByteBuffer outputBuffer = mediaDecode.getOutputBuffer(outputIndex);
                    // Buffers of size 0, such as a bare end-of-stream buffer, carry no PCM and are
                    // only released.
                    boolean doRender = (decodeBufferInfo.size != 0);
                    if (doRender && null != outputBuffer) {
                        ((Buffer) outputBuffer).position(decodeBufferInfo.offset);
                        ((Buffer) outputBuffer).limit(decodeBufferInfo.offset + decodeBufferInfo.size);
                        // Copies only the valid region from offset to offset + size into a new
                        // array, so the listener keeps its data after the buffer is released.
                        byte[] pcmBuffer = new byte[decodeBufferInfo.size];
                        outputBuffer.get(pcmBuffer);
                        ((Buffer) outputBuffer).clear();//数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
                        if (listener != null) {
                            listener.onPcmData(pcmBuffer);
                        }
                    }
                    mediaDecode.releaseOutputBuffer(outputIndex, false);//此操作一定要做，不然MediaCodec用完所有的Buffer后 将不能向外输出数据
                    // The buffer flagged end-of-stream is the last one handed out, so draining
                    // stops here.
                    if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                    // Before the end of stream, a 10 ms wait with nothing ready returns a negative
                    // index and control goes back to feeding input.
                    outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, endQueued ? -1 : 10000);//再次获取数据，如果没有数据输出则outputIndex=-1 循环结束
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the loop ends decoding; chunks already delivered stay
                // delivered.
                decodeInputEnd = true;
                codeOver = true;
            }
        }
        // The decoder and extractor are released however decoding ended.
        if (mediaDecode != null) {
            mediaDecode.release();
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
        // codeOver is set on every exit from the loop, so completed runs whenever a listener was
        // given.
        if (codeOver && listener != null) {
            Log.e("convertMp3Time", (System.currentTimeMillis() - startTime) + "");
            listener.completed();
        }
    }

}
