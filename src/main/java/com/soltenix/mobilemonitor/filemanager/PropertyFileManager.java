/*
 * Stores one JSON file per class through a singleton, naming each file from the class's simple
 * name plus "_properties.json". The getter takes the class to read, while the persist method
 * builds the name from the object's runtime class. An object saved as a subclass is therefore
 * found only by passing that subclass. getDefaultFilename returns null, so only the read and write
 * that take a filename are called here.
 */
package com.soltenix.mobilemonitor.filemanager;

import android.content.Context;

/**
 * Core component to persist and get serialized property objects.
 */
public class PropertyFileManager extends AbstractJsonFileManager {
    
    private static PropertyFileManager propertyManager;
    
    private PropertyFileManager(final Context context) {
        super(context);
    }
    
    public synchronized static PropertyFileManager getInstance(final Context context) {
        if (propertyManager == null) {
            propertyManager = new PropertyFileManager(context);
        }
        
        return propertyManager;
    }
    
    @Override
    protected String getDefaultFilename() {
        return null;
    }
    
    public synchronized <T> T getTaskPropertyForTaskClass(final Class<T> taskClass) {
        // For example, a class with simple name Foo is read from Foo_properties.json, and the
        // result is null when that file is absent. Classes with equal simple names in different
        // packages share one file.
        return read(taskClass, taskClass.getSimpleName() + "_properties.json");
    }
    
    /**
     * Persists an object to a filename that combines the object's class with
     * "_properties.json".
     */
    public synchronized <T> void persistTaskPropertyForTaskClass(final T objectToPersist) {
        write(objectToPersist, objectToPersist.getClass().getSimpleName() + "_properties.json");
    }
    
}
