package com.soltenix.mobilemonitor.common;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * @generated
 */
public final class CommonUtilsWrapper$$InjectAdapter extends Binding<CommonUtilsWrapper> implements Provider<CommonUtilsWrapper> {
  private Binding<Context> ctx;

  public CommonUtilsWrapper$$InjectAdapter() {
    super("com.soltenix.mobilemonitor.common.CommonUtilsWrapper", "members/com.soltenix.mobilemonitor.common.CommonUtilsWrapper", true, CommonUtilsWrapper.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    ctx = (Binding<Context>) linker.requestBinding("android.content.Context", CommonUtilsWrapper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(ctx);
  }

  @Override
  public CommonUtilsWrapper get() {
    CommonUtilsWrapper result = new CommonUtilsWrapper(ctx.get());
    return result;
  }

}
