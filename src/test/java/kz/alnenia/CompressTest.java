/*
 * Checks that Compress packs the files of a list of Image objects into one zip at the given path,
 * and that zip() reports the outcome as a boolean. The first pass reads the archive back and
 * compares each entry's bytes with its source file. The second pass points one image at a file
 * that does not exist and expects false.
 */
package kz.alnenia;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kz.alnenia.models.Image;
import kz.alnenia.utils.Compress;
import kz.alnenia.utils.FileUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The images' files are packed into one zip, each under its file name. */
public class CompressTest extends AppTestBase {

    @Test
    public void eachImageFileIsPackedUnderItsName() throws Exception {
        // The test expects three images here, which is the entry count checked on the archive
        // below.
        ArrayList<Image> images = FileUtils.getMediaImages(app, "0", "3");
        File zip = new File(app.getCacheDir(), "images.zip");

        assertTrue(new Compress(images, zip.getPath()).zip());

        try (ZipFile packed = new ZipFile(zip)) {
            assertEquals(3, packed.size());
            for (Image image : images) {
                File file = new File(image.standard);
                ZipEntry entry = packed.getEntry(file.getName());
                assertArrayEquals(Files.readAllBytes(file.toPath()), packed.getInputStream(entry).readAllBytes());
            }
        }

        // A photo whose file is gone fails the zip, and the caller is told
        images.get(1).standard = new File(app.getCacheDir(), "gone.jpg").getPath();
        assertFalse(new Compress(images, zip.getPath()).zip());
    }
}
