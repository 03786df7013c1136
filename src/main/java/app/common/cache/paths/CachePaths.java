/*
 * Builds the app's fixed set of storage directory paths once, during class initialization, and
 * creates them on disk. A root under app-specific external storage (or internal files when that is
 * unavailable) and a second root under the app cache directory are computed first. Every other
 * path is a child name appended to one of these cached roots or to another cached subdirectory
 * such as vr or newImage. The builders read the static fields through getters, so fields must be
 * initialized in dependency order, and createDirs runs last once all of them are set.
 */
package app.common.cache.paths;

import android.content.Context;
import android.os.Environment;

import com.quavatro.ingkee.base.utils.GlobalContext;

import java.io.File;

@Deprecated
public final class CachePaths {
    /**
     * Static fields are initialized in textual order, so each field must come after the fields its
     * builder reads: mediaCacheDir reads rootDir, splashDir and hofDir read newImageDir, and
     * resourceDir and videoDir read vrDir. If vrDir were moved below resourceDir, getVrDir() would
     * still return null at that point, and string concatenation would produce "nullresource/"
     * instead of a real path.
     */
    public static final String rootDir = rootPath();
    public static final String cacheDir = cacheDirPath();
    public static final String mediaCacheDir = mediaCachePath();
    public static final String newImageDir = newImagePath();
    public static final String gifDir = gifPath();
    public static final String accompDir = accompRootPath();
    public static final String lyricDir = lyricPath();
    public static final String liveRecordDir = liveRecordPath();
    public static final String drcDir = drcPath();
    public static final String userDir = userPath();
    public static final String apkDir = apkPath();
    public static final String audioDir = audioDirPath();
    public static final String logDir = logPath();
    public static final String splashDir = splashPath();
    public static final String hofDir = hofPath();
    public static final String videoDataDir = videoDataPath();
    public static final String phoneInfoDir = phoneInfoPath();
    public static final String shortVideoDir = shortVideoPath();
    public static final String vrDir = vrPath();
    public static final String resourceDir = resourcePath();
    public static final String videoDir = videoPath();
    /**
     * These finals have no initializer and are assigned in the static block, which runs after all
     * the initialized fields above, so the roots and vrDir and newImageDir they build on already
     * hold values.
     */
    public static final String musicDir;
    public static final String videoEditDir;
    public static final String effectsDir;
    public static final String giftResourceDir;
    public static final String v2ResourceDownDir;
    public static final String lovalVideoCutDir;
    public static final String sdkLogDir;
    public static final String accompV2Dir;
    public static final String skillDir;
    public static final String launchVideoDir;
    public static final String skinDir;

    static {
        followPath();
        musicDir = musicPath();
        videoEditDir = videoEditPath();
        effectsDir = effectsPath();
        giftResourceDir = giftResourcePath();
        v2ResourceDownDir = v2ResourceDownPath();
        lovalVideoCutDir = lovalVideoCutPath();
        sdkLogDir = sdkLogPath();
        accompV2Dir = accompV2Path();
        skillDir = skillPath();
        launchVideoDir = launchVideoPath();
        skinDir = skinPath();
        voicePath();
        // Runs last so that every field it reads has already been assigned.
        createDirs();
    }

    /**
     * Uses mkdirs, so missing parent directories are created too, which is why createDirs can list
     * children in any order; if something already exists at the path, nothing is done.
     */
    public static void createDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Uses "SampleTest" when TestConfig reports a test build and "Sample" otherwise, under
     * storageRootPath(). The result ends with a separator so children are appended directly: a
     * storage root of /data/files gives /data/files/Sample/, and logPath() then gives
     * /data/files/Sample/log/. Each call re-reads the storage state, so a later call can differ
     * from the cached rootDir, while the child builders always use the cached value.
     */
    public static String rootPath() {
        String path;
        if (!TestConfig.isTest()) {
            path = "Sample";
        } else {
            path = "SampleTest";
        }
        return storageRootPath() + File.separator + path + File.separator;
    }

    /**
     * Applies the same folder-name choice as rootPath, but under the app cache directory instead
     * of the storage root.
     */
    public static String cacheDirPath() {
        String path;
        if (!TestConfig.isTest()) {
            path = "Sample";
        } else {
            path = "SampleTest";
        }
        return appCachePath() + File.separator + path + File.separator;
    }

    public static String accompRootPath() {
        return getRootDir() + "accomp" + File.separator;
    }

    /**
     * Nested under newImageDir rather than the root, so it depends on newImageDir being assigned
     * first. splashPath and hofPath follow the same rule.
     */
    public static String skillPath() {
        return getNewImageDir() + "skill" + File.separator;
    }

    /**
     * Built on vrDir. The music, voice, videoedit, video, video/follow and effects paths below do
     * the same, so all of them need vrDir to be set first.
     */
    public static String resourcePath() {
        return getVrDir() + "resource" + File.separator;
    }

    public static String musicPath() {
        return getVrDir() + "music" + File.separator;
    }

    public static String voicePath() {
        return getVrDir() + "voice" + File.separator;
    }

    public static String videoEditPath() {
        return getVrDir() + "videoedit" + File.separator;
    }

    public static String followPath() {
        return getVrDir() + "video" + File.separator + "follow" + File.separator;
    }

    public static String effectsPath() {
        return getVrDir() + "effects" + File.separator;
    }

    public static String videoPath() {
        return getVrDir() + "video" + File.separator;
    }

    public static String splashPath() {
        return getNewImageDir() + "splash" + File.separator;
    }

    public static String hofPath() {
        return getNewImageDir() + "samplehof" + File.separator;
    }

    public static String skinPath() {
        return getRootDir() + "skin" + File.separator;
    }

    public static String accompV2Path() {
        return getRootDir() + "accomp_v2" + File.separator;
    }

    public static String logPath() {
        return getRootDir() + "log" + File.separator;
    }

    public static String lyricPath() {
        return getRootDir() + "lyric" + File.separator;
    }

    public static String mediaCachePath() {
        return getRootDir() + "cache" + File.separator;
    }

    public static String drcPath() {
        return getRootDir() + "drc" + File.separator;
    }

    public static String liveRecordPath() {
        return getRootDir() + "liverecord" + File.separator;
    }

    public static String newImagePath() {
        return getRootDir() + "newImage" + File.separator;
    }

    public static String gifPath() {
        return getRootDir() + "gif" + File.separator;
    }

    public static String apkPath() {
        return getRootDir() + "apk" + File.separator;
    }

    public static String sdkLogPath() {
        return getRootDir() + "sdklog" + File.separator;
    }

    public static String shortVideoPath() {
        return getRootDir() + "shortVideo" + File.separator;
    }

    public static String vrPath() {
        return getRootDir() + "vr" + File.separator;
    }

    public static String videoDataPath() {
        return getRootDir() + "videodata" + File.separator;
    }

    public static String userPath() {
        return getRootDir() + "user" + File.separator;
    }

    public static String launchVideoPath() {
        return getRootDir() + "launchVideo" + File.separator;
    }

    public static String v2ResourceDownPath() {
        return getRootDir() + "V2ResourceDown" + File.separator;
    }

    public static String phoneInfoPath() {
        return getRootDir() + "phoneinfo" + File.separator;
    }

    public static String lovalVideoCutPath() {
        return getRootDir() + "lovalvideocut" + File.separator;
    }

    public static String audioDirPath() {
        return getRootDir() + "audio" + File.separator;
    }

    /**
     * This is the only path built on the cache-directory root, so it lives in app cache storage
     * rather than under the files root.
     */
    public static String giftResourcePath() {
        return getCacheDir() + "giftResource" + File.separator;
    }

    // External app files dir when storage is mounted, otherwise the internal files dir
    public static String storageRootPath() {
        // Any exception while reading the storage state leaves exist false, which selects the
        // internal files directory.
        boolean exist = false;
        try {
            exist = Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState());
        } catch (Exception e) {
        }

        // The context is dereferenced without a null check. Because this runs during class
        // initialization, a failure here makes CachePaths initialization fail, and later uses of
        // the class then throw NoClassDefFoundError.
        Context context = GlobalContext.getAppContext();

        if (exist) {
            File file = context.getExternalFilesDir(null);
            // getExternalFilesDir may return null when shared storage is unavailable; that case
            // also falls back to internal storage.
            if (file != null) {
                return file.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Returns the path without a trailing separator; cacheDirPath adds one.
     */
    public static String appCachePath() {
        return GlobalContext.getAppContext().getCacheDir().getAbsolutePath();
    }

    /**
     * Returns the value cached at class initialization. Builders call this while initialization is
     * still running, so a read before rootDir is assigned would return null.
     */
    public static String getRootDir() {
        return rootDir;
    }

    public static String getCacheDir() {
        return cacheDir;
    }

    public static String getMediaCacheDir() {
        return mediaCacheDir;
    }

    public static String getNewImageDir() {
        return newImageDir;
    }

    public static String getGifDir() {
        return gifDir;
    }

    public static String getAccompDir() {
        return accompDir;
    }

    public static String getLyricDir() {
        return lyricDir;
    }

    public static String getLiveRecordDir() {
        return liveRecordDir;
    }

    public static String getDrcDir() {
        return drcDir;
    }

    public static String getUserDir() {
        return userDir;
    }

    public static String getApkDir() {
        return apkDir;
    }

    public static String getAudioDir() {
        return audioDir;
    }

    public static String getLogDir() {
        return logDir;
    }

    public static String getSplashDir() {
        return splashDir;
    }

    public static String getHofDir() {
        return hofDir;
    }

    public static String getVideoDataDir() {
        return videoDataDir;
    }

    public static String getPhoneInfoDir() {
        return phoneInfoDir;
    }

    public static String getShortVideoDir() {
        return shortVideoDir;
    }

    public static String getVrDir() {
        return vrDir;
    }

    public static String getResourceDir() {
        return resourceDir;
    }

    public static String getVideoDir() {
        return videoDir;
    }

    public static String getMusicDir() {
        return musicDir;
    }

    public static String getVideoEditDir() {
        return videoEditDir;
    }

    public static String getEffectsDir() {
        return effectsDir;
    }

    public static String getGiftResourceDir() {
        return giftResourceDir;
    }

    public static String getV2ResourceDownDir() {
        return v2ResourceDownDir;
    }

    public static String getLovalVideoCutDir() {
        return lovalVideoCutDir;
    }

    public static String getSdkLogDir() {
        return sdkLogDir;
    }

    public static String getAccompV2Dir() {
        return accompV2Dir;
    }

    public static String getSkillDir() {
        return skillDir;
    }

    public static String getLaunchVideoDir() {
        return launchVideoDir;
    }

    public static String getSkinDir() {
        return skinDir;
    }

    /**
     * Creates each cached directory; it is first called from the static block. Calling it again
     * recreates any directories that were deleted and leaves existing ones alone.
     */
    public static void createDirs() {
        createDir(getRootDir());
        createDir(getCacheDir());
        createDir(getMediaCacheDir());
        createDir(getNewImageDir());
        createDir(getGifDir());
        createDir(getAccompDir());
        createDir(getLyricDir());
        createDir(getLiveRecordDir());
        createDir(getDrcDir());
        createDir(getUserDir());
        createDir(getApkDir());
        createDir(getAudioDir());
        createDir(getLogDir());
        createDir(getSplashDir());
        createDir(getHofDir());
        createDir(getVideoDataDir());
        createDir(getPhoneInfoDir());
        createDir(getShortVideoDir());
        createDir(getVrDir());
        createDir(getResourceDir());
        createDir(getVideoDir());
        createDir(getMusicDir());
        createDir(getVideoEditDir());
        createDir(getEffectsDir());
        createDir(getGiftResourceDir());
        createDir(getV2ResourceDownDir());
        createDir(getLovalVideoCutDir());
        createDir(getSdkLogDir());
        createDir(getAccompV2Dir());
        createDir(getSkillDir());
        createDir(getLaunchVideoDir());
        createDir(getSkinDir());
    }
}
