/*
 * Lists the recording files held on local storage.
 */
package com.smart.irecorder.model.service;

import android.content.Context;

import java.io.File;
import java.util.List;

public interface IRecordLocalService {
    List<File> getLocalModels(Context context);
}
