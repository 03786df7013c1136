/*
 * Static helpers for the logger's files: finding a native library in the app's library directory,
 * totalling file sizes beneath a directory, and deleting paths. getFileSizes recurses into
 * subdirectories and sizes each file with getFileSize. removeFileOrDir goes through delAllFile,
 * which with delFolder empties directories depth-first.
 */
package com.util.app_utils.logger;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;

public class LogFileUtils {

    /**
     * @param libName without prefix "lib" and suffix ".so"
     */
    @Deprecated
    public static boolean isSoFileExist(Context context, String libName) {
        // mapLibraryName adds the platform prefix and suffix, so "foo" becomes "libfoo.so" on
        // Android.
        String soName = System.mapLibraryName(libName);

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String soPath = applicationInfo.nativeLibraryDir;
        File libPath = new File(soPath);
        File[] SoFiles = libPath.listFiles();
        // listFiles gives null if the directory is missing or unreadable, which counts as not
        // found.
        if (null == SoFiles) {
            return false;
        }
        boolean isSoFound = false;
        for (File file : SoFiles) {
            if (file.getName().equals(soName)) {
                isSoFound = true;
            }
        }
        return isSoFound;
    }

    public static long getFileSizes(File f) {
        long size = 0;
        File[] fl = f.listFiles();
        // A plain file or missing path also gives null here, so its total is 0, not its own size.
        if (fl == null) {
            return 0;
        }
        for (int i = 0; i < fl.length; i++) {
            size = size + (fl[i].isDirectory() ? getFileSizes(fl[i]) : getFileSize(fl[i]));
        }
        return size;
    }

    private static long getFileSize(File f) {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                // The byte count is what available() reports on a freshly opened stream.
                size = fis.available();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A missing entry is created empty and counted as 0 bytes.
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    public static void removeFileOrDir(String path) {
        if (!new File(path).exists()) {
            return;
        }
        // On a directory this deletes everything inside but leaves the directory itself; a plain
        // file is deleted.
        delAllFile(path);
    }

    private static void delAllFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            String[] filelist = file.list();
            // Each child file is deleted; each subdirectory is emptied recursively, then delFolder
            // empties it again and removes it.
            for (int i = 0; i < filelist.length; i++) {
                File delfile = null;
                // Avoids a doubled separator when the path already ends with one.
                if (path.endsWith(File.separator)) {
                    delfile = new File(path + filelist[i]);
                } else {
                    delfile = new File(path + File.separator + filelist[i]);
                }
                if (delfile.isFile()) {
                    delfile.delete();
                }
                if (delfile.isDirectory()) {
                    delAllFile(path + "/" + filelist[i]);
                    delFolder(path + "/" + filelist[i]);
                }
            }
        }
    }

    private static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath);//删除完里面所有内容
            File myFilePath = new File(folderPath);
            myFilePath.delete(); //删除空文件夹
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
