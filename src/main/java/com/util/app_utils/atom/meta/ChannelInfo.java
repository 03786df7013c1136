/*
 * Reads build-time channel data (ad code, region code, language code) written into the installed
 * APK. The first source is an id-value pair inside the APK Signing Block, which is found through
 * the ZIP end-of-central-directory record and the central directory offset. The fallback is the
 * name of a zip entry that starts with META-INF/channel_. Both sources hold text of the form
 * adCode;cc;lc. Parsed data is validated only in debuggable builds; read failures are printed and
 * yield an instance with default fields.
 */
package com.util.app_utils.atom.meta;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.util.app_utils.atom.utils.Pair;
import com.util.app_utils.atom.utils.SignatureUtils;
import com.util.app_utils.atom.utils.SystemInfoUtils;
import com.util.app_utils.atom.utils.ZipUtils;
import com.util.app_utils.logger.YLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 编译期间的渠道信息: 如平台编号，广告平台编号，区域编号等等
 */

class ChannelInfo {

    private static final String TAG = "ChannelInfo";

    /**
     * V1 方式的 META-INFO文件前缀
     */
    private static final String META_CHANNEL_KEY = "META-INF/channel_";

    /**
     * 默认LC值
     */
    String lc = "3000000000000000";

    /**
     * 默认CC值
     */
    String cc = "GF10000";

    /**
     * 广告渠道. 默认和cc值一样
     */
    String adCode = "GF10000";


    ChannelInfo(){}

    ChannelInfo(String lc, String cc, String adCode){
        this.lc = lc;
        this.cc = cc;
        this.adCode = adCode;
    }

    /**
     * 标志APK_SIGNING_BLOCK 块中渠道信息的标识
     */
    private static final int CHANNEL_BLOCK_ID = -2012129793;

    /**
     * 用于读取从打包工具写入的渠道信息
     * V2方式为基于APK_SIGNING_BLOCK 块写入的信息, V1方式为基于META-INF/channel_
     * @param context context
     * @return 渠道信息, 读取失败时为缺省值
     */
    static  ChannelInfo obtainFrom(Context context){

        ApplicationInfo info = context.getApplicationInfo();
        String channelParams = null;
        ChannelInfo channelInfo = null;
        if (info != null) {
            String dir = info.sourceDir;
            // 读取渠道信息.
            YLog.d(TAG, String.format("从apk获取版本信息  dir:%s", dir));
            // 此处进行V2方式读取
            channelParams = readChannelV2(dir, CHANNEL_BLOCK_ID);
            if (!TextUtils.isEmpty(channelParams)) {
                channelInfo = parseChannelArray(channelParams);
                if (channelInfo != null) {
                    checkChannelInfo(channelInfo);
                    return channelInfo;
                }
            } else {
                // 继续读取V1
                String[] channelStrings = readChannelV1(dir, new String[]{META_CHANNEL_KEY});
                // readChannelV1 leaves a slot null when no entry matched, and parseChannelInfo
                // treats that as no data.
                if (channelStrings != null && channelStrings.length > 0) {
                    channelInfo = parseChannelInfo(channelStrings[0]);
                    if (channelInfo != null) {
                        checkChannelInfo(channelInfo);
                        return channelInfo;
                    }
                }
            }
        }
        // 读缺省项
        return new ChannelInfo();
    }

    /**
     * 读取V2的方式的APK文件的渠道信息
     */
    private static String readChannelV2(String apk, int id){
        String channel = null;
        if (!TextUtils.isEmpty(apk)) {
            channel = getStringValueById(new File(apk), id);
        }
        return channel;
    }


    /**
     * 服务于V2的读取APK_SIGNING_BLOCK
     * @param destApk  sign 过的 destApk
     */
    public static ByteBuffer getApkSigningBlock(File destApk) throws Exception {

        if (destApk == null || !destApk.exists() || !destApk.isFile()) {
            return null;
        }
        RandomAccessFile apk = null;
        try {
            Pair<ByteBuffer, Long> eocdAndOffsetInFile;
            apk = new RandomAccessFile(destApk, "r");
            // Returns the EOCD record and its file offset; the central directory offset is then
            // read from that record.
            eocdAndOffsetInFile = SignatureUtils.getEocd(apk);
            ByteBuffer eocd = eocdAndOffsetInFile.getFirst();
            long eocdOffset = eocdAndOffsetInFile.getSecond();

            // Look for a ZIP64 end of central directory locator. If this is a ZIP64 archive, we'll abort.
            if (ZipUtils.isZip64EndOfCentralDirectoryLocatorPresent(apk, eocdOffset)) {
                // ZIP64 archives use a different end-record layout, so they are rejected;
                // getAllIdValueMap turns this into a null map.
                throw new SignatureUtils.SignatureNotFoundException("ZIP64 APK not supported");
            }

            long centralDirOffset = SignatureUtils.getCentralDirOffset(eocd, eocdOffset);
            // The APK Signing Block sits directly before the central directory, so it is located
            // from that offset. Only the block buffer is returned and its file offset is dropped.
            Pair<ByteBuffer, Long> result = SignatureUtils.findApkSigningBlock(apk, centralDirOffset);
            return (ByteBuffer) result.getFirst();
        } finally {
            // Closing in finally releases the file handle on every path, including exceptions
            // passed up to the caller.
            if (apk != null) {
                apk.close();
            }
        }
    }


    /**
     * 解析APK_SIGNING_BLOCK 中所有的 id-value 对
     */
    public static Map<Integer, ByteBuffer> getAllIdValue(ByteBuffer apkSigningBlock)
            throws SignatureUtils.SignatureNotFoundException {
        // FORMAT:
        // OFFSET DATA TYPE DESCRIPTION
        // * @+0 bytes uint64: size in bytes (excluding this field)
        // * @+8 bytes pairs
        // * @-24 bytes uint64: size in bytes (same as the one above)
        // * @-16 bytes uint128: magic


        SignatureUtils.checkByteOrderLittleEndian(apkSigningBlock);

        // This skips the leading 8-byte size and the trailing 24 bytes (the repeated size and the
        // 16-byte magic), leaving only the pairs.
        ByteBuffer pairs = SignatureUtils.sliceFromTo(apkSigningBlock, 8,
                apkSigningBlock.capacity() - 24);
        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        int entryCount = 0;
        while (pairs.hasRemaining()) {
            entryCount++;
            // Each pair starts with a uint64 length, so fewer than 8 remaining bytes means a
            // truncated block.
            if (pairs.remaining() < 8) {
                throw new SignatureUtils.SignatureNotFoundException(
                        "Insufficient data to read size of APK Signing Block entry #"
                                + entryCount);
            }
            long lenLong = pairs.getLong();
            // The length must cover at least the 4-byte id and must fit in an int for buffer
            // arithmetic.
            if ((lenLong < 4) || (lenLong > Integer.MAX_VALUE)) {
                throw new SignatureUtils.SignatureNotFoundException("APK Signing Block entry #" + entryCount
                        + " size out of range: " + lenLong);
            }
            int len = (int) lenLong;
            // The end position is taken before the id is read, so the jump below skips exactly len
            // bytes whatever getByteBuffer consumes. For example, len 12 is a 4-byte id plus 8
            // value bytes, and the next pair starts 20 bytes after this pair's size field.
            int nextEntryPos = pairs.position() + len;
            if (len > pairs.remaining()) {
                throw new SignatureUtils.SignatureNotFoundException("APK Signing Block entry #" + entryCount
                        + " size out of range: " + len + ", available: " + pairs.remaining());
            }

            int id = pairs.getInt();

            // A LinkedHashMap keeps block order. A repeated id keeps its first position but takes
            // the later value.
            idValues.put(Integer.valueOf(id),
                    SignatureUtils.getByteBuffer(pairs, len - 4));
            if(id == Integer.valueOf(0x7109871a)){
                YLog.i("find V2 signature block Id : 1896449818");
            }
            ((Buffer) pairs).position(nextEntryPos);
        }

        // A block with no pairs is treated as an error rather than returned as an empty map.
        if (idValues.isEmpty()) {
            throw new SignatureUtils.SignatureNotFoundException(
                    "not have Id-Value Pair in APK Signing Block entry #" + entryCount);
        }
        return idValues;
    }

    /**
     * 从apk中id对应的ByteBuffer,可用于扩展
     */
    public static ByteBuffer getByteBufferValueById(File destApk, int id) {
        if (destApk == null || !destApk.exists() || !destApk.isFile()) {
            return null;
        }
        // Null here means the signing block could not be found or parsed.
        Map<Integer, ByteBuffer> idValues = getAllIdValueMap(destApk);
        YLog.i("getByteBufferValueById , destApk " + destApk.getAbsolutePath() + " IdValueMap = " + idValues);
        if (idValues != null) {
            return idValues.get(Integer.valueOf(id));
        }

        return null;
    }

    public static Map<Integer, ByteBuffer> getAllIdValueMap(File destApk) {
        if (destApk == null || !destApk.exists() || !destApk.isFile()) {
            return null;
        }
        try {
            // Any failure, including ZIP64 or a missing signing block, is printed and becomes
            // null.
            ByteBuffer byteBuffer = getApkSigningBlock(destApk);
            return getAllIdValue(byteBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 获取apk中id对应的value,以UTF-8解释
     */
    public static String getStringValueById(File destApk, int id) {
        if (destApk == null || !destApk.exists() || !destApk.isFile()) {
            return null;
        }
        String ret = null;

        try {
            byte[] value = getByteValueById(destApk, id);
            // An empty value is reported as null, the same as an absent id.
            if (value != null && value.length > 0) {
                ret = new String(value, "UTF-8");
            }
        } catch (Throwable e) {
            // Throwable is caught, so even errors are swallowed and null is returned.
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 获取apk中id对应的值
     */
    public static byte[] getByteValueById(File destApk, int id) {
        if (destApk == null || !destApk.exists() || !destApk.isFile()) {
            return null;
        }
        ByteBuffer byteBuffer = getByteBufferValueById(destApk, id);
        YLog.i("getByteValueById , id = " + id + " , value = " + byteBuffer);
        byte[] ret = null;
        if (byteBuffer != null) {
            // Copies the backing-array bytes between position and limit, shifted by arrayOffset so
            // a slice of a larger array maps to the right bytes. This needs an array-backed
            // buffer.
            ret = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.arrayOffset()
                            + byteBuffer.position(),
                    byteBuffer.arrayOffset()
                            + byteBuffer.limit());
        }
        return ret;
    }

    /**
     * 从apk中读取多渠道信息;
     *
     * @param apkPath apk路径
     * @param keys 要查找的文件名前缀
     * @return 与keys对应的文件名, 读取失败时为null
     */
    private static String[] readChannelV1(String apkPath, String[] keys) {
        ZipFile zipfile = null;
        try {

            zipfile = new ZipFile(apkPath);
            // There is one slot per key prefix, filled with the full name of the first matching
            // entry; slots with no match stay null.
            String[] retStrings = new String[keys.length];
            int needFindCount = 0;
            for (Enumeration<? extends ZipEntry> entries = zipfile.entries();
                 entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }
                String entryName = entry.getName();
                for (int i = 0; i < keys.length; i++) {
                    String startWithKey = keys[i];
                    // A slot that is already filled is skipped, so each slot keeps the first match
                    // in entry order.
                    if (!TextUtils.isEmpty(retStrings[i])) {
                        continue;
                    }
                    if (entryName.startsWith(startWithKey)) {
                        retStrings[i] = entryName;
                        needFindCount++;
                        // One entry fills at most one slot.
                        break;
                    }
                }
                // Scanning stops once every key has a match.
                if (needFindCount == keys.length) {
                    break;
                }

            }

            return retStrings;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, such as an unreadable zip file.
        return null;
    }

    /**
     *  解析 META-INF信息, 去掉 "META-INF/channel_" 前缀
     */
    private static ChannelInfo parseChannelInfo(String channelInfo) {
        // 17 is the length of "META-INF/channel_". For example, "META-INF/channel_AD1;CC1;LC1"
        // leaves "AD1;CC1;LC1". Null or empty input passes through unchanged.
        final String logicalChannelInfo = TextUtils.isEmpty(channelInfo) ? channelInfo : channelInfo.substring(17);
        return parseChannelArray(logicalChannelInfo);

    }

    /**
     * 分析以分号间隔的渠道信息: adCode;cc;lc
     */
    private static ChannelInfo parseChannelArray(String infoArray) {
        // String.split drops trailing empty parts. So "AD1;CC1;" gives two parts and returns null,
        // while "AD1;;LC1" gives three parts with an empty cc.
        String chaParray[] = infoArray == null ? new String[0] : infoArray.split(";");
        if (chaParray.length >= 3) {
            // The text order is adCode;cc;lc, but the constructor takes lc, cc, adCode, hence the
            // reversed indices.
            return new ChannelInfo(chaParray[2], chaParray[1],
                        chaParray[0]);
        }
        return null;
    }

    /**
     * 仅在可调试环境下检查渠道信息, 无效时抛出异常
     */
    private static void checkChannelInfo(ChannelInfo channelInfo) {
        // When isDebuggable() is false, parsed data is accepted as is, empty parts included.
        if (!SystemInfoUtils.isDebuggable()) {
            return;
        }

        YLog.d(TAG,  String.format("正在检查的渠道信息 info: %s", channelInfo == null ? "null" : channelInfo.toString()));

        //执行测试
        if (!isValidChannelInfo(channelInfo )) {
            throw new IllegalArgumentException(
                    "Invalid ChannelInfo, check your META-INFO from apk");
        }
    }

    /**
     * Data is valid only when all three codes are non-empty. For example, the empty cc from
     * "AD1;;LC1" fails here.
     */
    private static boolean isValidChannelInfo(ChannelInfo channelInfo){
        return (channelInfo != null
                && !TextUtils.isEmpty(channelInfo.lc)
                && !TextUtils.isEmpty(channelInfo.cc)
                && !TextUtils.isEmpty(channelInfo.adCode));

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ChannelInfo{");
        sb.append("lc='").append(lc).append('\'');
        sb.append(", cc='").append(cc).append('\'');
        sb.append(", adCode='").append(adCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
