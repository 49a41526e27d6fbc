package com.soltenix.mobilemonitor.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file that is replaced as a whole. While a write runs, the previous content is kept as
 * "name.bak"; a successful write deletes it, and a read after a failed write takes the backup.
 */
public final class AtomicFile {

    private final File baseName;
    private final File backupName;

    public AtomicFile(File baseName, Context context) {
        this.baseName = baseName;
        this.backupName = new File(baseName.getPath() + ".bak");
    }

    public void write(byte[] data) throws IOException {
        if (baseName.exists()) {
            if (!backupName.exists()) {
                if (!baseName.renameTo(backupName)) {
                    throw new IOException("Cannot back up '" + baseName + "'");
                }
            } else {
                baseName.delete();
            }
        }
        FileOutputStream out = new FileOutputStream(baseName);
        try {
            out.write(data);
            out.getFD().sync();
        } finally {
            out.close();
        }
        backupName.delete();
    }

    public byte[] readFully() throws IOException {
        if (backupName.exists()) {
            baseName.delete();
            backupName.renameTo(baseName);
        }
        if (!baseName.exists()) {
            throw new FileNotFoundException(baseName.getPath());
        }
        FileInputStream in = new FileInputStream(baseName);
        try {
            return IOUtils.readStream(in);
        } finally {
            in.close();
        }
    }
}
