/*
 * Wires up the cookie touchpoint feature. It names the classes the graph may inject, includes the
 * Android, common and file-manager modules, and provides three singletons: the set of config
 * builders, the ordered list of lifecycle components and the ordered list of event mappers. Each
 * provider builds a new collection once, and the graph then shares that instance with every
 * consumer.
 */
package com.soltenix.mobilemonitor.dagger;

import android.content.pm.PackageManager;

import com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointLifecycleManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.CookieTouchpointManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.AbstractCookieTouchpointConfigBuilder;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigFactory;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.CookieTouchpointConfigManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.config.SensicConfigBuilder;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.ConfigErrorMapper;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.CookieTouchpointEventWaypointMapperManager;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.IMapper;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.NotificationClickedMapper;
import com.soltenix.mobilemonitor.app.cookietouchpoint.waypointmapper.NotificationDismissedMapper;
import com.soltenix.mobilemonitor.common.CommonUtilsWrapper;
import com.soltenix.mobilemonitor.common.ICommonUtils;
import com.soltenix.mobilemonitor.common.lifecycle.ILifecycle;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Each injects entry becomes a members key that the graph accepts for inject calls.
 */
@Module(
    // classes into which this module injects
    injects = {
        CookieTouchpointConfigManager.class,
        CookieTouchpointConfigFactory.class,
        CookieTouchpointManager.class,
        CookieTouchpointLifecycleManager.class,
        CookieTouchpointEventWaypointMapperManager.class
    },
    // modules from which the code are included in this module
    includes = {
        AndroidModule.class,
        CommonModule.class,
        FilemanagerModule.class
    }
)
public class CookieTouchpointModule {

    @Provides @Singleton
    Set<AbstractCookieTouchpointConfigBuilder> provideConfigBuilder(ICommonUtils commonUtils) {
        // A HashSet has no order, so consumers must not rely on the order in which builders are
        // visited. Here it holds a single SensicConfigBuilder.
        Set<AbstractCookieTouchpointConfigBuilder> builders = new HashSet<AbstractCookieTouchpointConfigBuilder>();
        builders.add(new SensicConfigBuilder(commonUtils));
        return builders;
    }

    // a list of all Lifecycle components that should be included in the Lifecycle workflow
    @Provides @Singleton
    List<ILifecycle> provideComponents(CookieTouchpointConfigManager configManager, CookieTouchpointManager touchpointManager,
                                       CookieTouchpointEventWaypointMapperManager mapperManager) {
        // The list order is config manager, touchpoint manager, then mapper manager, and anything
        // walking the list sees them in that order.
        List<ILifecycle> components = new ArrayList<ILifecycle>();
        components.add(configManager);
        components.add(touchpointManager);
        components.add(mapperManager);
        return components;
    }

    @Provides @Singleton
    List<IMapper> provideMapper(PackageManager packageManager, CommonUtilsWrapper commonUtilsWrapper) {
        // Mappers keep their insertion order. The list is a shared singleton, so a consumer that
        // modifies it changes it for every other consumer.
        List<IMapper> mapper = new ArrayList<IMapper>();
        mapper.add(new ConfigErrorMapper());
        mapper.add(new NotificationClickedMapper(packageManager, commonUtilsWrapper));
        mapper.add(new NotificationDismissedMapper());
        return mapper;
    }
}
