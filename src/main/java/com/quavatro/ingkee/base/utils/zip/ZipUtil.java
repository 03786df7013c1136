package com.quavatro.ingkee.base.utils.zip;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * 解压缩zip 文件到目录
	 */
	public static boolean zipToFile(String zipFilePath, String outputDirectory)
			throws IOException {

		// Returns false instead of throwing when extraction fails; an IOException can only escape
		// from closing the streams in finally. The source zip is deleted only after every entry is
		// read without error.
		FileInputStream fin = null;
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		boolean ret = true;
		try {
			fin = new FileInputStream(zipFilePath);
			zin = new ZipInputStream(fin);

			ZipEntry entry = null;
			File file = null;
			File dir = null;
			byte[] buffer = new byte[2048];

			while ((entry = zin.getNextEntry()) != null) {
				file = new File(outputDirectory + "//" + entry.getName());
				// Entries whose canonical path leaves outputDirectory, such as names containing
				// "../", are skipped and never written.
				if (!isInsideDirectory(outputDirectory, file)) {
					zin.closeEntry();
					continue;
				}
				dir = new File(file.getParentFile().getPath());

				if (entry.isDirectory()) {
					if (!file.exists())
						file.mkdirs();
					zin.closeEntry();
				} else {

					if (!dir.exists())
						dir.mkdirs();

					// Closes the previous entry's output first, so only one extracted file is open
					// at a time.
					if (fout != null) {
						fout.close();
						fout = null;
					}

					fout = new FileOutputStream(file);
					String fileName = file.getAbsolutePath();

					int len = 0;
					while ((len = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
					}

					zin.closeEntry();

					// 递归解压zip中的包
					if (fileName.endsWith(".zip")) {
						// A nested archive is extracted into a sibling directory named without
						// ".zip" (a/b.zip goes to a/b). Because this method deletes its input, the
						// inner zip is removed after it extracts successfully; if it fails, so does
						// this call.
						ret = zipToFile(fileName, fileName.substring(0,
								fileName.lastIndexOf(".zip"))) && ret;
					}
				}
			}

			// Deleted only when every entry, nested archives included, was extracted; on failure
			// the source archive is kept.
			if (ret) {
				File zipFile = new File(zipFilePath);
				zipFile.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (fout != null) {
				fout.close();
			}
			if (zin != null) {
				zin.close();
			}
			if (fin != null) {
				fin.close();
			}
		}
		return ret;
	}

	/**
	 * 解压缩zip 文件到目录
	 */
	public static boolean zipToFileNoDelete(String zipFilePath,
			String outputDirectory) throws IOException {
		// Same as zipToFile, except the source archive and nested zips are kept, and each output
		// is flushed and closed right after its entry.
		FileInputStream fin = null;
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		boolean ret = true;
		try {
			fin = new FileInputStream(zipFilePath);
			zin = new ZipInputStream(fin);

			ZipEntry entry = null;
			File file = null;
			File dir = null;
			byte[] buffer = new byte[2048];

			while ((entry = zin.getNextEntry()) != null) {
				file = new File(outputDirectory + "//" + entry.getName());
				if (!isInsideDirectory(outputDirectory, file)) {
					zin.closeEntry();
					continue;
				}
				dir = new File(file.getParentFile().getPath());

				if (entry.isDirectory()) {
					if (!file.exists())
						file.mkdirs();
					zin.closeEntry();
				} else {

					if (!dir.exists())
						dir.mkdirs();

					fout = new FileOutputStream(file);
					String fileName = file.getAbsolutePath();

					int len = 0;
					while ((len = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
					}

					zin.closeEntry();

					fout.flush();
					fout.close();

					// 递归解压zip中的包
					if (fileName.endsWith(".zip")) {
						ret = zipToFileNoDelete(fileName, fileName.substring(0,
								fileName.lastIndexOf(".zip"))) && ret;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (null != fout) {
				fout.close();
			}
			if (null != zin) {
				zin.close();
			}
			if (null != fin) {
				fin.close();
			}
		}
		return ret;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing. Appending the separator stops a
	 * sibling such as /data/outside from matching base /data/out. The base directory itself also
	 * counts as inside.
	 */
	private static boolean isInsideDirectory(String outputDirectory, File file)
			throws IOException {
		String basePath = new File(outputDirectory + "//").getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Returns the absolute path of the last ".bundle" subdirectory in listFiles order. Returns
	 * null when path is empty, missing or not a directory, or when there is no such directory.
	 */
	public static String getFileName(String path) {

		if (TextUtils.isEmpty(path)) {
			return null;
		}

		File parent = new File(path);

		if (!parent.isDirectory()) {
			return null;
		}

		File[] files = parent.listFiles();
		String fileName = null;

		for (int i = 0; i < files.length; i++) {

			if (files[i].isDirectory()) {
				if (files[i].getName().endsWith(".bundle")) {
					fileName = files[i].getAbsolutePath();
				}
			}
		}

		return fileName;
	}
}
