package com.soltenix.mobilemonitor.dagger;

import android.content.Context;

import com.soltenix.mobilemonitor.filemanager.WaypointManager;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(injects = {}, library = true, includes = AndroidModule.class)
public class FilemanagerModule {
	@Provides @Singleton
    WaypointManager providesWaypointManager(Context ctx) {
        return WaypointManager.getInstance(ctx);
    }
}
