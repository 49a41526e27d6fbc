/*
 * Shows that the task scheduler keeps a repeating task going after one of its runs fails, and
 * reports each run's state to its observers.
 */
package com.soltenix.mobilemonitor.tasks;

import android.content.Context;

import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.events.EventType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TaskSchedulerTest extends AppTestBase {

    /**
     * Repeats every 100 ms; its second run fails.
     */
    public static final class FlakyTask extends AbstractServiceTaskImpl {
        private int runs;

        public FlakyTask(Context context) {
            super(context);
        }

        @Override
        public void work() throws TaskException {
            if (++runs == 2) {
                throw new TaskException("second run fails");
            }
        }

        @Override
        public EventType[] getEventTypes() {
            // Exists only to satisfy the abstract contract; the task reacts to no real event.
            return new EventType[] { EventType.INVALID };
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public int getInterval() {
            return 100;
        }
    }

    @Test
    public void repeatingTaskReportsFinishedAndErrorAndGoesOn() {
        final List<ServiceTask.State> states = new ArrayList<ServiceTask.State>();
        // Records the states of FlakyTask only, in the order the observer receives them.
        scheduler().addTaskObserver(new TaskObserver() {
            @Override
            public void update(ServiceTask task) {
                if (task instanceof FlakyTask) {
                    states.add(task.getTaskState());
                }
            }
        });
        scheduler().register(FlakyTask.class);
        scheduler().initialize();
        host.run(1000);

        // The states are finished, then error, then finished, so the failed run did not stop the
        // repeats. The counter also counts the failed run.
        assertTrue(states.size() >= 3);
        assertEquals(ServiceTask.State.FINISHED, states.get(0));
        assertEquals(ServiceTask.State.ERROR, states.get(1));
        assertEquals(ServiceTask.State.FINISHED, states.get(2));
        assertTrue(scheduler().getTask(FlakyTask.class).getCounter() >= 3);
    }
}
