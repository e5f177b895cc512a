/*
 * Writes the files named by each Image's standard path into one zip archive at the given path,
 * copying them in list order through a shared buffer. zip returns true only when every file was
 * added and the archive was closed.
 */
package kz.alnenia.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kz.alnenia.models.Image;

public class Compress {
    /**
     * Size of the read buffer and of the input buffering; each read copies at most 2048 bytes.
     */
    private static final int BUFFER = 2048;
    private ArrayList<Image> _files;
    private String _zipFile;

    public Compress(ArrayList<Image> files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public boolean zip() {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < _files.size(); i++) {
                String file = _files.get(i).standard;
                Log.v("Compress", "Adding: " + file);
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                // Entries use only the name after the last '/', so two images with the same file
                // name in different folders give a duplicate entry, ZipOutputStream throws, and
                // zip returns false.
                ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
