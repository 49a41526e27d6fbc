package com.soltenix.mobilemonitor.dagger;

import dagger.internal.ModuleAdapter;

/**
 * A manifest of {@code @Provides} methods for {@link TaskModule}.
 */
public final class TaskModule$$ModuleAdapter extends ModuleAdapter<TaskModule> {
  private static final String[] INJECTS = {
      "members/com.soltenix.mobilemonitor.tasks.RecoveryTask",
      "members/com.soltenix.mobilemonitor.tasks.LoggingTaskValues",
  };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = {
      CommonModule.class,
      AndroidModule.class,
      FilemanagerModule.class,
  };

  public TaskModule$$ModuleAdapter() {
    super(TaskModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES /*includes*/, true /*complete*/, false /*library*/);
  }

  @Override
  public TaskModule newModule() {
    return new TaskModule();
  }

}
