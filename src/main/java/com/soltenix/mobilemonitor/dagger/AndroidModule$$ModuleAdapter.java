package com.soltenix.mobilemonitor.dagger;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

/**
 * Module adapter of {@link AndroidModule}, written in the shape of the generated adapters, which
 * dagger loads by name.
 */
public final class AndroidModule$$ModuleAdapter extends ModuleAdapter<AndroidModule> {
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AndroidModule$$ModuleAdapter() {
    super(com.soltenix.mobilemonitor.dagger.AndroidModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        true /*complete*/,
        true /*library*/);
  }

  /**
   * The module needs the application context, so the graph must be given an instance.
   */
  @Override public AndroidModule newModule() {
    throw new UnsupportedOperationException("Pass an AndroidModule instance to ObjectGraph.create");
  }

  @Override public void getBindings(BindingsGroup map, AndroidModule module) {
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.NotificationManager", new ProvideNotificationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.app.AlarmManager", new ProvideAlarmManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.support.v4.content.LocalBroadcastManager", new ProvideLocalBroadcastManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.pm.PackageManager", new ProvidePackageManagerProvidesAdapter(module));
  }

  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final AndroidModule module;

    public ProvideContextProvidesAdapter(AndroidModule module) {
      super("android.content.Context", true, "com.soltenix.mobilemonitor.dagger.AndroidModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  public static final class ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<NotificationManager>
      implements Provider<NotificationManager> {
    private final AndroidModule module;

    public ProvideNotificationManagerProvidesAdapter(AndroidModule module) {
      super("android.app.NotificationManager", true, "com.soltenix.mobilemonitor.dagger.AndroidModule", "provideNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public NotificationManager get() {
      return module.provideNotificationManager();
    }
  }

  public static final class ProvideAlarmManagerProvidesAdapter extends ProvidesBinding<AlarmManager>
      implements Provider<AlarmManager> {
    private final AndroidModule module;

    public ProvideAlarmManagerProvidesAdapter(AndroidModule module) {
      super("android.app.AlarmManager", true, "com.soltenix.mobilemonitor.dagger.AndroidModule", "provideAlarmManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public AlarmManager get() {
      return module.provideAlarmManager();
    }
  }

  public static final class ProvideLocalBroadcastManagerProvidesAdapter extends ProvidesBinding<LocalBroadcastManager>
      implements Provider<LocalBroadcastManager> {
    private final AndroidModule module;

    public ProvideLocalBroadcastManagerProvidesAdapter(AndroidModule module) {
      super("android.support.v4.content.LocalBroadcastManager", true, "com.soltenix.mobilemonitor.dagger.AndroidModule", "provideLocalBroadcastManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public LocalBroadcastManager get() {
      return module.provideLocalBroadcastManager();
    }
  }

  public static final class ProvidePackageManagerProvidesAdapter extends ProvidesBinding<PackageManager>
      implements Provider<PackageManager> {
    private final AndroidModule module;

    public ProvidePackageManagerProvidesAdapter(AndroidModule module) {
      super("android.content.pm.PackageManager", true, "com.soltenix.mobilemonitor.dagger.AndroidModule", "providePackageManager");
      this.module = module;
      setLibrary(true);
    }

    @Override public PackageManager get() {
      return module.providePackageManager();
    }
  }
}
