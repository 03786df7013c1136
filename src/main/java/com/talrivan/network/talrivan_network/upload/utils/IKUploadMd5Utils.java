/*
 * Computes a file's MD5 by streaming it through a 4096-byte buffer and returns either a lowercase
 * hex string or the raw digest bytes. Both public entry points open a buffered stream and feed it
 * to updateDigest until end of file. Each then closes the stream in a finally block through
 * IKUploadIOUtils.closeQuietly. They differ on failure: the string form returns an empty string,
 * while the byte form logs and returns null.
 */
package com.talrivan.network.talrivan_network.upload.utils;

import android.util.Log;

import org.apache.commons.codec.binary.Hex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class IKUploadMd5Utils {

    private static final int BUFFER_SIZE = 4096;

    private IKUploadMd5Utils() {
    }

    /**
     * Any failure, such as a missing file, returns "" instead of throwing; a success returns 32
     * hex characters.
     */
    public static String md5ForLargeFile(File src) {
        BufferedInputStream in = null;
        final byte[] buffer = new byte[BUFFER_SIZE];
        try {
            in = new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE);
            MessageDigest messagedigest = MessageDigest.getInstance("md5");
            messagedigest = updateDigest(buffer, messagedigest, in);
            return encodeToString(messagedigest.digest());
        } catch (Exception e) {
            return "";
        } finally {
            IKUploadIOUtils.closeQuietly(in);
        }
    }

    public static byte[] getMd5Digest(File src) {
        BufferedInputStream in = null;
        final byte[] buffer = new byte[BUFFER_SIZE];
        try {
            in = new BufferedInputStream(new FileInputStream(src), BUFFER_SIZE);
            MessageDigest messagedigest = MessageDigest.getInstance("md5");
            messagedigest = updateDigest(buffer, messagedigest, in);
            return messagedigest.digest();
        } catch (Exception e) {
            Log.e("IKLog", "获取大文件的md5出错");
            return null;
        } finally {
            IKUploadIOUtils.closeQuietly(in);
        }
    }

    public static String encodeToString(byte[] data) {
        if (data == null) {
            return null;
        }
        // Writes two lowercase hex digits per byte, so a 16-byte MD5 becomes 32 characters.
        return Hex.encodeHexString(data);
    }

    private static MessageDigest updateDigest(byte[] buffer, MessageDigest digest, InputStream data) throws IOException {
        int read = data.read(buffer, 0, BUFFER_SIZE);

        while (read > -1) {
            digest.update(buffer, 0, read);
            read = data.read(buffer, 0, BUFFER_SIZE);
        }

        return digest;
    }
}
