/*
 * Dagger binding that builds a NotificationScheduler from four injected dependencies. attach looks
 * up the bindings for Context, NotificationManager, LocalBroadcastManager and AlarmManager, and
 * getDependencies reports them to the graph. get then calls the constructor with their current
 * values. attach must run before get, because the binding fields stay null until then.
 */
package com.soltenix.mobilemonitor.common.notificationscheduler;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated class for use by Dagger
 */
public final class NotificationScheduler$$InjectAdapter extends Binding<NotificationScheduler> implements Provider<NotificationScheduler> {
  private Binding<Context> context;
  private Binding<NotificationManager> notiMgr;
  private Binding<LocalBroadcastManager> localBrdcstMgr;
  private Binding<AlarmManager> alarmmMgr;

  public NotificationScheduler$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with the @Singleton annotation
    // on NotificationScheduler.
    super("com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler", "members/com.soltenix.mobilemonitor.common.notificationscheduler.NotificationScheduler", true, NotificationScheduler.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", NotificationScheduler.class, getClass().getClassLoader());
    notiMgr = (Binding<NotificationManager>) linker.requestBinding("android.app.NotificationManager", NotificationScheduler.class, getClass().getClassLoader());
    localBrdcstMgr = (Binding<LocalBroadcastManager>) linker.requestBinding("android.support.v4.content.LocalBroadcastManager", NotificationScheduler.class, getClass().getClassLoader());
    alarmmMgr = (Binding<AlarmManager>) linker.requestBinding("android.app.AlarmManager", NotificationScheduler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(notiMgr);
    getBindings.add(localBrdcstMgr);
    getBindings.add(alarmmMgr);
  }

  @Override
  public NotificationScheduler get() {
    // The argument order must match the order of the constructor's parameters.
    NotificationScheduler result = new NotificationScheduler(context.get(), notiMgr.get(), localBrdcstMgr.get(), alarmmMgr.get());
    return result;
  }
}
