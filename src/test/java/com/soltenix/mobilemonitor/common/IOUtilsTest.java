/*
 * Checks that IOUtils stores encrypted files at the same size but unreadable and decrypts them on
 * read or in place, and that a file can be read by its absolute path or by a path under the files
 * directory.
 */
package com.soltenix.mobilemonitor.common;

import com.soltenix.mobilemonitor.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class IOUtilsTest extends AppTestBase {

    @Test
    public void encryptedFileIsUnreadableOnDiskAndDecryptsBack() throws Exception {
        IOUtils.writeFileToBaseDir(app, "leolog_test", "#LEOVersion=1\r\n".getBytes(), true, false);

        byte[] onDisk = Files.readAllBytes(app.getFileStreamPath("leolog_test").toPath());
        // The 15 bytes equal the text's length, 13 characters plus CR and LF, so encryption keeps
        // the size.
        assertEquals(15, onDisk.length);
        assertFalse("#LEOVersion=1\r\n".equals(new String(onDisk)));
        assertEquals("#LEOVersion=1\r\n", IOUtils.readFileFromBaseDir(app, "leolog_test", true));
        // Decrypts the buffer in place, giving back the written text.
        IOUtils.decryptBuffer(onDisk);
        assertEquals("#LEOVersion=1\r\n", new String(onDisk));
    }

    @Test
    public void pathsMayBeAbsoluteOrRelativeToFilesDir() throws Exception {
        File file = new File(app.getFilesDir(), "www/applets/a/data/newdata.json");
        IOUtils.writeAtomicFile(file, "{\"events\":[]}".getBytes(), app, true);

        assertEquals("{\"events\":[]}", IOUtils.readFileFromPath(app, file.getAbsolutePath(), true));
        // A path starting with a slash that does not exist on its own resolves under the files
        // directory to the same file.
        assertEquals("{\"events\":[]}", IOUtils.readFileFromPath(app, "/www/applets/a/data/newdata.json", true));
    }
}
