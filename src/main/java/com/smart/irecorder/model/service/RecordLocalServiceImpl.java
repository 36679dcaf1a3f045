/*
 * Returns every entry in the app's record directory, or null when that directory does not exist
 * yet.
 */
package com.smart.irecorder.model.service;

import android.content.Context;

import com.smart.irecorder.common.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class RecordLocalServiceImpl implements IRecordLocalService {
    @Override
    public List<File> getLocalModels(Context context) {
        File recordDir = FileUtils.getRecordDir(context, "record");
        if (!recordDir.exists())
            return null;
        // Arrays.asList gives a fixed-size list; adding or removing elements throws.
        return Arrays.asList(recordDir.listFiles());
    }
}
