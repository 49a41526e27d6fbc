/*
 * Keeps per-task bookkeeping in taskProperties.json as one map from a string key to TaskProperty,
 * through a singleton. getTaskPropertyMap returns the stored map, or an empty one when nothing can
 * be read. Callers update entries and pass the whole map to persistNewTaskPropertymap, which
 * writes it back to the same file.
 */
package com.soltenix.mobilemonitor.filemanager;

import android.content.Context;

import com.soltenix.mobilemonitor.tasks.ConnectionTask;

import java.util.HashMap;
import java.util.Map;

public class TaskPropertyManager extends AbstractJsonFileManager {

    private static TaskPropertyManager taskPropertyManager;
    
    public static class TaskProperty {
        /**
         * A new entry starts with counter 0 and -1 in both time fields, below any real millisecond
         * timestamp.
         */
        public long counter = 0;
        public long lastTaskExecution = -1;
        public long firstCheckforDelay = -1;
        public ConnectionTask.ConnectionResult connectionResult;
    }
    
    public static class TaskPropertyMap {
        public Map<String, TaskProperty> taskPropertyMap;
    }
    
    private TaskPropertyManager(final Context context) {
        super(context);
    }

    public synchronized static TaskPropertyManager getInstance(final Context context) {
        if (taskPropertyManager == null) {
            taskPropertyManager = new TaskPropertyManager(context);
        }

        return taskPropertyManager;
    }

    public synchronized TaskPropertyMap getTaskPropertyMap() {
        TaskPropertyMap taskmap = read(TaskPropertyMap.class);

        // Only a failed read is replaced here. A stored object whose map field is absent comes
        // back with a null map.
        if (taskmap == null) {
            taskmap = new TaskPropertyMap();
            taskmap.taskPropertyMap = new HashMap<String, TaskProperty>();
        }

        return taskmap;
    }

    public synchronized void persistNewTaskPropertymap(final TaskPropertyMap newTaskMap) {
        write(newTaskMap);
    }

    @Override
    protected String getDefaultFilename() {
        return "taskProperties.json";
    }

}
