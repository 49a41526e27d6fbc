/*
 * Dagger binding that tells the Linker how to create CookieTouchpointConfigFactory. attach
 * resolves the binding for the set of config builders, getDependencies reports it, and get
 * constructs the factory with that set. attach must run before get, because builders stays null
 * until then.
 */
package com.soltenix.mobilemonitor.app.cookietouchpoint.config;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigFactory}
 */
public final class CookieTouchpointConfigFactory$$InjectAdapter extends Binding<CookieTouchpointConfigFactory> implements Provider<CookieTouchpointConfigFactory> {
  private Binding<Set<AbstractCookieTouchpointConfigBuilder>> builders;

  public CookieTouchpointConfigFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with the @Singleton annotation
    // on the factory.
    super("com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigFactory", "members/com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigFactory", true, CookieTouchpointConfigFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key is the full generic type name, so it resolves to the set binding for
    // AbstractCookieTouchpointConfigBuilder.
    builders = (Binding<Set<AbstractCookieTouchpointConfigBuilder>>) linker.requestBinding("java.util.Set<com.soltenix.mobilemonitor.app.cookietouchpoint.config.AbstractCookieTouchpointConfigBuilder>", CookieTouchpointConfigFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(builders);
  }

  @Override
  public CookieTouchpointConfigFactory get() {
    CookieTouchpointConfigFactory result = new CookieTouchpointConfigFactory(builders.get());
    return result;
  }
}
