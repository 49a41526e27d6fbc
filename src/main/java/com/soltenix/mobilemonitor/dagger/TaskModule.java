package com.soltenix.mobilemonitor.dagger;

import com.soltenix.mobilemonitor.tasks.LoggingTaskValues;
import com.soltenix.mobilemonitor.tasks.RecoveryTask;

@dagger.Module(
  injects = {RecoveryTask.class, LoggingTaskValues.class},
  includes = {
    CommonModule.class, 
    AndroidModule.class, 
    FilemanagerModule.class
	}		
)
public class TaskModule {}
