/*
 * Extracts the entries of the zip archive at zipFile into the folder location, recreating its
 * subfolders. The constructor makes the target folder, then unzip streams each entry, skips any
 * whose canonical path leaves that folder, and writes the rest one by one. Any error is logged and
 * ends the extraction, and files already written stay on disk.
 */
package com.oblania.school.stmanager;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {
    private String zipFile;
    private String location;

    /**
     * Entry names are appended to location as plain text, so location needs a trailing separator:
     * with location "/d/out" and entry "a.txt" the path is "/d/outa.txt", which isInsideLocation
     * rejects because it does not start with "/d/out/".
     */
    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;

        dirChecker("");
    }

    public void unzip() {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                if (!isInsideLocation(ze.getName())) {
                    Log.w("Decompress", "Skipping entry outside target folder: " + ze.getName());
                    zin.closeEntry();
                    continue;
                }

                if(ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    // A file may come without an entry for its folder, so the folder is made here.
                    new File(location + ze.getName()).getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(location + ze.getName())) {
                        byte[] buffer = new byte[8192];
                        int length = 0;
                        while ((length = zin.read(buffer))!=-1)
                        {
                            fout.write(buffer, 0, length);
                        }
                    }
                    zin.closeEntry();

                }

            }
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        }

    }

    /**
     * Canonical paths resolve ".." and links, so entry "../x" under base "/d/out" becomes "/d/x"
     * and fails. The separator added to the prefix stops a sibling such as "/d/outer" from passing
     * as inside "/d/out".
     */
    private boolean isInsideLocation(String name) throws IOException {
        String base = new File(location).getCanonicalPath();
        String target = new File(location + name).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void dirChecker(String dir) {
        File f = new File(location + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
