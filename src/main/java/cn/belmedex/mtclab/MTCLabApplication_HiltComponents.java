/*
 * Declares the app's dependency-injection component tree as nested Dagger components inside one
 * holder class. SingletonC is the root and owns ActivityRetainedC and ServiceC. ActivityRetainedC
 * owns ActivityC and ViewModelC, ActivityC owns FragmentC and ViewC, and FragmentC owns
 * ViewWithFragmentC. A parent reaches each child only through a small module that binds the
 * child's Builder to a Hilt builder type, which Hilt's component managers fetch through the
 * entry-point interfaces each component implements. The injector interfaces a component implements
 * decide where each Android class gets its fields: the application and both receivers from
 * SingletonC, MainActivity from ActivityC, and ChatService from ServiceC.
 */
package cn.belmedex.mtclab;

import cn.belmedex.mtclab.cal.CalViewModel_HiltModules;
import cn.belmedex.mtclab.chat.BootReceiver_GeneratedInjector;
import cn.belmedex.mtclab.chat.ChatActionReceiver_GeneratedInjector;
import cn.belmedex.mtclab.chat.ChatService_GeneratedInjector;
import cn.belmedex.mtclab.di.AppModule;
import cn.belmedex.mtclab.labrec.LrExpViewModel_HiltModules;
import cn.belmedex.mtclab.labrec.LrHomeViewModel_HiltModules;
import cn.belmedex.mtclab.sciaihub.SahDetailViewModel_HiltModules;
import cn.belmedex.mtclab.sciaihub.SahJournalsViewModel_HiltModules;
import cn.belmedex.mtclab.sciaihub.SahListViewModel_HiltModules;
import cn.belmedex.mtclab.ui.screens.home.HomeExtraViewModel_HiltModules;
import cn.belmedex.mtclab.ui.screens.profile.AppearanceViewModel_HiltModules;
import cn.belmedex.mtclab.ui.screens.profile.AttendanceViewModel_HiltModules;
import cn.belmedex.mtclab.ui.screens.profile.DevicesViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.AiAssistantViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.ArticleViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.AuthViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.BbsComposeViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.BbsDetailViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.BbsDraftsViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.BbsListViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.BbsProfileViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.BbsViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.CalendarViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.ChatListViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.ChatViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.ExperimentViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.HomeViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.LiteratureAssistantViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.NoticeViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.OssUploadViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.PaperViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.PhoneBindViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.ProfileViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.SciAiHubViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.SmsLoginViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.TaskViewModel_HiltModules;
import cn.belmedex.mtclab.ui.viewmodel.TeamViewModel_HiltModules;
import cn.belmedex.mtclab.wenxian.WxLibraryViewModel_HiltModules;
import cn.belmedex.mtclab.wenxian.WxReaderViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class MTCLabApplication_HiltComponents {
  /**
   * The private constructor keeps this holder from being instantiated; only its nested types are
   * used.
   */
  private MTCLabApplication_HiltComponents() {
  }

  /**
   * The two builder modules make FragmentC and ViewC children of this component, so fragments and
   * views under MainActivity can see activity-level bindings. MainActivity is injected here
   * through injectMainActivity, so its dependencies may come from this component or any ancestor,
   * but not from FragmentC or ViewC. The entry-point interfaces let Hilt read the default
   * ViewModel factory, the ViewModel keys and the fragment and view builders from an existing
   * activity component without a separate injection call.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Extending ActivityComponentBuilder lets Hilt's activity component manager build this
    // subcomponent from the Activity instance; the binding in ActivityCBuilderModule is what
    // connects the two types.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Fragment-level child of ActivityC; its one module adds ViewWithFragmentC as a child, so views
   * inside a fragment can also reach fragment bindings. FragmentEntryPoint lets a fragment get its
   * default ViewModel factory from this component.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC with no modules or scope of its own, so it only re-exposes bindings from
   * its ancestors.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Like ViewC but a child of FragmentC, so it additionally sees fragment-level bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Each BindsModule puts one ViewModel into the map that HiltViewModelFactory reads through
   * ViewModelFactoriesEntryPoint, and a fresh ViewModelC is built for each ViewModel the factory
   * creates. The KeyModule for the same ViewModel sits in ActivityRetainedC, so adding or removing
   * a ViewModel means editing both module lists to keep the factory's keys and this map in step.
   */
  @Subcomponent(
      modules = {
          AiAssistantViewModel_HiltModules.BindsModule.class,
          AppearanceViewModel_HiltModules.BindsModule.class,
          ArticleViewModel_HiltModules.BindsModule.class,
          AttendanceViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          BbsComposeViewModel_HiltModules.BindsModule.class,
          BbsDetailViewModel_HiltModules.BindsModule.class,
          BbsDraftsViewModel_HiltModules.BindsModule.class,
          BbsListViewModel_HiltModules.BindsModule.class,
          BbsProfileViewModel_HiltModules.BindsModule.class,
          BbsViewModel_HiltModules.BindsModule.class,
          CalViewModel_HiltModules.BindsModule.class,
          CalendarViewModel_HiltModules.BindsModule.class,
          ChatListViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          DevicesViewModel_HiltModules.BindsModule.class,
          ExperimentViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeExtraViewModel_HiltModules.BindsModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          LiteratureAssistantViewModel_HiltModules.BindsModule.class,
          LrExpViewModel_HiltModules.BindsModule.class,
          LrHomeViewModel_HiltModules.BindsModule.class,
          NoticeViewModel_HiltModules.BindsModule.class,
          OssUploadViewModel_HiltModules.BindsModule.class,
          PaperViewModel_HiltModules.BindsModule.class,
          PhoneBindViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          SahDetailViewModel_HiltModules.BindsModule.class,
          SahJournalsViewModel_HiltModules.BindsModule.class,
          SahListViewModel_HiltModules.BindsModule.class,
          SciAiHubViewModel_HiltModules.BindsModule.class,
          SmsLoginViewModel_HiltModules.BindsModule.class,
          TaskViewModel_HiltModules.BindsModule.class,
          TeamViewModel_HiltModules.BindsModule.class,
          WxLibraryViewModel_HiltModules.BindsModule.class,
          WxReaderViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Extending ViewModelComponentBuilder lets the factory hand over the SavedStateHandle of the
    // ViewModel being created before it calls build.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * The KeyModules add each ViewModel's key to a set that ActivityC inherits and exposes through
   * the activity creator entry point, so the factory can tell which ViewModel classes to build in
   * a ViewModelC. ActivityCBuilderModule and ViewModelCBuilderModule make ActivityC and ViewModelC
   * children of this component. The ActivityRetainedScoped annotation keeps bindings with that
   * scope as one instance per component, which outlives configuration changes of the activity.
   */
  @Subcomponent(
      modules = {
          AiAssistantViewModel_HiltModules.KeyModule.class,
          AppearanceViewModel_HiltModules.KeyModule.class,
          ArticleViewModel_HiltModules.KeyModule.class,
          AttendanceViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          BbsComposeViewModel_HiltModules.KeyModule.class,
          BbsDetailViewModel_HiltModules.KeyModule.class,
          BbsDraftsViewModel_HiltModules.KeyModule.class,
          BbsListViewModel_HiltModules.KeyModule.class,
          BbsProfileViewModel_HiltModules.KeyModule.class,
          BbsViewModel_HiltModules.KeyModule.class,
          CalViewModel_HiltModules.KeyModule.class,
          CalendarViewModel_HiltModules.KeyModule.class,
          ChatListViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          DevicesViewModel_HiltModules.KeyModule.class,
          ExperimentViewModel_HiltModules.KeyModule.class,
          HomeExtraViewModel_HiltModules.KeyModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          LiteratureAssistantViewModel_HiltModules.KeyModule.class,
          LrExpViewModel_HiltModules.KeyModule.class,
          LrHomeViewModel_HiltModules.KeyModule.class,
          NoticeViewModel_HiltModules.KeyModule.class,
          OssUploadViewModel_HiltModules.KeyModule.class,
          PaperViewModel_HiltModules.KeyModule.class,
          PhoneBindViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          SahDetailViewModel_HiltModules.KeyModule.class,
          SahJournalsViewModel_HiltModules.KeyModule.class,
          SahListViewModel_HiltModules.KeyModule.class,
          SciAiHubViewModel_HiltModules.KeyModule.class,
          SmsLoginViewModel_HiltModules.KeyModule.class,
          TaskViewModel_HiltModules.KeyModule.class,
          TeamViewModel_HiltModules.KeyModule.class,
          WxLibraryViewModel_HiltModules.KeyModule.class,
          WxReaderViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Hilt's retained component manager builds this through the builder entry point that
    // SingletonC implements.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service-level child of SingletonC with no modules of its own; ChatService is injected here, so
   * it sees only singleton-level bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, ChatService_GeneratedInjector,
      GeneratedComponent {
    /**
     * Lets Hilt's service component manager build this component from the Service instance.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component: carrying both the jakarta and the javax Singleton annotation lets bindings
   * scoped with either one live here as a single app-wide instance. ApplicationContextModule has
   * to be given the application Context when this component is built. The application and the two
   * broadcast receivers are injected straight from here, so they can only use singleton-level
   * bindings.
   */
  @Singleton
  @javax.inject.Singleton
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  public abstract static class SingletonC implements MTCLabApplication_GeneratedInjector,
      BootReceiver_GeneratedInjector,
      ChatActionReceiver_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Installed by FragmentC; declaring the subcomponent and binding its Builder to the Hilt builder
   * type is the only link from parent to child, and each builder module below repeats this shape.
   */
  @Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than ActivityC, so ViewModelC is a sibling of ActivityC:
   * ViewModels see retained-scope bindings but never activity-level ones.
   */
  @Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, so each activity component is built under the retained
   * component of that activity.
   */
  @Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC; its binding is what the retained-component builder entry point on
   * SingletonC returns.
   */
  @Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, making ServiceC a direct child of the root.
   */
  @Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
