package com.belrevex.lepao.community;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SampleWriter {

    /**
     * Falls back to a root path when external storage is not mounted or writable.
     */
    public static String storageDir = null;
    static {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory().canWrite()) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            storageDir = sdcardDir.getPath() + "/acme/";
        } else {
            storageDir = "/acme/";
        }
    }

    public static void saveSamples(short[] samples, int readCount, String fileName) {
        FileWriter fw = null;
        String folderPath = storageDir;
        // Reached only if storageDir was reset to null after class load.
        if (folderPath == null) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/acme/";
        }
        try {
            File folderFile = new File(folderPath);
            if (!folderFile.exists()) {
                // Failure to create the folder is not checked; the writer below then throws and
                // the error is only printed.
                folderFile.mkdirs();
            }

            // The current time is appended so repeated calls with one fileName do not overwrite.
            File file = new File(folderPath + fileName + "-" + System.currentTimeMillis() + ".csv");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fw = new FileWriter(file);
            // Writes one sample per line for the first readCount samples; readCount must not
            // exceed samples.length.
            for (int i = 0; i < readCount; i++) {
                fw.write(samples[i] + "" + "\n");
            }
            fw.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
