/*
 * Reads a saved transcript of JSON-encoded recognition results back into a list, and renders such
 * a list as plain text, optionally with a start time for each result. readTranscribeFile joins the
 * file's non-empty lines and hands the JSON to Gson. convertTxt walks each result, takes its
 * earliest word start as the timestamp, and appends the result text followed by a period and a
 * blank line.
 */
package com.smart.irecorder.common;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.smart.irecorder.model.bean.VoskFinalResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TranscribeUtils {

    public static List<VoskFinalResult> readTranscribeFile(File file) {
        List<VoskFinalResult> result = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String tempString = null;
            StringBuilder stringBuilder = new StringBuilder();
            // Lines are joined without separators, and empty lines are dropped before parsing.
            while ((tempString = bufferedReader.readLine()) != null) {
                if (!TextUtils.isEmpty(tempString)) {
                    stringBuilder.append(tempString);
                }
            }
            // These closes cover the normal path. The finally block repeats them for the exception
            // path, and closing a reader a second time has no effect.
            bufferedReader.close();
            fileReader.close();
            String json = stringBuilder.toString();
            Log.i("TranscribeUtils", "readTranscribeFile:" + json);
            // An empty file yields an empty string, which Gson maps to null. Malformed JSON throws
            // Gson's unchecked JsonSyntaxException, which the IOException handler below does not
            // catch.
            result = new Gson().fromJson(json, new TypeToken<ArrayList<VoskFinalResult>>(){}.getType());
        } catch (IOException e) {
            // On a read failure the exception is printed and null is returned.
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static String convertTxt(List<VoskFinalResult> result, boolean showTime) {
        StringBuilder stringBuilder = new StringBuilder();
        for (VoskFinalResult resultBean : result) {
            if (showTime) {
                double minStart = 0;
                // Scans for the earliest word start, with 0 counting as not yet set. A result with
                // no words keeps 0 and is stamped 00:00.00.
                for (VoskFinalResult.VoskResult word : resultBean.getResult()) {
                    if (minStart == 0) {
                        minStart = word.getStart();
                    } else if (minStart > word.getStart()) {
                        minStart = word.getStart();
                    }
                }
                double hour = 60 * 60;
                // Splits the seconds into hours, minutes, whole seconds and hundredths. For
                // example, 3725.456 s gives h=1, m=2, s=5 and msInt=45, because the fraction is
                // truncated rather than rounded.
                int h = (int)(minStart / hour);
                minStart -= h * 60 * 60;
                int m = (int)(minStart / 60);
                minStart -= m * 60;
                int s = (int)minStart;
                double ms = minStart - s;
                int msInt = (int)(ms * 100d);
                StringBuilder timeStamp = new StringBuilder();
                // With a nonzero hour the stamp is HH:MM:SS without hundredths, e.g. 01:02:05.
                // Otherwise it is MM:SS.hh, so 65.5 s gives 01:05.50.
                if (h > 0) {
                    if (h < 10) {
                        timeStamp.append("0");
                    }
                    timeStamp.append(h);
                    timeStamp.append(":");
                    if (m < 10) {
                        timeStamp.append("0");
                    }
                    timeStamp.append(m);
                    timeStamp.append(":");
                    if (s < 10) {
                        timeStamp.append("0");
                    }
                    timeStamp.append(s);
                } else {
                    if (m < 10) {
                        timeStamp.append("0");
                    }
                    timeStamp.append(m);
                    timeStamp.append(":");
                    if (s < 10) {
                        timeStamp.append("0");
                    }
                    timeStamp.append(s);
                    timeStamp.append(".");
                    if (msInt < 10) {
                        timeStamp.append("0");
                    }
                    timeStamp.append(msInt);
                }
                stringBuilder.append(timeStamp.toString());
                stringBuilder.append("\n");
            }
            stringBuilder.append(resultBean.getText());
            stringBuilder.append(".");
            stringBuilder.append("\n");
            stringBuilder.append("\n");
        }
        // Two extra newlines close the whole text after the last result.
        stringBuilder.append("\n");
        stringBuilder.append("\n");
        return stringBuilder.toString();
    }

}
