/*
 * Exercises LoggingTask through the scheduler. Events are added to EventManagerImpl with chosen
 * user ids, the task is run at once, and the decrypted logfiles are read back in sequence order.
 * The tests check rollover at the maximum file length, one file per user, and recovery of a .bak
 * left by a broken write.
 */
package com.soltenix.mobilemonitor.tasks;

import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.events.EventManagerImpl;
import com.soltenix.mobilemonitor.events.EventType;
import com.soltenix.mobilemonitor.events.TraceEventImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoggingTaskTest extends AppTestBase {

    /** The decrypted logfiles, in sequence order. */
    private List<String> logfiles() throws Exception {
        List<String> names = new ArrayList<String>();
        for (String name : app.fileList()) {
            if (name.startsWith("leolog")) {
                names.add(name);
            }
        }
        // All names share the prefix, the date part and the device part, and end in a zero-padded
        // sequence, so text order is sequence order.
        java.util.Collections.sort(names);
        List<String> contents = new ArrayList<String>();
        for (String name : names) {
            contents.add(IOUtils.readFileFromBaseDir(app, name, true));
        }
        return contents;
    }

    private void log(String... userIds) {
        for (int i = 0; i < userIds.length; i++) {
            // The data "level" plus the index makes each event line findable by eventLines.
            EventManagerImpl.getInstance(app).add(new TraceEventImpl(EventType.BATTERY_LEVEL, "level" + i, userIds[i]));
        }
        scheduler().runImmediately(LoggingTask.class);
        host.run(500);
    }

    private static int eventLines(String content) {
        // Counts the separators: "a,31,level0\r\nb,31,level1" splits into 3 pieces, giving 2
        // events.
        return content.split(",31,level").length - 1;
    }

    @Test
    public void fullFileRollsOverWithoutLosingEvents() throws Exception {
        // At most 1500 bytes per file, so the 60 events cannot fit in one file.
        configureDevice(SERVED_CONFIG, servedConfig().replace("MAXDATAFILELENGTH=102400", "MAXDATAFILELENGTH=1500"));
        String[] users = new String[60];
        java.util.Arrays.fill(users, "01");
        log(users);

        List<String> files = logfiles();
        assertTrue(files.size() > 1);
        int events = 0;
        for (String content : files) {
            // Every file, including each rolled-over one, stays within the limit, starts with its
            // own header, and together they hold all 60 events.
            assertTrue(content.getBytes().length <= 1500);
            assertTrue(content.startsWith("#LEOVersion="));
            events += eventLines(content);
        }
        assertEquals(60, events);
    }

    @Test
    public void eachFileHoldsOneUser() throws Exception {
        configureDevice(SERVED_CONFIG, servedConfig());
        log("01", "02", "01");

        List<String> files = logfiles();
        // Events are grouped by user, not by arrival order: the two events of user 01 share the
        // first file, and user 02 gets the second.
        assertEquals(2, files.size());
        assertTrue(files.get(0).contains(",USER=01,") && eventLines(files.get(0)) == 2);
        assertTrue(files.get(1).contains(",USER=02,") && eventLines(files.get(1)) == 1);

        // A user id that begins another one is another user.
        log("11", "1");
        files = logfiles();
        assertEquals(4, files.size());
        // The user ids 11 and 1 get separate files, so the file with index 3 holds only user 1.
        assertTrue(files.get(3).contains(",USER=1,") && eventLines(files.get(3)) == 1);
    }

    @Test
    public void backupOfAnInterruptedWriteIsRecovered() throws Exception {
        configureDevice(SERVED_CONFIG, servedConfig());
        log("01");
        String name = null;
        for (String file : app.fileList()) {
            if (file.startsWith("leolog")) {
                name = file;
            }
        }
        // A write that broke off left only the previous content, as name.bak.
        assertTrue(app.getFileStreamPath(name).renameTo(app.getFileStreamPath(name + ".bak")));
        log("01");

        // The next run restores the .bak, appends the new event to it and removes the backup,
        // leaving one file with both events.
        assertEquals(1, logfiles().size());
        assertFalse(app.getFileStreamPath(name + ".bak").exists());
        assertEquals(2, eventLines(logfiles().get(0)));
    }
}
