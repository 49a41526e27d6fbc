/*
 * Base for queued operations: the constructor captures the context and the applet registry for
 * subclasses to use, and the final execute method just runs the subclass's work on whichever
 * executor thread took the item.
 */
package com.soltenix.mobilemonitor.applet.queue;

import android.content.Context;

import com.soltenix.mobilemonitor.applet.core.AppletRegistry;
import com.soltenix.mobilemonitor.applet.core.IAppletRegistry;

public abstract class AbstractQueueOperation implements QueueOperation {

    protected final IAppletRegistry appletRegistry;
    protected Context context;

    protected AbstractQueueOperation(Context context) {
        this.appletRegistry = AppletRegistry.getInstance(context);
        this.context = context;
    }

    protected abstract void work();

    @Override
    public final void execute() {
        this.work();
    }
}
