/*
 * Dagger binding that builds CookieTouchpointEventWaypointMapperManager through its constructor.
 * attach runs first and looks up a binding for each of the three constructor arguments by its key
 * string. getDependencies reports those same bindings so the dependency graph can be checked. get
 * then resolves each binding and passes the results to the constructor in this order: broadcast
 * manager, mapper list, waypoint manager.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper;

import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.filemanager.WaypointManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link CookieTouchpointEventWaypointMapperManager}'s constructor and its sole injectable members.
 */
public final class CookieTouchpointEventWaypointMapperManager$$InjectAdapter extends Binding<CookieTouchpointEventWaypointMapperManager> implements Provider<CookieTouchpointEventWaypointMapperManager> {
  private Binding<LocalBroadcastManager> lbm;
  private Binding<List<IMapper>> eventMapper;
  private Binding<WaypointManager> waypointManager;

  public CookieTouchpointEventWaypointMapperManager$$InjectAdapter() {
    // The true argument marks this binding as a singleton, which matches the @Singleton annotation
    // on the manager class.
    super("com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.CookieTouchpointEventWaypointMapperManager", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.CookieTouchpointEventWaypointMapperManager", true, CookieTouchpointEventWaypointMapperManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    lbm = (Binding<LocalBroadcastManager>) linker.requestBinding("android.support.v4.content.LocalBroadcastManager", CookieTouchpointEventWaypointMapperManager.class, getClass().getClassLoader());
    // The key spells out the full generic type, so only a binding registered for a List of IMapper
    // will match it.
    eventMapper = (Binding<List<IMapper>>) (Binding<?>) linker.requestBinding("java.util.List<com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.IMapper>", CookieTouchpointEventWaypointMapperManager.class, getClass().getClassLoader());
    waypointManager = (Binding<WaypointManager>) linker.requestBinding("com.soltenix.mobilemonitor.filemanager.WaypointManager", CookieTouchpointEventWaypointMapperManager.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed here. injectMembersBindings is left untouched
    // because the manager has no injected fields.
    getBindings.add(lbm);
    getBindings.add(eventMapper);
    getBindings.add(waypointManager);
  }

  @Override
  public CookieTouchpointEventWaypointMapperManager get() {
    // The three binding fields are filled only by attach. Calling get before attach would
    // therefore dereference null fields.
    CookieTouchpointEventWaypointMapperManager result = new CookieTouchpointEventWaypointMapperManager(lbm.get(), eventMapper.get(), waypointManager.get());
    return result;
  }

}
