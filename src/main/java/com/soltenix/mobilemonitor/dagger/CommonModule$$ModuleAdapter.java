/*
 * Registers CommonModule's three provider methods with Dagger's object graph without using
 * reflection. getBindings gives the graph one binding per key. During linking, each binding's
 * attach requests its input bindings by key, getDependencies reports those inputs for validation,
 * and get calls the matching CommonModule method with the resolved values. Keys are fully
 * qualified type names and must match, character for character, the keys that consumers request.
 */
package com.soltenix.mobilemonitor.dagger;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.IConfiguration;
import com.soltenix.mobilemonitor.common.notificationscheduler.INotificationScheduler;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manager of modules and its dependencies that allows for more efficient apps
 * on platforms where annotation processing is expensive.
 */
public final class CommonModule$$ModuleAdapter extends ModuleAdapter<CommonModule> {
  /**
   * There are no members-injection targets and no static injections: the module only supplies
   * bindings, and it pulls in AndroidModule.
   */
  private static final String[] INJECTS = {  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
      AndroidModule.class,
  };

  public CommonModule$$ModuleAdapter() {
    // The module does not override other bindings. Complete means every key requested below must
    // resolve from this module or its include. Library means that bindings nobody uses are not
    // reported as errors.
    super(com.soltenix.mobilemonitor.dagger.CommonModule.class, INJECTS, STATIC_INJECTIONS,
        false /*overrides*/,
        INCLUDES,
        true /*complete*/,
        true /*library*/);
  }

  @Override public CommonModule newModule() {
    return new CommonModule();
  }

  @Override public void getBindings(BindingsGroup map, CommonModule module) {
    // Each adapter passes true as its singleton flag, so the graph calls each module method at
    // most once per graph and shares the result.
    map.contributeProvidesBinding("com.soltenix.mobilemonitor.common.IConfiguration", new ProvidesConfigurationProvidesAdapter(module));
    map.contributeProvidesBinding("com.soltenix.mobilemonitor.common.ICommonUtils", new ProvidesCommonUtilsProvidesAdapter(module));
    map.contributeProvidesBinding("com.soltenix.mobilemonitor.common.notificationscheduler.INotificationScheduler", new ProvidesNotificationSchedulerProvidesAdapter(module));
  }

  /**
   * {@code IConfiguration com.soltenix.mobilemonitor.dagger.CommonModule.providesConfiguration()}
   */
  public static final class ProvidesConfigurationProvidesAdapter extends ProvidesBinding<IConfiguration>
      implements Provider<IConfiguration> {
    private final CommonModule module;

    public ProvidesConfigurationProvidesAdapter(CommonModule module) {
      // The arguments are the key, the singleton flag, and the declaring class and method name
      // that describe this binding.
      super("com.soltenix.mobilemonitor.common.IConfiguration", true, "com.soltenix.mobilemonitor.dagger.CommonModule", "providesConfiguration");
      this.module = module;
      setLibrary(true);
    }

    @Override public IConfiguration get() {
      // There are no inputs, so this adapter needs no attach or getDependencies override.
      return module.providesConfiguration();
    }
  }

  /**
   * {@code ICommonUtils com.soltenix.mobilemonitor.dagger.CommonModule.providesCommonUtils(Context)}
   */
  public static final class ProvidesCommonUtilsProvidesAdapter extends ProvidesBinding<ICommonUtils>
      implements Provider<ICommonUtils> {
    private final CommonModule module;
    private Binding<Context> ctx;

    public ProvidesCommonUtilsProvidesAdapter(CommonModule module) {
      super("com.soltenix.mobilemonitor.common.ICommonUtils", true, "com.soltenix.mobilemonitor.dagger.CommonModule", "providesCommonUtils");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Must run before get; ctx stays null until linking attaches it.
      ctx = (Binding<Context>) linker.requestBinding("android.content.Context", CommonModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Lets graph validation see that this binding needs the Context key.
      getBindings.add(ctx);
    }

    @Override public ICommonUtils get() {
      return module.providesCommonUtils(ctx.get());
    }
  }

  /**
   * {@code INotificationScheduler com.soltenix.mobilemonitor.dagger.CommonModule.providesNotificationScheduler(Context, NotificationManager, LocalBroadcastManager, AlarmManager)}
   */
  public static final class ProvidesNotificationSchedulerProvidesAdapter extends ProvidesBinding<INotificationScheduler>
      implements Provider<INotificationScheduler> {
    private final CommonModule module;
    private Binding<Context> ctx;
    private Binding<NotificationManager> notiManager;
    private Binding<LocalBroadcastManager> broadcastManager;
    private Binding<AlarmManager> alarmManager;

    public ProvidesNotificationSchedulerProvidesAdapter(CommonModule module) {
      super("com.soltenix.mobilemonitor.common.notificationscheduler.INotificationScheduler", true, "com.soltenix.mobilemonitor.dagger.CommonModule", "providesNotificationScheduler");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // The four inputs are requested in the order of the module method's parameters. Because the
      // module is complete, each key must be bound by this module or AndroidModule.
      ctx = (Binding<Context>) linker.requestBinding("android.content.Context", CommonModule.class, getClass().getClassLoader());
      notiManager = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", CommonModule.class, getClass().getClassLoader());
      broadcastManager = (Binding<LocalBroadcastManager>) linker.requestBinding("android.support.v4.content.LocalBroadcastManager", CommonModule.class, getClass().getClassLoader());
      alarmManager = (Binding<AlarmManager>) linker.requestBinding("android.app.AlarmManager", CommonModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // All four bindings attached above must be listed here, or validation can miss an unbound
      // key.
      getBindings.add(ctx);
      getBindings.add(notiManager);
      getBindings.add(broadcastManager);
      getBindings.add(alarmManager);
    }

    @Override public INotificationScheduler get() {
      // The argument order must match providesNotificationScheduler(Context, NotificationManager,
      // LocalBroadcastManager, AlarmManager).
      return module.providesNotificationScheduler(ctx.get(), notiManager.get(), broadcastManager.get(), alarmManager.get());
    }
  }
}
