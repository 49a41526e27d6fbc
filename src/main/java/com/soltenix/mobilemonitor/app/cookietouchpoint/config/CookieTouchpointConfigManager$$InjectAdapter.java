/*
 * Dagger binding for CookieTouchpointConfigManager. attach asks the Linker for the
 * LocalBroadcastManager, IConfiguration and CookieTouchpointConfigFactory bindings,
 * getDependencies reports all three, and get passes their current instances to the manager's
 * constructor. The calls must come in that order, because the three fields stay null until attach
 * has run.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import android.support.v4.content.LocalBroadcastManager;

import com.soltenix.mobilemonitor.common.IConfiguration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager}
 */
public final class CookieTouchpointConfigManager$$InjectAdapter extends Binding<CookieTouchpointConfigManager> implements Provider<CookieTouchpointConfigManager> {
  private Binding<LocalBroadcastManager> localBroadcastManager;
  private Binding<IConfiguration> configuration;
  private Binding<CookieTouchpointConfigFactory> configFactory;

  public CookieTouchpointConfigManager$$InjectAdapter() {
    // The true argument marks the binding as a singleton, so the linked graph keeps one manager;
    // the members key names its members-injection binding.
    super("com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager", true, CookieTouchpointConfigManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and the manager class is passed as the class that
    // requires the binding.
    localBroadcastManager = (Binding<LocalBroadcastManager>) linker.requestBinding("android.support.v4.content.LocalBroadcastManager", CookieTouchpointConfigManager.class, getClass().getClassLoader());
    configuration = (Binding<IConfiguration>) linker.requestBinding("com.soltenix.mobilemonitor.common.IConfiguration", CookieTouchpointConfigManager.class, getClass().getClassLoader());
    configFactory = (Binding<CookieTouchpointConfigFactory>) linker.requestBinding("com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigFactory", CookieTouchpointConfigManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(localBroadcastManager);
    getBindings.add(configuration);
    getBindings.add(configFactory);
  }

  @Override
  public CookieTouchpointConfigManager get() {
    // The argument order must match the @Inject constructor: broadcast manager, then
    // configuration, then factory.
    CookieTouchpointConfigManager result = new CookieTouchpointConfigManager(localBroadcastManager.get(), configuration.get(), configFactory.get());
    return result;
  }
}
