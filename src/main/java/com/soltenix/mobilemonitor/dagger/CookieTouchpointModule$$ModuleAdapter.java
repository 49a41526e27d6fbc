/*
 * Connects CookieTouchpointModule to Dagger's object graph. It lists the classes the graph may
 * inject members into, the modules it pulls in, and one binding per provider method. Each adapter
 * requests its inputs by key in attach, reports them in getDependencies for validation, and calls
 * the matching module method in get. The graph caches each result because every adapter is flagged
 * singleton. Collection keys carry their generic type as text, so only a request for exactly that
 * parameterised type reaches these bindings.
 */
package com.soltenix.mobilemonitor.dagger;

import android.content.pm.PackageManager;

import com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.AbstractCookieTouchpointConfigBuilder;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.CookieTouchpointEventWaypointMapperManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.IMapper;
import com.soltenix.mobilemonitor.common.CommonUtilsWrapper;
import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.lifecycle.ILifecycle;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * A manager of modules and its dependencies that allows for more efficient apps
 * on platforms where annotation processing is expensive.
 */
public final class CookieTouchpointModule$$ModuleAdapter extends ModuleAdapter<CookieTouchpointModule> {
  /**
   * The members/ keys name the five classes whose injected fields the graph fills when inject is
   * called on them. Calling inject on an unlisted class through this graph fails.
   */
  private static final String[] INJECTS = { "members/com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigFactory", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointManager", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointLifecycleManager", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.CookieTouchpointEventWaypointMapperManager" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  /**
   * ICommonUtils comes from CommonModule. Because the module is complete, every other key
   * requested below must resolve from these includes.
   */
  private static final Class<?>[] INCLUDES = {
      AndroidModule.class,
      CommonModule.class,
      FilemanagerModule.class,
  };

  public CookieTouchpointModule$$ModuleAdapter() {
    super(com.soltenix.mobilemonitor.dagger.CookieTouchpointModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        true /*complete*/,
        false /*library*/);
  }

  @Override public CookieTouchpointModule newModule() {
    return new CookieTouchpointModule();
  }

  @Override public void getBindings(BindingsGroup map, CookieTouchpointModule module) {
    // These are plain provides bindings, not set contributions: the whole set comes from
    // provideConfigBuilder alone. The key text must equal the consumer's Set<...> type exactly.
    map.contributeProvidesBinding("java.util.Set<com.soltenix.mobilemonitor.app.cookietouchpoint.config.AbstractCookieTouchpointConfigBuilder>", new ProvideConfigBuilderProvidesAdapter(module));
    map.contributeProvidesBinding("java.util.List<com.soltenix.mobilemonitor.common.lifecycle.ILifecycle>", new ProvideComponentsProvidesAdapter(module));
    map.contributeProvidesBinding("java.util.List<com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.IMapper>", new ProvideMapperProvidesAdapter(module));
  }

  /**
   * {@code java.util.Set<com.soltenix.mobilemonitor.app.cookietouchpoint.config.AbstractCookieTouchpointConfigBuilder> com.soltenix.mobilemonitor.dagger.CookieTouchpointModule.provideConfigBuilder(ICommonUtils)}
   */
  public static final class ProvideConfigBuilderProvidesAdapter extends ProvidesBinding<Set<AbstractCookieTouchpointConfigBuilder>>
      implements Provider<Set<AbstractCookieTouchpointConfigBuilder>> {
    private final CookieTouchpointModule module;
    /**
     * Null until attach runs during linking; calling get before linking would throw a
     * NullPointerException.
     */
    private Binding<ICommonUtils> commonUtils;

    public ProvideConfigBuilderProvidesAdapter(CookieTouchpointModule module) {
      super("java.util.Set<com.soltenix.mobilemonitor.app.cookietouchpoint.config.AbstractCookieTouchpointConfigBuilder>", true, "com.soltenix.mobilemonitor.dagger.CookieTouchpointModule", "provideConfigBuilder");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // Requests the interface key, so this receives the singleton ICommonUtils built by
      // CommonModule.
      commonUtils = (Binding<ICommonUtils>) linker.requestBinding("com.soltenix.mobilemonitor.common.ICommonUtils", CookieTouchpointModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(commonUtils);
    }

    @Override public Set<AbstractCookieTouchpointConfigBuilder> get() {
      // The singleton flag means this runs once per graph, and every consumer shares the one
      // resulting set.
      return module.provideConfigBuilder(commonUtils.get());
    }
  }

  /**
   * {@code java.util.List<com.soltenix.mobilemonitor.common.lifecycle.ILifecycle> com.soltenix.mobilemonitor.dagger.CookieTouchpointModule.provideComponents(CookieTouchpointConfigManager, CookieTouchpointManager, CookieTouchpointEventWaypointMapperManager)}
   */
  public static final class ProvideComponentsProvidesAdapter extends ProvidesBinding<List<ILifecycle>>
      implements Provider<List<ILifecycle>> {
    private final CookieTouchpointModule module;
    private Binding<CookieTouchpointConfigManager> configManager;
    private Binding<CookieTouchpointManager> touchpointManager;
    private Binding<CookieTouchpointEventWaypointMapperManager> mapperManager;

    public ProvideComponentsProvidesAdapter(CookieTouchpointModule module) {
      super("java.util.List<com.soltenix.mobilemonitor.common.lifecycle.ILifecycle>", true, "com.soltenix.mobilemonitor.dagger.CookieTouchpointModule", "provideComponents");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // The order matches provideComponents' parameters. All three are class keys rather than
      // interface keys.
      configManager = (Binding<CookieTouchpointConfigManager>) linker.requestBinding("com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager", CookieTouchpointModule.class, getClass().getClassLoader());
      touchpointManager = (Binding<CookieTouchpointManager>) linker.requestBinding("com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointManager", CookieTouchpointModule.class, getClass().getClassLoader());
      mapperManager = (Binding<CookieTouchpointEventWaypointMapperManager>) linker.requestBinding("com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.CookieTouchpointEventWaypointMapperManager", CookieTouchpointModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listing all three lets validation flag any manager that cannot be resolved.
      getBindings.add(configManager);
      getBindings.add(touchpointManager);
      getBindings.add(mapperManager);
    }

    @Override public List<ILifecycle> get() {
      return module.provideComponents(configManager.get(), touchpointManager.get(), mapperManager.get());
    }
  }

  /**
   * {@code java.util.List<com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.IMapper> com.soltenix.mobilemonitor.dagger.CookieTouchpointModule.provideMapper(PackageManager, CommonUtilsWrapper)}
   */
  public static final class ProvideMapperProvidesAdapter extends ProvidesBinding<List<IMapper>>
      implements Provider<List<IMapper>> {
    private final CookieTouchpointModule module;
    private Binding<PackageManager> packageManager;
    private Binding<CommonUtilsWrapper> commonUtilsWrapper;

    public ProvideMapperProvidesAdapter(CookieTouchpointModule module) {
      super("java.util.List<com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.IMapper>", true, "com.soltenix.mobilemonitor.dagger.CookieTouchpointModule", "provideMapper");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      packageManager = (Binding<PackageManager>) linker.requestBinding("android.content.pm.PackageManager", CookieTouchpointModule.class, getClass().getClassLoader());
      // Requests the concrete CommonUtilsWrapper key. That key is separate from the ICommonUtils
      // key, so this value comes from a different binding than the one provideConfigBuilder
      // receives.
      commonUtilsWrapper = (Binding<CommonUtilsWrapper>) linker.requestBinding("com.soltenix.mobilemonitor.common.CommonUtilsWrapper", CookieTouchpointModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(packageManager);
      getBindings.add(commonUtilsWrapper);
    }

    @Override public List<IMapper> get() {
      // The argument order follows provideMapper(PackageManager, CommonUtilsWrapper).
      return module.provideMapper(packageManager.get(), commonUtilsWrapper.get());
    }
  }
}
