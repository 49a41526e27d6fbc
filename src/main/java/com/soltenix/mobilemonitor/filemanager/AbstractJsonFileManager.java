/*
 * Base class for managers that keep one object per JSON file in the app's base directory,
 * serialized with Gson. Subclasses name a default file through getDefaultFilename and use the
 * one-argument read and write, or pass a filename on each call. read returns null when the file is
 * missing, unreadable or unparsable, so callers put in a fresh object. write serializes the object
 * by its runtime class and logs IO failures without throwing.
 */
package com.soltenix.mobilemonitor.filemanager;

import android.content.Context;

import com.google.gson.Gson;
import com.soltenix.mobilemonitor.common.CommonUtils;
import com.soltenix.mobilemonitor.common.IOUtils;
import com.soltenix.mobilemonitor.common.LeoLog;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This abstract class provides general methods to read/write Json objects into files.<br>
 * <br>
 * Note: All methods of this class are not thread safe! Therefore the access to a persisting method has to be
 * synchronized. 
 */
public abstract class AbstractJsonFileManager {
    
    private static final String LOG_TAG = AbstractJsonFileManager.class.getName();
    
    private final Context context;
    
    public AbstractJsonFileManager(final Context context) {
        this.context = context;
    }
    
    protected abstract String getDefaultFilename();
    
    protected <T> T read(final Class<T> instanceClazz) {
        return read(instanceClazz, getDefaultFilename());
    }

    /**
     * Every exception is caught and turns into a null result. A missing file is expected before
     * the first write and is not logged, while other failures are logged at debug level.
     */
    protected <T> T read(final Class<T> instanceClazz, final String filename) {
        T objectToInstantiate = null;
        
        final Gson gson = new Gson();
        
        try {
            final String content = IOUtils.readFileFromBaseDir(this.context, filename, false);
            objectToInstantiate = gson.fromJson(content, instanceClazz);
        } catch (final Exception e) {
            if (!(e instanceof FileNotFoundException)) {
                LeoLog.d(LOG_TAG, "Unable to read file. '" + filename + "'. " + CommonUtils.getErrorMessage(e));
            }
        }
        
        return objectToInstantiate;
    }
    
    protected <T> void write(final T objectToPersist) {
        write(objectToPersist, getDefaultFilename());
    }
    
    /**
     * The object must not be null. getClass is called on it, and the resulting
     * NullPointerException is not an IOException, so it leaves this method.
     */
    protected <T> void write(final T objectToPersist, final String filename) {
        final Gson gson = new Gson();
        
        try {
            // Passing the runtime class instead of the static type T lets Gson write every field
            // of a subclass instance.
            final String content = gson.toJson(objectToPersist, objectToPersist.getClass());
            IOUtils.writeFileToBaseDir(this.context, filename, content.getBytes(), false, false);
        } catch (final IOException e) {
            if (!(e instanceof FileNotFoundException)) {
                LeoLog.e(LOG_TAG, "Unable to write file '" + filename + "'. " + CommonUtils.getErrorMessage(e));
            }
        }
    }
    
}
