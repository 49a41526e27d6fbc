package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.content.pm.PackageManager;

import com.soltenix.mobilemonitor.common.ICommonUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link NotificationClickedMapper}'s constructor and its sole injectable members.
 */
public final class NotificationClickedMapper$$InjectAdapter extends Binding<NotificationClickedMapper> implements Provider<NotificationClickedMapper> {
  private Binding<PackageManager> packageManager;
  private Binding<ICommonUtils> commonUtils;

  public NotificationClickedMapper$$InjectAdapter() {
    // false means this is not a singleton, so each get() builds a new mapper.
    super("com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.NotificationClickedMapper", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.NotificationClickedMapper", false, NotificationClickedMapper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // PackageManager and ICommonUtils must be bound in the graph under exactly these keys.
    packageManager = (Binding<PackageManager>) linker.requestBinding("android.content.pm.PackageManager", NotificationClickedMapper.class, getClass().getClassLoader());
    commonUtils = (Binding<ICommonUtils>) linker.requestBinding("com.soltenix.mobilemonitor.common.ICommonUtils", NotificationClickedMapper.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are listed for cycle detection. Keep this list in step with attach and the
    // constructor.
    getBindings.add(packageManager);
    getBindings.add(commonUtils);
  }

  @Override
  public NotificationClickedMapper get() {
    // Arguments follow constructor order: package manager, then common utils.
    NotificationClickedMapper result = new NotificationClickedMapper(packageManager.get(), commonUtils.get());
    return result;
  }

}
