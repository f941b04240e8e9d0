package com.quarinix.tool.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * A null or whitespace-only path maps to null instead of a File.
     */
    private static File toFile(String path) {
        return isBlank(path) ? null : new File(path);
    }

    private static boolean isBlank(final String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0, len = str.length(); i < len; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean addToZip(File file, String dirInZip, ZipOutputStream out, String commentInComment) throws IOException {
        boolean isSuccess = true;
        // Entry names are relative to the source's parent, so a top-level source keeps only its
        // own name, e.g. "aaa" and then "aaa/bbb.txt" inside it.
        dirInZip += (isBlank(dirInZip) ? "" : "/") + file.getName();//所有文件的相对路径如"aaa/bbb.txt"
        if (file.isDirectory()) {//如果是文件夹
            File[] files = file.listFiles();// 获取文件夹下的子文件
            if (files != null && files.length > 0) {
                for (File subFile : files) {// 递归调用addToZip
                    isSuccess = addToZip(subFile, dirInZip, out, commentInComment);
                    if (!isSuccess)
                        break;
                }
            } else {
                // Only an empty directory gets an entry of its own; the trailing "/" marks it as a
                // directory so it survives unpacking. Directories with children are implied by
                // their files' paths.
                ZipEntry entry = new ZipEntry(dirInZip + "/");
                entry.setComment(commentInComment);
                out.putNextEntry(entry);
                out.closeEntry();
            }
        } else {// 如果是文件，开始压缩文件数据
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                ZipEntry entry = new ZipEntry(dirInZip);
                entry.setComment(commentInComment);
                out.putNextEntry(entry);
                int len;
                byte buffer[] = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of file.
                while ((len = is.read(buffer, 0, 8192)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.closeEntry();
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Zip files.
     *
     * @param srcFiles    The absolute paths of sources file.
     * @param zipFilePath The absolute path of destination file.
     * @return {@code true}: yes<br>{@code false}: no
     * @throws IOException if an I/O error has occurred
     */
    public static boolean zipFiles(Collection<String> srcFiles, String zipFilePath) throws IOException {
        return zipFilesWithComment(srcFiles, zipFilePath, null);
    }

    /**
     * Zip files.
     *
     * @param srcFiles    The absolute paths of sources file.
     * @param zipFilePath The absolute path of destination file.
     * @param comment     The comment.
     * @return {@code true}: yes<br>{@code false}: no
     * @throws IOException if an I/O error has occurred
     */
    public static boolean zipFilesWithComment(Collection<String> srcFiles, String zipFilePath, String comment) throws IOException {
        // Null arguments return false before any output file is created or truncated.
        if (srcFiles == null || zipFilePath == null) return false;
        ZipOutputStream zos = null;
        boolean isSuccess = true;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
            for (String srcFile : srcFiles) {
                isSuccess = addToZip(toFile(srcFile), "", zos, comment);
                if (!isSuccess)
                    break;
            }
        } finally {
            if (zos != null) {
                // finish writes the archive's central directory; running it in finally means even
                // a partly written archive is completed before close.
                zos.finish();
                zos.close();
            }
        }
        return isSuccess;
    }
}
