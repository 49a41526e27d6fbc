package com.soltenix.mobilemonitor.dagger;

import android.content.Context;

import com.soltenix.mobilemonitor.filemanager.WaypointManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for {@link FilemanagerModule}.
 */
public final class FilemanagerModule$$ModuleAdapter extends ModuleAdapter<FilemanagerModule> {
  private static final String[] INJECTS = { };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = {
      AndroidModule.class,
  };

  public FilemanagerModule$$ModuleAdapter() {
    super(FilemanagerModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES /*includes*/, true /*complete*/, true /*library*/);
  }

  @Override
  public FilemanagerModule newModule() {
    return new FilemanagerModule();
  }

  @Override
  public void getBindings(BindingsGroup map, FilemanagerModule module) {
    map.contributeProvidesBinding("com.soltenix.mobilemonitor.filemanager.WaypointManager", new ProvidesWaypointManagerProvidesAdapter(module));
  }

  /**
   * Provides method for {@link FilemanagerModule#providesWaypointManager(Context)}.
   */
  public static final class ProvidesWaypointManagerProvidesAdapter extends ProvidesBinding<WaypointManager> implements Provider<WaypointManager> {

    private final FilemanagerModule module;
    private Binding<Context> ctx;

    public ProvidesWaypointManagerProvidesAdapter(FilemanagerModule module) {
      super("com.soltenix.mobilemonitor.filemanager.WaypointManager", true, "com.soltenix.mobilemonitor.dagger.FilemanagerModule", "providesWaypointManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      ctx = (Binding<Context>) linker.requestBinding("android.content.Context", FilemanagerModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(ctx);
    }

    @Override
    public WaypointManager get() {
      return module.providesWaypointManager(ctx.get());
    }
  }

}
