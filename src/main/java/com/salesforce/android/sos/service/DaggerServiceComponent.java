/*
 * Builds the dependency graph for the SOS service and injects it into the SosService and the two
 * onboarding dialogs. A Builder collects the module instances, and the private constructor wires
 * one Provider or MembersInjector field per binding in three ordered passes. The inject methods
 * then fill an object's fields from those providers. Providers wrapped in ScopedProvider create
 * their object on the first get() and return that same object afterwards, so consumers wired to
 * the same scoped binding share one instance; unwrapped providers build a new object or call their
 * module method on every get(). Each assignment can only use fields assigned before it, which
 * fixes the order of statements across the three passes. Collaborators that this class does not
 * name directly sit on package proxy objects whose fields it fills in.
 */
package com.salesforce.android.sos.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.WindowManager;

import com.salesforce.android.service.common.liveagentclient.LiveAgentClient;
import com.salesforce.android.service.common.liveagentclient.LiveAgentMessageRegistry;
import com.salesforce.android.service.common.liveagentclient.LiveAgentSession;
import com.salesforce.android.service.common.liveagentclient.integrity.LiveAgentQueue;
import com.salesforce.android.service.common.liveagentclient.interceptor.AffinityTokenInterceptor;
import com.salesforce.android.service.common.utilities.internal.android.notification.NotificationManager;
import com.salesforce.android.sos.api.SosConfiguration;
import com.salesforce.android.sos.api.SosOptions;
import com.salesforce.android.sos.av.AVAudioLevelListener;
import com.salesforce.android.sos.av.AVAudioLevelListener_Factory;
import com.salesforce.android.sos.av.AVAudioLevelListener_MembersInjector;
import com.salesforce.android.sos.av.AVConnectionListener;
import com.salesforce.android.sos.av.AVConnectionListener$AgentLeftTimer_Factory;
import com.salesforce.android.sos.av.AVConnectionListener_Factory;
import com.salesforce.android.sos.av.AVConnectionListener_MembersInjector;
import com.salesforce.android.sos.av.AVPublisherListener;
import com.salesforce.android.sos.av.AVPublisherListener_Factory;
import com.salesforce.android.sos.av.AVPublisherListener_MembersInjector;
import com.salesforce.android.sos.av.AVPublisherManager;
import com.salesforce.android.sos.av.AVPublisherManager_Factory;
import com.salesforce.android.sos.av.AVPublisherManager_MembersInjector;
import com.salesforce.android.sos.av.AVSessionManager;
import com.salesforce.android.sos.av.AVSessionManager_Factory;
import com.salesforce.android.sos.av.AVSessionManager_MembersInjector;
import com.salesforce.android.sos.av.AVSubscriberListener;
import com.salesforce.android.sos.av.AVSubscriberListener_Factory;
import com.salesforce.android.sos.av.AVSubscriberListener_MembersInjector;
import com.salesforce.android.sos.av.AVSubscriberManager;
import com.salesforce.android.sos.av.AVSubscriberManager_Factory;
import com.salesforce.android.sos.av.AVSubscriberManager_MembersInjector;
import com.salesforce.android.sos.av.AVVideoListener;
import com.salesforce.android.sos.av.AVVideoListener_Factory;
import com.salesforce.android.sos.av.AVVideoListener_MembersInjector;
import com.salesforce.android.sos.camera.BaseCamera;
import com.salesforce.android.sos.camera.BaseCamera_MembersInjector;
import com.salesforce.android.sos.camera.CameraValidator;
import com.salesforce.android.sos.camera.CameraValidator_Factory;
import com.salesforce.android.sos.camera.CameraValidator_MembersInjector;
import com.salesforce.android.sos.camera.KitKatCamera;
import com.salesforce.android.sos.camera.KitKatCamera_Factory;
import com.salesforce.android.sos.capturer.CameraCaptureRunnable;
import com.salesforce.android.sos.capturer.CameraCaptureRunnable_Factory;
import com.salesforce.android.sos.capturer.CameraCaptureRunnable_MembersInjector;
import com.salesforce.android.sos.capturer.CaptureCoordinator;
import com.salesforce.android.sos.capturer.CaptureCoordinator_Factory;
import com.salesforce.android.sos.capturer.CaptureCoordinator_MembersInjector;
import com.salesforce.android.sos.capturer.CaptureModule;
import com.salesforce.android.sos.capturer.CaptureModule_ProvideCameraFactory;
import com.salesforce.android.sos.capturer.CaptureModule_ProvideExecutorFactory;
import com.salesforce.android.sos.capturer.CaptureModule_ProvideHandlerFactory;
import com.salesforce.android.sos.capturer.CaptureModule_ProvideKeyboardOverlayBitmapFactory;
import com.salesforce.android.sos.capturer.CaptureModule_ProvideShareTypeFactory;
import com.salesforce.android.sos.capturer.DaggerServiceComponent_PackageProxy;
import com.salesforce.android.sos.capturer.Extras;
import com.salesforce.android.sos.capturer.Extras_Factory;
import com.salesforce.android.sos.capturer.Extras_MembersInjector;
import com.salesforce.android.sos.capturer.KeyboardOverlay;
import com.salesforce.android.sos.capturer.KeyboardOverlay_Factory;
import com.salesforce.android.sos.capturer.KeyboardOverlay_MembersInjector;
import com.salesforce.android.sos.capturer.NetworkTestRunnable_Factory;
import com.salesforce.android.sos.capturer.NetworkTestRunnable_MembersInjector;
import com.salesforce.android.sos.capturer.ScreenCaptureRunnable;
import com.salesforce.android.sos.capturer.ScreenCaptureRunnable_Factory;
import com.salesforce.android.sos.capturer.ScreenCaptureRunnable_MembersInjector;
import com.salesforce.android.sos.capturer.ScreenChangeTracker;
import com.salesforce.android.sos.capturer.ScreenChangeTracker_Factory;
import com.salesforce.android.sos.capturer.ScreenChangeTracker_MembersInjector;
import com.salesforce.android.sos.capturer.ShareType;
import com.salesforce.android.sos.capturer.ShareTypeManager;
import com.salesforce.android.sos.capturer.ShareTypeManager_Factory;
import com.salesforce.android.sos.capturer.ShareTypeManager_MembersInjector;
import com.salesforce.android.sos.client.Client;
import com.salesforce.android.sos.client.ClientModule;
import com.salesforce.android.sos.client.ClientModule_ProvideClientFactory;
import com.salesforce.android.sos.client.ClientModule_ProvideSessionInfoSourceFactory;
import com.salesforce.android.sos.client.Client_MembersInjector;
import com.salesforce.android.sos.client.SessionClient;
import com.salesforce.android.sos.client.SessionInfoSource;
import com.salesforce.android.sos.client.VersionInformation;
import com.salesforce.android.sos.container.Container;
import com.salesforce.android.sos.container.ContainerManager;
import com.salesforce.android.sos.container.ContainerManager_Factory;
import com.salesforce.android.sos.container.ContainerManager_MembersInjector;
import com.salesforce.android.sos.container.ContainerModule;
import com.salesforce.android.sos.container.ContainerModule_ProvideBaseContainerFactory;
import com.salesforce.android.sos.dialog.DialogController;
import com.salesforce.android.sos.dialog.DialogController_Factory;
import com.salesforce.android.sos.dialog.DialogController_MembersInjector;
import com.salesforce.android.sos.dialog.SosDialogPresenterProvider;
import com.salesforce.android.sos.dialog.SosDialogPresenterProvider_Factory;
import com.salesforce.android.sos.dialog.SosDialogPresenterProvider_MembersInjector;
import com.salesforce.android.sos.drawing.DrawingManager;
import com.salesforce.android.sos.drawing.DrawingManager_Factory;
import com.salesforce.android.sos.drawing.DrawingManager_MembersInjector;
import com.salesforce.android.sos.drawing.DrawingModule;
import com.salesforce.android.sos.drawing.DrawingModule_ProvidesPathFactory;
import com.salesforce.android.sos.drawing.SosDrawView_Factory;
import com.salesforce.android.sos.lifecycle.Lifecycle;
import com.salesforce.android.sos.lifecycle.LifecycleEvaluator;
import com.salesforce.android.sos.lifecycle.LifecycleEvaluator_Factory;
import com.salesforce.android.sos.lifecycle.LifecycleEvaluator_MembersInjector;
import com.salesforce.android.sos.lifecycle.LifecycleModule;
import com.salesforce.android.sos.lifecycle.LifecycleModule_ProvideLifecycleFactory;
import com.salesforce.android.sos.lifecycle.MetricWatcher;
import com.salesforce.android.sos.lifecycle.MetricWatcher_Factory;
import com.salesforce.android.sos.lifecycle.MetricWatcher_MembersInjector;
import com.salesforce.android.sos.liveagent.LiveAgentModule;
import com.salesforce.android.sos.liveagent.LiveAgentModule_ProvideAffinityTokenInterceptorFactory;
import com.salesforce.android.sos.liveagent.LiveAgentModule_ProvideLiveAgentClientBuilderFactory;
import com.salesforce.android.sos.liveagent.LiveAgentModule_ProvideLiveAgentQueueFactory;
import com.salesforce.android.sos.liveagent.LiveAgentModule_ProvideLiveAgentSessionFactory;
import com.salesforce.android.sos.liveagent.LiveAgentModule_ProvideMessageRegistryFactory;
import com.salesforce.android.sos.liveagent.LiveAgentSosSession;
import com.salesforce.android.sos.liveagent.LiveAgentSosSession_Factory;
import com.salesforce.android.sos.liveagent.request.SosRequestFactory_Factory;
import com.salesforce.android.sos.mask.FieldMasking;
import com.salesforce.android.sos.mask.FieldMaskingManager;
import com.salesforce.android.sos.mask.FieldMaskingManager_Factory;
import com.salesforce.android.sos.mask.FieldMaskingManager_MembersInjector;
import com.salesforce.android.sos.mask.FieldMaskingModule;
import com.salesforce.android.sos.mask.FieldMaskingModule_ProvideFieldMaskingFactory;
import com.salesforce.android.sos.mask.FieldMaskingModule_ProvideSparseBooleanArrayFactory;
import com.salesforce.android.sos.monitor.AppQosBroadcaster_Factory;
import com.salesforce.android.sos.monitor.AppQosBroadcaster_MembersInjector;
import com.salesforce.android.sos.monitor.ConnectionMonitor;
import com.salesforce.android.sos.monitor.ConnectionMonitor_Factory;
import com.salesforce.android.sos.monitor.ConnectionMonitor_MembersInjector;
import com.salesforce.android.sos.monitor.ConnectionStrength;
import com.salesforce.android.sos.monitor.LogQosBroadcaster_Factory;
import com.salesforce.android.sos.monitor.LogQosBroadcaster_MembersInjector;
import com.salesforce.android.sos.monitor.MonitorModule;
import com.salesforce.android.sos.monitor.MonitorModule_ProvideConnectionStrengthFactory;
import com.salesforce.android.sos.monitor.QosMonitor_Factory;
import com.salesforce.android.sos.monitor.QosMonitor_MembersInjector;
import com.salesforce.android.sos.monitor.StatsListener_Factory;
import com.salesforce.android.sos.monitor.VideoStatsAggregator_Factory;
import com.salesforce.android.sos.networkcheck.NetworkCheck;
import com.salesforce.android.sos.networkcheck.NetworkCheckManager;
import com.salesforce.android.sos.networkcheck.NetworkCheckManager_Factory;
import com.salesforce.android.sos.networkcheck.NetworkCheckManager_MembersInjector;
import com.salesforce.android.sos.networkcheck.NetworkCheckModule;
import com.salesforce.android.sos.networkcheck.NetworkCheckModule_ProvideNetworkCheckFactory;
import com.salesforce.android.sos.networkcheck.opentok.OTNetworkCheck;
import com.salesforce.android.sos.networkcheck.opentok.OTNetworkCheck_Factory;
import com.salesforce.android.sos.networkcheck.opentok.OTNetworkCheck_MembersInjector;
import com.salesforce.android.sos.onboarding.OnboardingManager;
import com.salesforce.android.sos.onboarding.OnboardingManager_Factory;
import com.salesforce.android.sos.onboarding.OnboardingManager_MembersInjector;
import com.salesforce.android.sos.onboarding.OnboardingModule;
import com.salesforce.android.sos.onboarding.OnboardingModule_ProvideCarouselCardsFactory;
import com.salesforce.android.sos.onboarding.OnboardingModule_ProvideInitialPermissionsFactory;
import com.salesforce.android.sos.onboarding.OnboardingModule_ProvideOnboardingListenerFactory;
import com.salesforce.android.sos.onboarding.OnboardingModule_ProvidePermissionListenerFactory;
import com.salesforce.android.sos.onboarding.OnboardingModule_ProvidePermissionRequestCodeFactory;
import com.salesforce.android.sos.onboarding.OnboardingModule_ProvidePermissionsFactory;
import com.salesforce.android.sos.onboarding.OnboardingPagerAdapter;
import com.salesforce.android.sos.onboarding.OnboardingPagerAdapter_Factory;
import com.salesforce.android.sos.onboarding.OnboardingPagerAdapter_MembersInjector;
import com.salesforce.android.sos.onboarding.Permissions;
import com.salesforce.android.sos.onboarding.PermissionsManager;
import com.salesforce.android.sos.onboarding.PermissionsManager_Factory;
import com.salesforce.android.sos.onboarding.PermissionsManager_MembersInjector;
import com.salesforce.android.sos.onboarding.SosOnboardingDialog;
import com.salesforce.android.sos.onboarding.SosOnboardingDialog_MembersInjector;
import com.salesforce.android.sos.onboarding.SosPermissionsDialog;
import com.salesforce.android.sos.onboarding.SosPermissionsDialog_MembersInjector;
import com.salesforce.android.sos.phone.PhoneListener;
import com.salesforce.android.sos.phone.PhoneListener_Factory;
import com.salesforce.android.sos.phone.PhoneListener_MembersInjector;
import com.salesforce.android.sos.phone.PhoneModule;
import com.salesforce.android.sos.phone.PhoneModule_ProvidePhoneStateFactory;
import com.salesforce.android.sos.phone.PhoneState;
import com.salesforce.android.sos.provider.AVProvider;
import com.salesforce.android.sos.screen.DisplaySizeSource;
import com.salesforce.android.sos.screen.DisplaySizeTracker;
import com.salesforce.android.sos.screen.DisplaySizeTracker_Factory;
import com.salesforce.android.sos.screen.DisplaySizeTracker_MembersInjector;
import com.salesforce.android.sos.screen.OrientationReceiver;
import com.salesforce.android.sos.screen.OrientationReceiver_Factory;
import com.salesforce.android.sos.screen.OrientationReceiver_MembersInjector;
import com.salesforce.android.sos.screen.OrientationSource;
import com.salesforce.android.sos.screen.ScaleManager;
import com.salesforce.android.sos.screen.ScaleManager_Factory;
import com.salesforce.android.sos.screen.ScaleManager_MembersInjector;
import com.salesforce.android.sos.screen.ScreenModule;
import com.salesforce.android.sos.screen.ScreenModule_ProvideDefaultDisplayFactory;
import com.salesforce.android.sos.screen.ScreenModule_ProvideDisplaySizeSourceFactory;
import com.salesforce.android.sos.screen.ScreenModule_ProvideOrientationSourceFactory;
import com.salesforce.android.sos.screen.ScreenModule_ProvideWindowSizeSourceFactory;
import com.salesforce.android.sos.screen.WindowSizeSource;
import com.salesforce.android.sos.screen.WindowSizeTracker;
import com.salesforce.android.sos.screen.WindowSizeTracker_Factory;
import com.salesforce.android.sos.screen.WindowSizeTracker_MembersInjector;
import com.salesforce.android.sos.signals.AgentToaster;
import com.salesforce.android.sos.signals.AgentToaster_Factory;
import com.salesforce.android.sos.signals.AgentToaster_MembersInjector;
import com.salesforce.android.sos.signals.EventReceiver_Factory;
import com.salesforce.android.sos.signals.EventReceiver_MembersInjector;
import com.salesforce.android.sos.signals.SignalProxy;
import com.salesforce.android.sos.signals.SignalProxy_Factory;
import com.salesforce.android.sos.signals.SignalProxy_MembersInjector;
import com.salesforce.android.sos.signals.SignalReceiver_Factory;
import com.salesforce.android.sos.signals.SignalReceiver_MembersInjector;
import com.salesforce.android.sos.signals.SignalSender_Factory;
import com.salesforce.android.sos.sound.SoundManager;
import com.salesforce.android.sos.sound.SoundManager_Factory;
import com.salesforce.android.sos.sound.SoundManager_MembersInjector;
import com.salesforce.android.sos.sound.SoundModule;
import com.salesforce.android.sos.sound.SoundModule_ProvideMediaPlayerFactory;
import com.salesforce.android.sos.sound.SoundPlayer;
import com.salesforce.android.sos.sound.SoundPlayer_Factory;
import com.salesforce.android.sos.sound.SoundPlayer_MembersInjector;
import com.salesforce.android.sos.state.BackgroundTracker;
import com.salesforce.android.sos.state.BackgroundTracker_Factory;
import com.salesforce.android.sos.state.BackgroundTracker_MembersInjector;
import com.salesforce.android.sos.state.BatteryLevelTracker;
import com.salesforce.android.sos.state.BatteryLevelTracker_Factory;
import com.salesforce.android.sos.state.BatteryLevelTracker_MembersInjector;
import com.salesforce.android.sos.state.DataUsageTracker;
import com.salesforce.android.sos.state.DataUsageTracker_Factory;
import com.salesforce.android.sos.state.DataUsageTracker_MembersInjector;
import com.salesforce.android.sos.state.HoldStateTracker;
import com.salesforce.android.sos.state.HoldStateTracker_Factory;
import com.salesforce.android.sos.state.HoldStateTracker_MembersInjector;
import com.salesforce.android.sos.state.MuteStateTracker;
import com.salesforce.android.sos.state.MuteStateTracker_Factory;
import com.salesforce.android.sos.state.MuteStateTracker_MembersInjector;
import com.salesforce.android.sos.state.PublicStateTracker;
import com.salesforce.android.sos.state.PublicStateTracker_Factory;
import com.salesforce.android.sos.state.PublicStateTracker_MembersInjector;
import com.salesforce.android.sos.toaster.ToastManager;
import com.salesforce.android.sos.toaster.ToastManager_Factory;
import com.salesforce.android.sos.toaster.ToastManager_MembersInjector;
import com.salesforce.android.sos.toaster.Toaster_Factory;
import com.salesforce.android.sos.toaster.Toaster_MembersInjector;
import com.salesforce.android.sos.tracker.ActivityModule;
import com.salesforce.android.sos.tracker.ActivityModule_ProvideActivitySourceFactory;
import com.salesforce.android.sos.tracker.ActivityModule_ProvideActivityTrackerFactory;
import com.salesforce.android.sos.tracker.ActivitySource;
import com.salesforce.android.sos.tracker.ActivityTracker;
import com.salesforce.android.sos.ui.RenderManager;
import com.salesforce.android.sos.ui.RenderManager_Factory;
import com.salesforce.android.sos.ui.RenderManager_MembersInjector;
import com.salesforce.android.sos.ui.agent.GLRenderer_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.AudioLevelView;
import com.salesforce.android.sos.video.VideoManager;
import com.salesforce.android.sos.video.VideoManager_Factory;
import com.salesforce.android.sos.video.VideoManager_MembersInjector;
import com.salesforce.android.sos.video.VideoModule;
import com.salesforce.android.sos.video.VideoModule_ProvideAudioLevelViewFactory;
import com.salesforce.android.sos.video.VideoModule_ProvideCameraVideoSurfaceFactory;
import com.salesforce.android.sos.video.VideoModule_ProvideMicroViewMarginFactory;
import com.salesforce.android.sos.video.views.AgentVideoSurface;
import com.salesforce.android.sos.video.views.AgentVideoSurface_Factory;
import com.salesforce.android.sos.video.views.CameraVideoSurface;

import dagger2.MembersInjector;
import dagger2.internal.MembersInjectors;
import dagger2.internal.ScopedProvider;

import de.greenrobot.event.EventBus;

import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Provider;

/**
 * ServiceComponent implementation that resolves nothing at lookup time: every binding is a field
 * set once in the constructor. Afterwards only the three inject methods read those fields.
 */
@SuppressWarnings("unchecked")
public final class DaggerServiceComponent implements ServiceComponent {
    /**
     * Proxy in the capturer package that holds the network-test runnable's injector and provider.
     * initialize assigns both before CaptureCoordinator's injector reads the provider from this
     * object.
     */
    private final DaggerServiceComponent_PackageProxy com_salesforce_android_sos_capturer_Proxy = new DaggerServiceComponent_PackageProxy();

    /**
     * Proxy in the signals package that holds the SignalSender, EventReceiver and SignalReceiver
     * bindings. initialize1 fills it before the SignalProxy and AgentToaster injectors read from
     * it.
     */
    private final com.salesforce.android.sos.signals.DaggerServiceComponent_PackageProxy com_salesforce_android_sos_signals_Proxy = new com.salesforce.android.sos.signals.DaggerServiceComponent_PackageProxy();

    /**
     * Proxy in the drawing package that holds the scoped draw-view provider, which
     * DrawingManager's injector consumes.
     */
    private final com.salesforce.android.sos.drawing.DaggerServiceComponent_PackageProxy com_salesforce_android_sos_drawing_Proxy = new com.salesforce.android.sos.drawing.DaggerServiceComponent_PackageProxy();

    /**
     * Proxy in the toaster package that holds the Toaster injector and provider, which
     * ToastManager's injector consumes.
     */
    private final com.salesforce.android.sos.toaster.DaggerServiceComponent_PackageProxy com_salesforce_android_sos_toaster_Proxy = new com.salesforce.android.sos.toaster.DaggerServiceComponent_PackageProxy();

    /**
     * Proxy in the monitor package that holds the log and app QoS broadcasters and the QosMonitor
     * built from them, all consumed by ConnectionMonitor's injector.
     */
    private final com.salesforce.android.sos.monitor.DaggerServiceComponent_PackageProxy com_salesforce_android_sos_monitor_Proxy = new com.salesforce.android.sos.monitor.DaggerServiceComponent_PackageProxy();

    /**
     * Proxy in the onboarding package that holds the onboarding listener, backed by
     * OnboardingManager, and the permission listener, backed by PermissionsManager. The two dialog
     * injectors read these.
     */
    private final com.salesforce.android.sos.onboarding.DaggerServiceComponent_PackageProxy com_salesforce_android_sos_onboarding_Proxy = new com.salesforce.android.sos.onboarding.DaggerServiceComponent_PackageProxy();

    /**
     * Scoped, so every manager, tracker and listener wired with it receives one EventBus instance
     * for the life of this component.
     */
    private Provider<EventBus> provideBusProvider;

    /**
     * Not scoped: each get() calls the ServiceModule method again. Most consumers fetch it once,
     * during their own members injection.
     */
    private Provider<Context> provideContextProvider;

    /**
     * Built from the context on each get(). KeyboardOverlay is scoped and injected only when it is
     * first created, so in practice this bitmap is requested once per component.
     */
    private Provider<Bitmap> provideKeyboardOverlayBitmapProvider;

    private MembersInjector<KeyboardOverlay> keyboardOverlayMembersInjector;

    private Provider<KeyboardOverlay> keyboardOverlayProvider;

    /**
     * Handler from CaptureModule. It is distinct from provideHandlerProvider1, which comes from
     * ServiceModule. Extras, FieldMaskingManager, BackgroundTracker, CaptureCoordinator,
     * ConnectionMonitor and OTNetworkCheck get this one.
     */
    private Provider<Handler> provideHandlerProvider;

    private MembersInjector<Extras> extrasMembersInjector;

    private Provider<Extras> extrasProvider;

    private MembersInjector<HoldStateTracker> holdStateTrackerMembersInjector;

    private Provider<HoldStateTracker> holdStateTrackerProvider;

    /**
     * Unscoped SosConfiguration from ServiceModule. It is read by most managers, by the
     * initial-permissions set and by the carousel cards.
     */
    private Provider<SosConfiguration> provideConfigurationProvider;

    private Provider<Integer> provideDeviceSdkVersionProvider;

    private MembersInjector<CameraValidator> cameraValidatorMembersInjector;

    private Provider<CameraValidator> cameraValidatorProvider;

    private MembersInjector<ShareTypeManager> shareTypeManagerMembersInjector;

    private Provider<ShareTypeManager> shareTypeManagerProvider;

    private Provider<ShareType> provideShareTypeProvider;

    /**
     * Scoped SosBinder built with the bus, keyboard overlay, extras, hold-state tracker and share
     * type. SosService receives it through its injector.
     */
    private Provider<SosBinder> sosBinderProvider;

    private Provider<SosOptions> provideOptionsProvider;

    /**
     * Handler from ServiceModule. MetricWatcher, DialogController, RenderManager and SosService
     * get this one rather than the capture handler.
     */
    private Provider<Handler> provideHandlerProvider1;

    /**
     * Scoped ActivityTracker. provideActivitySourceProvider derives the ActivitySource view from
     * it that many managers consume.
     */
    private Provider<ActivityTracker> provideActivityTrackerProvider;

    private Provider<SosService> provideServiceProvider;

    private MembersInjector<ScaleManager> scaleManagerMembersInjector;

    private Provider<ScaleManager> scaleManagerProvider;

    private Provider<Display> provideDefaultDisplayProvider;

    private MembersInjector<OrientationReceiver> orientationReceiverMembersInjector;

    private Provider<OrientationReceiver> orientationReceiverProvider;

    private Provider<OrientationSource> provideOrientationSourceProvider;

    private MembersInjector<DisplaySizeTracker> displaySizeTrackerMembersInjector;

    private Provider<DisplaySizeTracker> displaySizeTrackerProvider;

    private Provider<DisplaySizeSource> provideDisplaySizeSourceProvider;

    private Provider<ActivitySource> provideActivitySourceProvider;

    private MembersInjector<WindowSizeTracker> windowSizeTrackerMembersInjector;

    private Provider<Resources> providesResourcesProvider;

    private Provider<WindowSizeTracker> windowSizeTrackerProvider;

    private Provider<WindowSizeSource> provideWindowSizeSourceProvider;

    private Provider<WindowManager> provideWindowManagerProvider;

    private MembersInjector<BaseCamera> baseCameraMembersInjector;

    private MembersInjector<KitKatCamera> kitKatCameraMembersInjector;

    private Provider<KitKatCamera> kitKatCameraProvider;

    /**
     * Scoped camera. Every consumer of BaseCamera shares the single KitKatCamera that
     * CaptureModule returns from the first get().
     */
    private Provider<BaseCamera> provideCameraProvider;

    private MembersInjector<Client> clientMembersInjector;

    private MembersInjector<LiveAgentSosSession> liveAgentSosSessionMembersInjector;

    private Provider<VersionInformation> provideVersionInfoProvider;

    private Provider<LiveAgentMessageRegistry> provideMessageRegistryProvider;

    private Provider<AffinityTokenInterceptor> provideAffinityTokenInterceptorProvider;

    /**
     * Scoped, so LiveAgentSosSession is given one client builder that is already configured with
     * the message registry and the affinity-token interceptor.
     */
    private Provider<LiveAgentClient.Builder> provideLiveAgentClientBuilderProvider;

    private Provider<LiveAgentSession.Builder> provideLiveAgentSessionProvider;

    private Provider<LiveAgentQueue.Builder> provideLiveAgentQueueProvider;

    /**
     * Scoped LiveAgentSosSession. SessionClient and SessionInfoSource are both derived from this
     * one provider.
     */
    private Provider<LiveAgentSosSession> liveAgentSosSessionProvider;

    private Provider<SessionClient> provideClientProvider;

    /**
     * Scoped AVProvider shared by the capture runnables, the AV session, publisher and subscriber
     * managers, and ConnectionMonitor.
     */
    private Provider<AVProvider> provideAVProvider;

    private Provider<SparseBooleanArray> provideSparseBooleanArrayProvider;

    private MembersInjector<FieldMaskingManager> fieldMaskingManagerMembersInjector;

    private Provider<FieldMaskingManager> fieldMaskingManagerProvider;

    private Provider<FieldMasking> provideFieldMaskingProvider;

    private MembersInjector<ScreenChangeTracker> screenChangeTrackerMembersInjector;

    private Provider<ScreenChangeTracker> screenChangeTrackerProvider;

    private Provider<Executor> provideExecutorProvider;

    private MembersInjector<BackgroundTracker> backgroundTrackerMembersInjector;

    private Provider<BackgroundTracker> backgroundTrackerProvider;

    private MembersInjector<PhoneListener> phoneListenerMembersInjector;

    private Provider<PhoneListener> phoneListenerProvider;

    private Provider<PhoneState> providePhoneStateProvider;

    /**
     * Unscoped Injector from ServiceModule. PermissionsManager, OnboardingManager, the camera
     * video surface and VideoManager are handed it.
     */
    private Provider<Injector> provideInjectorProvider;

    private Provider<SharedPreferences> provideSharedPreferencesProvider;

    private Provider<Set<String>> provideInitialPermissionsProvider;

    private MembersInjector<PermissionsManager> permissionsManagerMembersInjector;

    private Provider<PermissionsManager> permissionsManagerProvider;

    private Provider<Permissions> providePermissionsProvider;

    /**
     * Declared before its members injector, but initialize assigns it only after that injector
     * exists. Field order here has no effect; only assignment order matters.
     */
    private Provider<MetricWatcher> metricWatcherProvider;

    private MembersInjector<MetricWatcher> metricWatcherMembersInjector;

    private MembersInjector<LifecycleEvaluator> lifecycleEvaluatorMembersInjector;

    private Provider<LifecycleEvaluator> lifecycleEvaluatorProvider;

    private Provider<Lifecycle> provideLifecycleProvider;

    private MembersInjector<ScreenCaptureRunnable> screenCaptureRunnableMembersInjector;

    private Provider<ScreenCaptureRunnable> screenCaptureRunnableProvider;

    private MembersInjector<CameraCaptureRunnable> cameraCaptureRunnableMembersInjector;

    private Provider<CameraCaptureRunnable> cameraCaptureRunnableProvider;

    private MembersInjector<CaptureCoordinator> captureCoordinatorMembersInjector;

    private Provider<CaptureCoordinator> captureCoordinatorProvider;

    /**
     * Unscoped handler type from this package. SosService receives it, and its injector gives it
     * the bus.
     */
    private MembersInjector<UncaughtExceptionHandler> uncaughtExceptionHandlerMembersInjector;

    private Provider<UncaughtExceptionHandler> uncaughtExceptionHandlerProvider;

    private Provider<NotificationManager> provideNotificationManagerProvider;

    private MembersInjector<ServiceNotificationManager> serviceNotificationManagerMembersInjector;

    private Provider<ServiceNotificationManager> serviceNotificationManagerProvider;

    private MembersInjector<SosDialogPresenterProvider> sosDialogPresenterProviderMembersInjector;

    private Provider<SosDialogPresenterProvider> sosDialogPresenterProvider;

    private MembersInjector<DialogController> dialogControllerMembersInjector;

    private Provider<DialogController> dialogControllerProvider;

    private MembersInjector<SignalProxy> signalProxyMembersInjector;

    private Provider<SignalProxy> signalProxyProvider;

    private Provider<Path> providesPathProvider;

    private MembersInjector<DrawingManager> drawingManagerMembersInjector;

    private Provider<DrawingManager> drawingManagerProvider;

    private Provider<AVConnectionListener.AgentLeftTimer> agentLeftTimerProvider;

    private MembersInjector<AVConnectionListener> aVConnectionListenerMembersInjector;

    private Provider<AVConnectionListener> aVConnectionListenerProvider;

    private MembersInjector<AVSessionManager> aVSessionManagerMembersInjector;

    private Provider<AVSessionManager> aVSessionManagerProvider;

    private Provider<Container> provideBaseContainerProvider;

    private Provider<SessionInfoSource> provideSessionInfoSourceProvider;

    private MembersInjector<ContainerManager> containerManagerMembersInjector;

    private Provider<ContainerManager> containerManagerProvider;

    private MembersInjector<ToastManager> toastManagerMembersInjector;

    private Provider<ToastManager> toastManagerProvider;

    private MembersInjector<AgentToaster> agentToasterMembersInjector;

    private Provider<AgentToaster> agentToasterProvider;

    private MembersInjector<AVPublisherListener> aVPublisherListenerMembersInjector;

    private Provider<AVPublisherListener> aVPublisherListenerProvider;

    private MembersInjector<AVPublisherManager> aVPublisherManagerMembersInjector;

    private Provider<AVPublisherManager> aVPublisherManagerProvider;

    private MembersInjector<ConnectionMonitor> connectionMonitorMembersInjector;

    private Provider<ConnectionMonitor> connectionMonitorProvider;

    private Provider<ConnectionStrength> provideConnectionStrengthProvider;

    private MembersInjector<OTNetworkCheck> oTNetworkCheckMembersInjector;

    private Provider<OTNetworkCheck> oTNetworkCheckProvider;

    private Provider<NetworkCheck> provideNetworkCheckProvider;

    private MembersInjector<NetworkCheckManager> networkCheckManagerMembersInjector;

    private Provider<NetworkCheckManager> networkCheckManagerProvider;

    private MembersInjector<DataUsageTracker> dataUsageTrackerMembersInjector;

    private Provider<DataUsageTracker> dataUsageTrackerProvider;

    private MembersInjector<BatteryLevelTracker> batteryLevelTrackerMembersInjector;

    private Provider<BatteryLevelTracker> batteryLevelTrackerProvider;

    private Provider<MediaPlayer> provideMediaPlayerProvider;

    private MembersInjector<SoundPlayer> soundPlayerMembersInjector;

    private Provider<SoundPlayer> soundPlayerProvider;

    private MembersInjector<SoundManager> soundManagerMembersInjector;

    private Provider<SoundManager> soundManagerProvider;

    private MembersInjector<EndReasonTracker> endReasonTrackerMembersInjector;

    private Provider<EndReasonTracker> endReasonTrackerProvider;

    private MembersInjector<OnboardingManager> onboardingManagerMembersInjector;

    private Provider<OnboardingManager> onboardingManagerProvider;

    private MembersInjector<AVAudioLevelListener> aVAudioLevelListenerMembersInjector;

    private Provider<AVAudioLevelListener> aVAudioLevelListenerProvider;

    private MembersInjector<AVSubscriberListener> aVSubscriberListenerMembersInjector;

    private Provider<AVSubscriberListener> aVSubscriberListenerProvider;

    private MembersInjector<AVVideoListener> aVVideoListenerMembersInjector;

    private Provider<AVVideoListener> aVVideoListenerProvider;

    private MembersInjector<AVSubscriberManager> aVSubscriberManagerMembersInjector;

    private Provider<AgentVideoSurface> agentVideoSurfaceProvider;

    private MembersInjector<RenderManager> renderManagerMembersInjector;

    private Provider<RenderManager> renderManagerProvider;

    /**
     * Assigned after renderManagerProvider because its factory takes the render manager as a
     * constructor dependency.
     */
    private Provider<AVSubscriberManager> aVSubscriberManagerProvider;

    private MembersInjector<PublicStateTracker> publicStateTrackerMembersInjector;

    private Provider<PublicStateTracker> publicStateTrackerProvider;

    private MembersInjector<MuteStateTracker> muteStateTrackerMembersInjector;

    private Provider<MuteStateTracker> muteStateTrackerProvider;

    private Provider<CameraVideoSurface> provideCameraVideoSurfaceProvider;

    private Provider<Typeface> provideTypefaceProvider;

    private Provider<AudioLevelView> provideAudioLevelViewProvider;

    private Provider<Integer> provideMicroViewMarginProvider;

    private MembersInjector<VideoManager> videoManagerMembersInjector;

    private Provider<VideoManager> videoManagerProvider;

    private MembersInjector<SosService> sosServiceMembersInjector;

    /**
     * Scoped Integer array of carousel cards derived from the configuration. It feeds
     * OnboardingPagerAdapter's injector.
     */
    private Provider<Integer[]> provideCarouselCardsProvider;

    private Provider<OnboardingPagerAdapter> onboardingPagerAdapterProvider;

    private MembersInjector<OnboardingPagerAdapter> onboardingPagerAdapterMembersInjector;

    private MembersInjector<SosOnboardingDialog> sosOnboardingDialogMembersInjector;

    private Provider<Integer> providePermissionRequestCodeProvider;

    private MembersInjector<SosPermissionsDialog> sosPermissionsDialogMembersInjector;

    /**
     * Runs the three passes in a fixed order. initialize1 reads providers set by initialize (scale
     * manager, lifecycle, capture coordinator), and initialize2 reads fields from both. Reordering
     * the calls would hand later factories null fields instead of providers.
     */
    private DaggerServiceComponent(Builder builder) {
        initialize(builder);
        initialize1(builder);
        initialize2(builder);
    }

    /**
     * The only way to get a Builder, because its constructor is private. serviceModule must be set
     * before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * First pass: event bus, context, capture helpers, share type, screen and size tracking,
     * camera, Live Agent session, field masking, lifecycle, capture coordinator, notifications and
     * dialogs. Within it, each create call receives provider fields assigned on earlier lines.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Builder builder) {
        // Created first because nearly every later injector takes the bus. If it were assigned
        // later, those injectors would capture null.
        this.provideBusProvider = ScopedProvider.create(ServiceModule_ProvideBusFactory.create(builder.serviceModule));
        this.provideContextProvider = ServiceModule_ProvideContextFactory.create(builder.serviceModule);
        // Needs provideContextProvider from the previous line; the bitmap factory keeps the
        // provider object, not a context value.
        this.provideKeyboardOverlayBitmapProvider =
                CaptureModule_ProvideKeyboardOverlayBitmapFactory.create(builder.captureModule, provideContextProvider);
        this.keyboardOverlayMembersInjector =
                KeyboardOverlay_MembersInjector.create(provideKeyboardOverlayBitmapProvider);
        // The scoped factory constructs KeyboardOverlay once and runs
        // keyboardOverlayMembersInjector on it. That injection happens inside the first get()
        // call.
        this.keyboardOverlayProvider =
                ScopedProvider.create(KeyboardOverlay_Factory.create(keyboardOverlayMembersInjector));
        this.provideHandlerProvider = CaptureModule_ProvideHandlerFactory.create(builder.captureModule);
        // Extras is injected with the capture-module handler, not the service-module handler.
        this.extrasMembersInjector = Extras_MembersInjector.create(provideHandlerProvider);
        this.extrasProvider = ScopedProvider.create(Extras_Factory.create(extrasMembersInjector));
        // HoldStateTracker needs only the bus. It is scoped because SosBinder and SosService both
        // request it and must share one tracker.
        this.holdStateTrackerMembersInjector = HoldStateTracker_MembersInjector.create(provideBusProvider);
        this.holdStateTrackerProvider =
                ScopedProvider.create(HoldStateTracker_Factory.create(holdStateTrackerMembersInjector));
        this.provideConfigurationProvider = ServiceModule_ProvideConfigurationFactory.create(builder.serviceModule);
        this.provideDeviceSdkVersionProvider = ServiceModule_ProvideDeviceSdkVersionFactory.create(builder.serviceModule);
        // CameraValidator is injected with context, configuration and device SDK version, all
        // unscoped module methods called when a validator is built.
        this.cameraValidatorMembersInjector =
                CameraValidator_MembersInjector.create(provideContextProvider, provideConfigurationProvider,
                        provideDeviceSdkVersionProvider);
        // Not scoped: ShareTypeManager injection, the initial-permissions set, the base container
        // and VideoManager each trigger construction of their own CameraValidator.
        this.cameraValidatorProvider = CameraValidator_Factory.create(cameraValidatorMembersInjector);
        this.shareTypeManagerMembersInjector =
                ShareTypeManager_MembersInjector.create(provideBusProvider, provideConfigurationProvider,
                        cameraValidatorProvider);
        // ShareTypeManager receives bus, configuration and a CameraValidator provider. Scoping it
        // gives SosService and the ShareType binding the same manager.
        this.shareTypeManagerProvider =
                ScopedProvider.create(ShareTypeManager_Factory.create(shareTypeManagerMembersInjector));
        // Wrapping the module factory in ScopedProvider means CaptureModule's share-type method
        // runs once, on the single ShareTypeManager. Later requests reuse that ShareType.
        this.provideShareTypeProvider =
                ScopedProvider.create(CaptureModule_ProvideShareTypeFactory.create(builder.captureModule,
                        shareTypeManagerProvider));
        // The noOp members injector means SosBinder gets no field injection. All five of its
        // dependencies are passed through its factory as constructor arguments.
        this.sosBinderProvider =
                ScopedProvider.create(SosBinder_Factory.create(
                        MembersInjectors.<SosBinder>noOp(), provideBusProvider,
                        keyboardOverlayProvider, extrasProvider, holdStateTrackerProvider, provideShareTypeProvider));
        this.provideOptionsProvider = ServiceModule_ProvideOptionsFactory.create(builder.serviceModule);
        this.provideHandlerProvider1 = ServiceModule_ProvideHandlerFactory.create(builder.serviceModule);
        // Scoped so every ActivitySource derived from it observes the same tracker.
        this.provideActivityTrackerProvider =
                ScopedProvider.create(ActivityModule_ProvideActivityTrackerFactory.create(builder.activityModule,
                        provideBusProvider));
        this.provideServiceProvider = ServiceModule_ProvideServiceFactory.create(builder.serviceModule);
        // Both injectors are created here, but their providers are created later. ScaleManager's
        // factory also needs the display-size and window-size sources, which are only assigned
        // further down.
        this.scaleManagerMembersInjector = ScaleManager_MembersInjector.create(provideBusProvider);
        this.displaySizeTrackerMembersInjector = DisplaySizeTracker_MembersInjector.create(provideBusProvider);
        this.provideDefaultDisplayProvider =
                ScreenModule_ProvideDefaultDisplayFactory.create(builder.screenModule, provideContextProvider);
        // Runs the noOp supertype injector, then injects bus and context into the receiver.
        this.orientationReceiverMembersInjector =
                OrientationReceiver_MembersInjector.create(MembersInjectors.<OrientationReceiver>noOp(),
                        provideBusProvider, provideContextProvider);
        // Not scoped: SosService injection and each OrientationSource request construct and inject
        // a separate OrientationReceiver.
        this.orientationReceiverProvider = OrientationReceiver_Factory.create(orientationReceiverMembersInjector);
        // Unscoped module binding: every get() calls ScreenModule with a value obtained from
        // orientationReceiverProvider.
        this.provideOrientationSourceProvider =
                ScreenModule_ProvideOrientationSourceFactory.create(builder.screenModule, orientationReceiverProvider);
        // Scoped DisplaySizeTracker built from the default display and an orientation source. It
        // must follow provideOrientationSourceProvider's assignment.
        this.displaySizeTrackerProvider =
                ScopedProvider.create(DisplaySizeTracker_Factory.create(displaySizeTrackerMembersInjector,
                        provideDefaultDisplayProvider, provideOrientationSourceProvider));
        this.provideDisplaySizeSourceProvider =
                ScreenModule_ProvideDisplaySizeSourceFactory.create(builder.screenModule, displaySizeTrackerProvider);
        // Derived from the scoped ActivityTracker. Window size, screen change, background,
        // permissions, capture, dialogs and drawing all read the activity through this binding.
        this.provideActivitySourceProvider =
                ActivityModule_ProvideActivitySourceFactory.create(builder.activityModule, provideActivityTrackerProvider);
        this.windowSizeTrackerMembersInjector =
                WindowSizeTracker_MembersInjector.create(provideBusProvider, provideActivitySourceProvider);
        // Scoped, so ScreenModule, VideoModule and DrawingManager all get the Resources instance
        // obtained on the first request.
        this.providesResourcesProvider =
                ScopedProvider.create(ServiceModule_ProvidesResourcesFactory.create(builder.serviceModule,
                        provideContextProvider));
        // Scoped WindowSizeTracker built from resources and the activity source, with bus and
        // activity source also injected as fields.
        this.windowSizeTrackerProvider =
                ScopedProvider.create(WindowSizeTracker_Factory.create(windowSizeTrackerMembersInjector,
                        providesResourcesProvider, provideActivitySourceProvider));
        this.provideWindowSizeSourceProvider =
                ScreenModule_ProvideWindowSizeSourceFactory.create(builder.screenModule, windowSizeTrackerProvider);
        // ScaleManager combines display size, window size and orientation sources, so it must come
        // after all three. Scoping makes the client, containers, signals, drawing, capture and
        // video code share one scale state.
        this.scaleManagerProvider =
                ScopedProvider.create(ScaleManager_Factory.create(scaleManagerMembersInjector,
                        provideDisplaySizeSourceProvider, provideWindowSizeSourceProvider,
                        provideOrientationSourceProvider));
        this.provideWindowManagerProvider =
                ServiceModule_ProvideWindowManagerFactory.create(builder.serviceModule, provideContextProvider);
        // Injects service, configuration, bus and window manager into fields declared on
        // BaseCamera.
        this.baseCameraMembersInjector =
                BaseCamera_MembersInjector.create(provideServiceProvider, provideConfigurationProvider,
                        provideBusProvider, provideWindowManagerProvider);
        // KitKatCamera adds no injected fields of its own, so its injector simply runs
        // BaseCamera's injector on the instance.
        this.kitKatCameraMembersInjector = MembersInjectors.delegatingTo(baseCameraMembersInjector);
        this.kitKatCameraProvider = KitKatCamera_Factory.create(kitKatCameraMembersInjector);
        // Scoped: CaptureModule's camera method runs once, on a KitKatCamera built by the unscoped
        // factory. The result is reused by the client, capture runnable, camera video surface and
        // VideoManager.
        this.provideCameraProvider =
                ScopedProvider.create(CaptureModule_ProvideCameraFactory.create(builder.captureModule,
                        kitKatCameraProvider));
        // Client's seven field dependencies. LiveAgentSosSession reuses this injector through
        // delegation.
        this.clientMembersInjector =
                Client_MembersInjector.create(provideBusProvider, provideConfigurationProvider,
                        provideServiceProvider, provideShareTypeProvider, scaleManagerProvider,
                        provideOrientationSourceProvider, provideCameraProvider);
        // LiveAgentSosSession declares no injected fields beyond those on Client, so its injection
        // runs Client's injector.
        this.liveAgentSosSessionMembersInjector = MembersInjectors.delegatingTo(clientMembersInjector);
        this.provideVersionInfoProvider = ServiceModule_ProvideVersionInfoFactory.create(builder.serviceModule);
        // Scoped message registry shared with the client builder.
        this.provideMessageRegistryProvider =
                ScopedProvider.create(LiveAgentModule_ProvideMessageRegistryFactory.create(builder.liveAgentModule));
        // Scoped so the client builder and LiveAgentSosSession hold the same interceptor instance.
        this.provideAffinityTokenInterceptorProvider =
                ScopedProvider.create(LiveAgentModule_ProvideAffinityTokenInterceptorFactory.create(builder.liveAgentModule));
        this.provideLiveAgentClientBuilderProvider =
                ScopedProvider.create(LiveAgentModule_ProvideLiveAgentClientBuilderFactory.create(builder.liveAgentModule,
                        provideMessageRegistryProvider, provideAffinityTokenInterceptorProvider));
        // Scoped session builder created from the context; this builder and the queue builder
        // below are each created once.
        this.provideLiveAgentSessionProvider =
                ScopedProvider.create(LiveAgentModule_ProvideLiveAgentSessionFactory.create(builder.liveAgentModule,
                        provideContextProvider));
        this.provideLiveAgentQueueProvider =
                ScopedProvider.create(LiveAgentModule_ProvideLiveAgentQueueFactory.create(builder.liveAgentModule,
                        provideContextProvider));
        // Eight constructor dependencies. SosRequestFactory_Factory.create() takes no inputs and
        // builds a request factory on each get(); because the session is scoped, that happens
        // once. The session also receives Client's fields through
        // liveAgentSosSessionMembersInjector.
        this.liveAgentSosSessionProvider =
                ScopedProvider.create(LiveAgentSosSession_Factory.create(liveAgentSosSessionMembersInjector,
                        provideOptionsProvider, provideVersionInfoProvider, provideLiveAgentClientBuilderProvider,
                        provideLiveAgentSessionProvider, provideLiveAgentQueueProvider,
                        provideAffinityTokenInterceptorProvider, SosRequestFactory_Factory.create(), provideBusProvider));
        // Unscoped, but every call passes the same scoped session to ClientModule. SosService
        // receives this binding.
        this.provideClientProvider =
                ClientModule_ProvideClientFactory.create(builder.clientModule, liveAgentSosSessionProvider);
        this.provideAVProvider = ScopedProvider.create(ServiceModule_ProvideAVProviderFactory.create(builder.serviceModule));
        // Unscoped: each get() returns whatever the module method returns. FieldMaskingManager is
        // scoped, so it requests one array when it is first built.
        this.provideSparseBooleanArrayProvider =
                FieldMaskingModule_ProvideSparseBooleanArrayFactory.create(builder.fieldMaskingModule);
        // FieldMaskingManager gets share type, the sparse boolean array, bus and the capture
        // handler.
        this.fieldMaskingManagerMembersInjector =
                FieldMaskingManager_MembersInjector.create(provideShareTypeProvider,
                        provideSparseBooleanArrayProvider, provideBusProvider, provideHandlerProvider);
        this.fieldMaskingManagerProvider =
                ScopedProvider.create(FieldMaskingManager_Factory.create(fieldMaskingManagerMembersInjector));
        // Unscoped FieldMasking view over the scoped FieldMaskingManager. The screen capture
        // runnable and ToastManager read masking through it.
        this.provideFieldMaskingProvider =
                FieldMaskingModule_ProvideFieldMaskingFactory.create(builder.fieldMaskingModule,
                        fieldMaskingManagerProvider);
        this.screenChangeTrackerMembersInjector =
                ScreenChangeTracker_MembersInjector.create(provideBusProvider, provideActivitySourceProvider);
        this.screenChangeTrackerProvider =
                ScopedProvider.create(ScreenChangeTracker_Factory.create(screenChangeTrackerMembersInjector));
        // Scoped Executor, so screen and camera capture runnables hand work to the same executor.
        this.provideExecutorProvider =
                ScopedProvider.create(CaptureModule_ProvideExecutorFactory.create(builder.captureModule));
        // BackgroundTracker uses bus, activity source and the capture handler. LifecycleEvaluator
        // and SosService share the scoped instance.
        this.backgroundTrackerMembersInjector =
                BackgroundTracker_MembersInjector.create(provideBusProvider, provideActivitySourceProvider,
                        provideHandlerProvider);
        this.backgroundTrackerProvider =
                ScopedProvider.create(BackgroundTracker_Factory.create(backgroundTrackerMembersInjector));
        // noOp supertype injector followed by bus and context for PhoneListener.
        this.phoneListenerMembersInjector =
                PhoneListener_MembersInjector.create(MembersInjectors.<PhoneListener>noOp(), provideBusProvider,
                        provideContextProvider);
        this.phoneListenerProvider =
                ScopedProvider.create(PhoneListener_Factory.create(phoneListenerMembersInjector));
        // PhoneState is derived from the scoped PhoneListener; LifecycleEvaluator consumes it.
        this.providePhoneStateProvider =
                PhoneModule_ProvidePhoneStateFactory.create(builder.phoneModule, phoneListenerProvider);
        this.provideInjectorProvider = ServiceModule_ProvideInjectorFactory.create(builder.serviceModule);
        this.provideSharedPreferencesProvider =
                ServiceModule_ProvideSharedPreferencesFactory.create(builder.serviceModule, provideContextProvider);
        // Initial permission names come from the configuration and a CameraValidator.
        // PermissionsManager and the permissions dialog both consume this set.
        this.provideInitialPermissionsProvider =
                OnboardingModule_ProvideInitialPermissionsFactory.create(builder.onboardingModule,
                        provideConfigurationProvider, cameraValidatorProvider);
        // PermissionsManager's six field dependencies. The scoped manager backs Permissions, the
        // permission listener and SosService.
        this.permissionsManagerMembersInjector =
                PermissionsManager_MembersInjector.create(provideBusProvider, provideContextProvider,
                        provideInjectorProvider, provideActivitySourceProvider,
                        provideSharedPreferencesProvider, provideInitialPermissionsProvider);
        this.permissionsManagerProvider =
                ScopedProvider.create(PermissionsManager_Factory.create(permissionsManagerMembersInjector));
        // Scoped, so OnboardingModule's permissions method runs once on the single
        // PermissionsManager.
        this.providePermissionsProvider =
                ScopedProvider.create(OnboardingModule_ProvidePermissionsFactory.create(builder.onboardingModule,
                        permissionsManagerProvider));
        // MetricWatcher uses the service-module handler, not the capture handler.
        this.metricWatcherMembersInjector =
                MetricWatcher_MembersInjector.create(provideBusProvider, provideHandlerProvider1);
        // Unscoped: each get() builds and injects a new MetricWatcher. Its one consumer here,
        // LifecycleEvaluator, is scoped.
        this.metricWatcherProvider = MetricWatcher_Factory.create(metricWatcherMembersInjector);
        // LifecycleEvaluator combines background state, phone state, configuration, permissions
        // and a metric watcher. It must come after all those bindings are assigned.
        this.lifecycleEvaluatorMembersInjector =
                LifecycleEvaluator_MembersInjector.create(provideBusProvider, backgroundTrackerProvider,
                        providePhoneStateProvider, provideConfigurationProvider, providePermissionsProvider,
                        metricWatcherProvider);
        this.lifecycleEvaluatorProvider =
                ScopedProvider.create(LifecycleEvaluator_Factory.create(lifecycleEvaluatorMembersInjector));
        // Unscoped Lifecycle view over the scoped evaluator. Capture, drawing, container, toast,
        // AV and video managers read lifecycle state through it.
        this.provideLifecycleProvider =
                LifecycleModule_ProvideLifecycleFactory.create(builder.lifecycleModule, lifecycleEvaluatorProvider);
        // Nine field dependencies for screen capture, including field masking, the screen change
        // tracker, the shared executor, keyboard overlay, extras and lifecycle.
        this.screenCaptureRunnableMembersInjector =
                ScreenCaptureRunnable_MembersInjector.create(provideAVProvider, provideFieldMaskingProvider,
                        screenChangeTrackerProvider, provideExecutorProvider, provideActivitySourceProvider,
                        keyboardOverlayProvider, extrasProvider, provideConfigurationProvider,
                        provideLifecycleProvider);
        // Unscoped: CaptureCoordinator holds this provider, and each get() constructs and injects
        // a new screen capture runnable.
        this.screenCaptureRunnableProvider = ScreenCaptureRunnable_Factory.create(screenCaptureRunnableMembersInjector);
        this.cameraCaptureRunnableMembersInjector =
                CameraCaptureRunnable_MembersInjector.create(provideAVProvider, provideCameraProvider,
                        provideExecutorProvider, provideConfigurationProvider);
        // Unscoped like the screen capture runnable; CaptureCoordinator receives the provider
        // rather than an instance.
        this.cameraCaptureRunnableProvider = CameraCaptureRunnable_Factory.create(cameraCaptureRunnableMembersInjector);
        // Both network-test bindings are stored on the capturer proxy. The provider line reads the
        // injector just written there, so the two lines must stay in this order.
        this.com_salesforce_android_sos_capturer_Proxy.networkTestRunnableMembersInjector =
                NetworkTestRunnable_MembersInjector.create(provideAVProvider);
        this.com_salesforce_android_sos_capturer_Proxy.networkTestRunnableProvider =
                NetworkTestRunnable_Factory.create(com_salesforce_android_sos_capturer_Proxy.networkTestRunnableMembersInjector);
        // CaptureCoordinator gets ten dependencies, including providers for the three capture
        // runnables. All of them must be assigned above this line.
        this.captureCoordinatorMembersInjector =
                CaptureCoordinator_MembersInjector.create(provideBusProvider, provideActivitySourceProvider,
                        scaleManagerProvider, provideConfigurationProvider, screenCaptureRunnableProvider,
                        cameraCaptureRunnableProvider,
                        com_salesforce_android_sos_capturer_Proxy.networkTestRunnableProvider,
                        provideShareTypeProvider, provideHandlerProvider, provideLifecycleProvider);
        // Scoped, so SosService and AVPublisherManager share one CaptureCoordinator.
        this.captureCoordinatorProvider =
                ScopedProvider.create(CaptureCoordinator_Factory.create(captureCoordinatorMembersInjector));
        this.uncaughtExceptionHandlerMembersInjector =
                UncaughtExceptionHandler_MembersInjector.create(provideBusProvider);
        // Unscoped; SosService requests it once during its own injection.
        this.uncaughtExceptionHandlerProvider =
                UncaughtExceptionHandler_Factory.create(uncaughtExceptionHandlerMembersInjector);
        this.provideNotificationManagerProvider =
                ServiceModule_ProvideNotificationManagerFactory.create(builder.serviceModule, provideContextProvider);
        this.serviceNotificationManagerMembersInjector =
                ServiceNotificationManager_MembersInjector.create(provideServiceProvider, provideBusProvider,
                        provideNotificationManagerProvider);
        // Scoped ServiceNotificationManager, injected with the service, bus and a
        // NotificationManager built from the context.
        this.serviceNotificationManagerProvider =
                ScopedProvider.create(ServiceNotificationManager_Factory.create(serviceNotificationManagerMembersInjector));
        this.sosDialogPresenterProviderMembersInjector =
                SosDialogPresenterProvider_MembersInjector.create(provideConfigurationProvider, provideActivitySourceProvider);
        this.sosDialogPresenterProvider =
                SosDialogPresenterProvider_Factory.create(sosDialogPresenterProviderMembersInjector);
        // DialogController uses the service-module handler and a SosDialogPresenterProvider
        // provider. That presenter provider is unscoped and gets configuration and activity
        // source.
        this.dialogControllerMembersInjector =
                DialogController_MembersInjector.create(sosDialogPresenterProvider, provideBusProvider,
                        provideHandlerProvider1, provideConfigurationProvider);
        this.dialogControllerProvider =
                ScopedProvider.create(DialogController_Factory.create(dialogControllerMembersInjector));
    }

    /**
     * Second pass: signals, drawing, AV session and publishing, containers, toasts, monitoring,
     * network checks, sound, onboarding and video. It relies on initialize having set the bus,
     * context, configuration, scale, lifecycle, share type and capture bindings.
     */
    @SuppressWarnings("unchecked")
    private void initialize1(final Builder builder) {
        // SignalSender is scoped, so EventReceiver, SignalProxy and AgentToaster all send through
        // one instance.
        this.com_salesforce_android_sos_signals_Proxy.signalSenderProvider =
                ScopedProvider.create(SignalSender_Factory.create());
        // EventReceiver receives signal sender, scale manager, configuration and service.
        this.com_salesforce_android_sos_signals_Proxy.eventReceiverMembersInjector =
                EventReceiver_MembersInjector.create(com_salesforce_android_sos_signals_Proxy.signalSenderProvider,
                        scaleManagerProvider, provideConfigurationProvider, provideServiceProvider);
        this.com_salesforce_android_sos_signals_Proxy.eventReceiverProvider =
                EventReceiver_Factory.create(com_salesforce_android_sos_signals_Proxy.eventReceiverMembersInjector);
        this.com_salesforce_android_sos_signals_Proxy.signalReceiverMembersInjector =
                SignalReceiver_MembersInjector.create(provideBusProvider);
        this.com_salesforce_android_sos_signals_Proxy.signalReceiverProvider =
                SignalReceiver_Factory.create(com_salesforce_android_sos_signals_Proxy.signalReceiverMembersInjector);
        // SignalProxy uses providers for all three signal classes. The proxy fields it reads must
        // already be set by the preceding lines.
        this.signalProxyMembersInjector =
                SignalProxy_MembersInjector.create(provideBusProvider, com_salesforce_android_sos_signals_Proxy.eventReceiverProvider,
                        com_salesforce_android_sos_signals_Proxy.signalSenderProvider,
                        com_salesforce_android_sos_signals_Proxy.signalReceiverProvider);
        this.signalProxyProvider = ScopedProvider.create(SignalProxy_Factory.create(signalProxyMembersInjector));
        // Unscoped Path from DrawingModule, requested when the scoped draw view is built.
        this.providesPathProvider = DrawingModule_ProvidesPathFactory.create(builder.drawingModule);
        // Scoped draw view built from context and a Path, with no field injection.
        this.com_salesforce_android_sos_drawing_Proxy.sosDrawViewProvider =
                ScopedProvider.create(SosDrawView_Factory.create(MembersInjectors.noOp(),
                        provideContextProvider, providesPathProvider));
        // DrawingManager's nine field dependencies, including the scoped draw view from the
        // drawing proxy.
        this.drawingManagerMembersInjector =
                DrawingManager_MembersInjector.create(provideContextProvider, provideBusProvider,
                        com_salesforce_android_sos_drawing_Proxy.sosDrawViewProvider,
                        providesResourcesProvider, provideActivitySourceProvider, provideLifecycleProvider,
                        scaleManagerProvider, provideWindowSizeSourceProvider, provideShareTypeProvider);
        // Unscoped; SosService requests it once during injection.
        this.drawingManagerProvider = DrawingManager_Factory.create(drawingManagerMembersInjector);
        // AgentLeftTimer is built from the configuration on each get().
        this.agentLeftTimerProvider =
                AVConnectionListener$AgentLeftTimer_Factory.create(provideConfigurationProvider);
        // AVConnectionListener gets the bus and an AgentLeftTimer provider.
        this.aVConnectionListenerMembersInjector =
                AVConnectionListener_MembersInjector.create(provideBusProvider, agentLeftTimerProvider);
        this.aVConnectionListenerProvider =
                AVConnectionListener_Factory.create(aVConnectionListenerMembersInjector);
        // AVSessionManager uses bus, context, the connection listener provider and the shared
        // AVProvider.
        this.aVSessionManagerMembersInjector =
                AVSessionManager_MembersInjector.create(provideBusProvider, provideContextProvider,
                        aVConnectionListenerProvider, provideAVProvider);
        // Scoped, so SosService and AVPublisherManager share one AV session manager.
        this.aVSessionManagerProvider =
                ScopedProvider.create(AVSessionManager_Factory.create(aVSessionManagerMembersInjector));
        // Scoped base container built once from context, scale manager, configuration and a
        // CameraValidator.
        this.provideBaseContainerProvider =
                ScopedProvider.create(ContainerModule_ProvideBaseContainerFactory.create(builder.containerModule,
                        provideContextProvider, scaleManagerProvider, provideConfigurationProvider,
                        cameraValidatorProvider));
        // Derived from the same scoped LiveAgentSosSession as provideClientProvider.
        // ContainerManager and VideoManager read session info through it.
        this.provideSessionInfoSourceProvider =
                ClientModule_ProvideSessionInfoSourceFactory.create(builder.clientModule, liveAgentSosSessionProvider);
        // ContainerManager's eight field dependencies.
        this.containerManagerMembersInjector =
                ContainerManager_MembersInjector.create(provideContextProvider, provideBusProvider,
                        provideConfigurationProvider, provideBaseContainerProvider, provideShareTypeProvider,
                        scaleManagerProvider, provideSessionInfoSourceProvider, provideLifecycleProvider);
        this.containerManagerProvider =
                ScopedProvider.create(ContainerManager_Factory.create(containerManagerMembersInjector));
        this.com_salesforce_android_sos_toaster_Proxy.toasterMembersInjector =
                Toaster_MembersInjector.create(provideContextProvider);
        this.com_salesforce_android_sos_toaster_Proxy.toasterProvider =
                Toaster_Factory.create(com_salesforce_android_sos_toaster_Proxy.toasterMembersInjector);
        // ToastManager uses a Toaster provider plus field masking, configuration, lifecycle and
        // share type.
        this.toastManagerMembersInjector =
                ToastManager_MembersInjector.create(provideBusProvider, com_salesforce_android_sos_toaster_Proxy.toasterProvider,
                        provideFieldMaskingProvider, provideConfigurationProvider, provideLifecycleProvider,
                        provideShareTypeProvider);
        this.toastManagerProvider =
                ScopedProvider.create(ToastManager_Factory.create(toastManagerMembersInjector));
        // AgentToaster sends through the scoped SignalSender held on the signals proxy.
        this.agentToasterMembersInjector =
                AgentToaster_MembersInjector.create(provideBusProvider, provideContextProvider,
                        provideShareTypeProvider, com_salesforce_android_sos_signals_Proxy.signalSenderProvider);
        this.agentToasterProvider = AgentToaster_Factory.create(agentToasterMembersInjector);
        this.aVPublisherListenerMembersInjector = AVPublisherListener_MembersInjector.create(provideBusProvider);
        this.aVPublisherListenerProvider = AVPublisherListener_Factory.create(aVPublisherListenerMembersInjector);
        // AVPublisherManager depends on the AV session manager and the capture coordinator, so it
        // must come after both. It has eight dependencies in total.
        this.aVPublisherManagerMembersInjector =
                AVPublisherManager_MembersInjector.create(provideBusProvider, provideAVProvider,
                        aVSessionManagerProvider, provideContextProvider, provideConfigurationProvider,
                        captureCoordinatorProvider, provideLifecycleProvider, aVPublisherListenerProvider);
        this.aVPublisherManagerProvider =
                ScopedProvider.create(AVPublisherManager_Factory.create(aVPublisherManagerMembersInjector));
        this.com_salesforce_android_sos_monitor_Proxy.logQosBroadcasterMembersInjector =
                LogQosBroadcaster_MembersInjector.create(provideBusProvider);
        this.com_salesforce_android_sos_monitor_Proxy.logQosBroadcasterProvider =
                LogQosBroadcaster_Factory.create(com_salesforce_android_sos_monitor_Proxy.logQosBroadcasterMembersInjector);
        this.com_salesforce_android_sos_monitor_Proxy.appQosBroadcasterMembersInjector =
                AppQosBroadcaster_MembersInjector.create(provideBusProvider);
        this.com_salesforce_android_sos_monitor_Proxy.appQosBroadcasterProvider =
                AppQosBroadcaster_Factory.create(com_salesforce_android_sos_monitor_Proxy.appQosBroadcasterMembersInjector);
        // QosMonitor is given the log and app broadcaster providers assigned just above on the
        // monitor proxy.
        this.com_salesforce_android_sos_monitor_Proxy.qosMonitorMembersInjector =
                QosMonitor_MembersInjector.create(com_salesforce_android_sos_monitor_Proxy.logQosBroadcasterProvider,
                        com_salesforce_android_sos_monitor_Proxy.appQosBroadcasterProvider);
        this.com_salesforce_android_sos_monitor_Proxy.qosMonitorProvider =
                QosMonitor_Factory.create(com_salesforce_android_sos_monitor_Proxy.qosMonitorMembersInjector);
        // VideoStatsAggregator and StatsListener factories are created inline with no inputs, so
        // each get() builds a new object. The injector also reads the QosMonitor provider from the
        // monitor proxy.
        this.connectionMonitorMembersInjector =
                ConnectionMonitor_MembersInjector.create(provideBusProvider, aVPublisherManagerProvider,
                        provideAVProvider, provideContextProvider, VideoStatsAggregator_Factory.create(),
                        provideLifecycleProvider, StatsListener_Factory.create(),
                        com_salesforce_android_sos_monitor_Proxy.qosMonitorProvider,
                        provideHandlerProvider);
        // The factory takes configuration as a constructor argument, alongside the nine injected
        // fields.
        this.connectionMonitorProvider =
                ScopedProvider.create(ConnectionMonitor_Factory.create(connectionMonitorMembersInjector,
                        provideConfigurationProvider));
        // Scoped ConnectionStrength derived once from the single ConnectionMonitor. OTNetworkCheck
        // reads connection quality through it.
        this.provideConnectionStrengthProvider =
                ScopedProvider.create(MonitorModule_ProvideConnectionStrengthFactory.create(builder.monitorModule, connectionMonitorProvider));
        // OTNetworkCheck uses the capture handler and connection strength.
        this.oTNetworkCheckMembersInjector =
                OTNetworkCheck_MembersInjector.create(provideHandlerProvider, provideConnectionStrengthProvider);
        this.oTNetworkCheckProvider = OTNetworkCheck_Factory.create(oTNetworkCheckMembersInjector);
        // Unscoped NetworkCheck view. NetworkCheckManager is scoped and receives it through field
        // injection.
        this.provideNetworkCheckProvider =
                NetworkCheckModule_ProvideNetworkCheckFactory.create(builder.networkCheckModule, oTNetworkCheckProvider);
        this.networkCheckManagerMembersInjector =
                NetworkCheckManager_MembersInjector.create(provideBusProvider, provideNetworkCheckProvider);
        this.networkCheckManagerProvider =
                ScopedProvider.create(NetworkCheckManager_Factory.create(networkCheckManagerMembersInjector));
        this.dataUsageTrackerMembersInjector = DataUsageTracker_MembersInjector.create(provideBusProvider);
        this.dataUsageTrackerProvider =
                ScopedProvider.create(DataUsageTracker_Factory.create(dataUsageTrackerMembersInjector));
        // BatteryLevelTracker gets context and bus.
        this.batteryLevelTrackerMembersInjector =
                BatteryLevelTracker_MembersInjector.create(provideContextProvider, provideBusProvider);
        this.batteryLevelTrackerProvider =
                ScopedProvider.create(BatteryLevelTracker_Factory.create(batteryLevelTrackerMembersInjector));
        // Scoped MediaPlayer, so the single SoundPlayer reuses one player.
        this.provideMediaPlayerProvider =
                ScopedProvider.create(SoundModule_ProvideMediaPlayerFactory.create(builder.soundModule));
        // SoundPlayer gets context, configuration and the shared MediaPlayer.
        this.soundPlayerMembersInjector =
                SoundPlayer_MembersInjector.create(provideContextProvider, provideConfigurationProvider,
                        provideMediaPlayerProvider);
        this.soundPlayerProvider =
                ScopedProvider.create(SoundPlayer_Factory.create(soundPlayerMembersInjector));
        this.soundManagerMembersInjector =
                SoundManager_MembersInjector.create(provideBusProvider, soundPlayerProvider,
                        provideConfigurationProvider);
        // Unscoped SoundManager; SosService requests one during injection.
        this.soundManagerProvider = SoundManager_Factory.create(soundManagerMembersInjector);
        // EndReasonTracker gets bus, context and configuration. It is scoped on the next line.
        this.endReasonTrackerMembersInjector =
                EndReasonTracker_MembersInjector.create(provideBusProvider, provideContextProvider,
                        provideConfigurationProvider);
        this.endReasonTrackerProvider =
                ScopedProvider.create(EndReasonTracker_Factory.create(endReasonTrackerMembersInjector));
        // OnboardingManager gets bus, context, injector and shared preferences. The onboarding
        // listener binding is derived from it.
        this.onboardingManagerMembersInjector =
                OnboardingManager_MembersInjector.create(provideBusProvider, provideContextProvider,
                        provideInjectorProvider, provideSharedPreferencesProvider);
        this.onboardingManagerProvider =
                ScopedProvider.create(OnboardingManager_Factory.create(onboardingManagerMembersInjector));
        this.aVAudioLevelListenerMembersInjector =
                AVAudioLevelListener_MembersInjector.create(provideBusProvider);
        this.aVAudioLevelListenerProvider =
                AVAudioLevelListener_Factory.create(aVAudioLevelListenerMembersInjector);
        this.aVSubscriberListenerMembersInjector =
                AVSubscriberListener_MembersInjector.create(provideBusProvider);
        this.aVSubscriberListenerProvider =
                AVSubscriberListener_Factory.create(aVSubscriberListenerMembersInjector);
        this.aVVideoListenerMembersInjector = AVVideoListener_MembersInjector.create(provideBusProvider);
        this.aVVideoListenerProvider = AVVideoListener_Factory.create(aVVideoListenerMembersInjector);
        // AVSubscriberManager's fields include providers for its audio-level, subscriber and video
        // listeners, each built and injected with the bus on request.
        this.aVSubscriberManagerMembersInjector =
                AVSubscriberManager_MembersInjector.create(provideBusProvider, provideConfigurationProvider,
                        provideContextProvider, provideLifecycleProvider,
                        aVAudioLevelListenerProvider,
                        aVSubscriberListenerProvider,
                        aVVideoListenerProvider);
        // Agent video surface constructed from the context with no field injection, on each
        // request.
        this.agentVideoSurfaceProvider =
                AgentVideoSurface_Factory.create(MembersInjectors.<AgentVideoSurface>noOp(),
                        provideContextProvider);
        // GLRenderer_Factory.create() takes no inputs. RenderManager also gets a provider for the
        // agent video surface and the service-module handler.
        this.renderManagerMembersInjector =
                RenderManager_MembersInjector.create(provideBusProvider, provideShareTypeProvider,
                        GLRenderer_Factory.create(), agentVideoSurfaceProvider, provideHandlerProvider1);
        this.renderManagerProvider =
                ScopedProvider.create(RenderManager_Factory.create(renderManagerMembersInjector));
        // The AVSubscriberManager factory needs the AVProvider and the scoped RenderManager as
        // constructor arguments. It is injected with the fields above.
        this.aVSubscriberManagerProvider =
                ScopedProvider.create(AVSubscriberManager_Factory.create(aVSubscriberManagerMembersInjector,
                        provideAVProvider, renderManagerProvider));
        // PublicStateTracker is unscoped and only SosService requests it here.
        this.publicStateTrackerMembersInjector = PublicStateTracker_MembersInjector.create(provideBusProvider);
        this.publicStateTrackerProvider =
                PublicStateTracker_Factory.create(publicStateTrackerMembersInjector);
        this.muteStateTrackerMembersInjector = MuteStateTracker_MembersInjector.create(provideBusProvider);
        this.muteStateTrackerProvider =
                ScopedProvider.create(MuteStateTracker_Factory.create(muteStateTrackerMembersInjector));
        // Scoped camera video surface built from context, the shared camera and the injector.
        this.provideCameraVideoSurfaceProvider =
                ScopedProvider.create(VideoModule_ProvideCameraVideoSurfaceFactory.create(builder.videoModule,
                        provideContextProvider, provideCameraProvider, provideInjectorProvider));
        // Unscoped Typeface built from context and configuration. VideoManager and both dialogs
        // receive it.
        this.provideTypefaceProvider =
                ServiceModule_ProvideTypefaceFactory.create(builder.serviceModule, provideContextProvider,
                        provideConfigurationProvider);
        this.provideAudioLevelViewProvider =
                ScopedProvider.create(VideoModule_ProvideAudioLevelViewFactory.create(builder.videoModule,
                        provideContextProvider));
        // Scoped margin computed once from the shared Resources.
        this.provideMicroViewMarginProvider =
                ScopedProvider.create(VideoModule_ProvideMicroViewMarginFactory.create(builder.videoModule,
                        providesResourcesProvider));
        // VideoManager's sixteen field dependencies, drawn from both passes. Every provider listed
        // must already be assigned.
        this.videoManagerMembersInjector =
                VideoManager_MembersInjector.create(provideBusProvider, provideContextProvider,
                        provideInjectorProvider, provideCameraProvider,
                        provideCameraVideoSurfaceProvider,
                        cameraValidatorProvider, scaleManagerProvider, provideWindowSizeSourceProvider,
                        provideShareTypeProvider, provideLifecycleProvider, provideTypefaceProvider,
                        providesResourcesProvider, provideAudioLevelViewProvider,
                        provideSessionInfoSourceProvider, provideConfigurationProvider,
                        provideMicroViewMarginProvider);
        this.videoManagerProvider =
                ScopedProvider.create(VideoManager_Factory.create(videoManagerMembersInjector));
        // SosService's injector runs a noOp supertype step and then fetches over forty providers,
        // most of them scoped. It must be assigned last among the service bindings, because it
        // reads almost every provider from both passes.
        this.sosServiceMembersInjector =
                SosService_MembersInjector.create(MembersInjectors.<SosService>noOp(), provideBusProvider,
                        sosBinderProvider, provideOptionsProvider, provideConfigurationProvider,
                        provideHandlerProvider1, provideActivityTrackerProvider, provideClientProvider,
                        captureCoordinatorProvider, uncaughtExceptionHandlerProvider,
                        serviceNotificationManagerProvider, orientationReceiverProvider,
                        backgroundTrackerProvider, dialogControllerProvider, signalProxyProvider,
                        drawingManagerProvider, aVSessionManagerProvider, containerManagerProvider,
                        toastManagerProvider, lifecycleEvaluatorProvider, phoneListenerProvider,
                        agentToasterProvider, shareTypeManagerProvider, networkCheckManagerProvider,
                        screenChangeTrackerProvider, fieldMaskingManagerProvider, dataUsageTrackerProvider,
                        batteryLevelTrackerProvider, soundManagerProvider, endReasonTrackerProvider,
                        onboardingManagerProvider, permissionsManagerProvider, aVSubscriberManagerProvider,
                        publicStateTrackerProvider, holdStateTrackerProvider, muteStateTrackerProvider,
                        videoManagerProvider, connectionMonitorProvider, aVPublisherManagerProvider,
                        renderManagerProvider, displaySizeTrackerProvider, windowSizeTrackerProvider,
                        scaleManagerProvider);
        // Onboarding listener derived from the scoped OnboardingManager and stored on the
        // onboarding proxy. The onboarding dialog's injector below reads it.
        this.com_salesforce_android_sos_onboarding_Proxy.provideOnboardingListenerProvider =
                OnboardingModule_ProvideOnboardingListenerFactory.create(builder.onboardingModule, onboardingManagerProvider);
        this.provideCarouselCardsProvider =
                ScopedProvider.create(OnboardingModule_ProvideCarouselCardsFactory.create(builder.onboardingModule,
                        provideConfigurationProvider));
        // Pager adapter gets no supertype injection, only the carousel cards.
        this.onboardingPagerAdapterMembersInjector =
                OnboardingPagerAdapter_MembersInjector.create(
                        MembersInjectors.<OnboardingPagerAdapter>noOp(), provideCarouselCardsProvider);
        // Unscoped: each get() builds and injects a new OnboardingPagerAdapter.
        this.onboardingPagerAdapterProvider =
                OnboardingPagerAdapter_Factory.create(onboardingPagerAdapterMembersInjector);
        // Onboarding dialog receives typeface, the onboarding listener from the proxy and a pager
        // adapter provider.
        this.sosOnboardingDialogMembersInjector =
                SosOnboardingDialog_MembersInjector.create(
                        MembersInjectors.<SosOnboardingDialog>noOp(), provideTypefaceProvider,
                        com_salesforce_android_sos_onboarding_Proxy.provideOnboardingListenerProvider,
                        onboardingPagerAdapterProvider);
        // Permission listener derived from the scoped PermissionsManager. Only initialize2 reads
        // it.
        this.com_salesforce_android_sos_onboarding_Proxy.providePermissionListenerProvider =
                OnboardingModule_ProvidePermissionListenerFactory.create(builder.onboardingModule, permissionsManagerProvider);
        // Unscoped request code from OnboardingModule, passed to the permissions dialog.
        this.providePermissionRequestCodeProvider =
                OnboardingModule_ProvidePermissionRequestCodeFactory.create(builder.onboardingModule);
    }

    /**
     * Third pass; it assigns only the permissions dialog injector. It reads
     * providePermissionsProvider and provideInitialPermissionsProvider from initialize, and
     * typeface, permission listener and request code from initialize1.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final Builder builder) {
        this.sosPermissionsDialogMembersInjector =
                SosPermissionsDialog_MembersInjector.create(
                        MembersInjectors.<SosPermissionsDialog>noOp(), providePermissionsProvider,
                        provideTypefaceProvider, com_salesforce_android_sos_onboarding_Proxy.providePermissionListenerProvider,
                        providePermissionRequestCodeProvider, provideInitialPermissionsProvider);
    }

    /**
     * The injector calls get() on each provider it holds and stores the results in the service's
     * fields. Scoped objects are created by the first injection and reused by later ones; unscoped
     * ones are rebuilt each time.
     */
    @Override
    public void inject(SosService sosService) {
        sosServiceMembersInjector.injectMembers(sosService);
    }

    /**
     * Fills the onboarding dialog's fields. Each call gets a new pager adapter and typeface, while
     * the OnboardingManager behind the listener stays shared.
     */
    @Override
    public void inject(SosOnboardingDialog sosOnboardingDialog) {
        sosOnboardingDialogMembersInjector.injectMembers(sosOnboardingDialog);
    }

    /**
     * Fills the permissions dialog's fields. Each call gets the shared Permissions and
     * initial-permissions data plus a fresh typeface.
     */
    @Override
    public void inject(SosPermissionsDialog sosPermissionsDialog) {
        sosPermissionsDialogMembersInjector.injectMembers(sosPermissionsDialog);
    }

    /**
     * Collects the sixteen module instances. Setters reject null immediately, and build() supplies
     * a default for every unset module except ServiceModule.
     */
    public static final class Builder {
        private ActivityModule activityModule;

        private CaptureModule captureModule;

        private ClientModule clientModule;

        private ContainerModule containerModule;

        private DrawingModule drawingModule;

        private FieldMaskingModule fieldMaskingModule;

        private LifecycleModule lifecycleModule;

        private LiveAgentModule liveAgentModule;

        private MonitorModule monitorModule;

        private NetworkCheckModule networkCheckModule;

        private OnboardingModule onboardingModule;

        private PhoneModule phoneModule;

        private ScreenModule screenModule;

        /**
         * The one module build() cannot create itself; the context, configuration, service, bus
         * and other service-level bindings come from it.
         */
        private ServiceModule serviceModule;

        private SoundModule soundModule;

        private VideoModule videoModule;

        /**
         * Private, so callers must go through DaggerServiceComponent.builder().
         */
        private Builder() {
        }

        /**
         * Fills unset modules with default instances and then constructs the component. Each call
         * returns a new component with its own scoped instances, so two builds never share an
         * EventBus or a ScaleManager.
         */
        public ServiceComponent build() {
            if (activityModule == null) {
                this.activityModule = new ActivityModule();
            }
            if (captureModule == null) {
                this.captureModule = new CaptureModule();
            }
            if (clientModule == null) {
                this.clientModule = new ClientModule();
            }
            if (containerModule == null) {
                this.containerModule = new ContainerModule();
            }
            if (drawingModule == null) {
                this.drawingModule = new DrawingModule();
            }
            if (fieldMaskingModule == null) {
                this.fieldMaskingModule = new FieldMaskingModule();
            }
            if (lifecycleModule == null) {
                this.lifecycleModule = new LifecycleModule();
            }
            if (networkCheckModule == null) {
                this.networkCheckModule = new NetworkCheckModule();
            }
            if (phoneModule == null) {
                this.phoneModule = new PhoneModule();
            }
            // Checked in the middle of the defaults. For builder().build() with no setters, the
            // modules before this point are filled in and then IllegalStateException is thrown
            // before any component exists.
            if (serviceModule == null) {
                throw new IllegalStateException("serviceModule must be set");
            }
            if (soundModule == null) {
                this.soundModule = new SoundModule();
            }
            if (screenModule == null) {
                this.screenModule = new ScreenModule();
            }
            if (onboardingModule == null) {
                this.onboardingModule = new OnboardingModule();
            }
            if (videoModule == null) {
                this.videoModule = new VideoModule();
            }
            if (monitorModule == null) {
                this.monitorModule = new MonitorModule();
            }
            if (liveAgentModule == null) {
                this.liveAgentModule = new LiveAgentModule();
            }
            // The constructor runs all three initialization passes, so every provider field is set
            // once this returns.
            return new DaggerServiceComponent(this);
        }

        /**
         * Throws NullPointerException with the module name instead of storing null, because
         * build() would otherwise replace a null module with a default. Calling a setter again
         * replaces the stored module.
         */
        public Builder activityModule(ActivityModule activityModule) {
            if (activityModule == null) {
                throw new NullPointerException("activityModule");
            }
            this.activityModule = activityModule;
            return this;
        }

        public Builder captureModule(CaptureModule captureModule) {
            if (captureModule == null) {
                throw new NullPointerException("captureModule");
            }
            this.captureModule = captureModule;
            return this;
        }

        public Builder clientModule(ClientModule clientModule) {
            if (clientModule == null) {
                throw new NullPointerException("clientModule");
            }
            this.clientModule = clientModule;
            return this;
        }

        public Builder containerModule(ContainerModule containerModule) {
            if (containerModule == null) {
                throw new NullPointerException("containerModule");
            }
            this.containerModule = containerModule;
            return this;
        }

        public Builder drawingModule(DrawingModule drawingModule) {
            if (drawingModule == null) {
                throw new NullPointerException("drawingModule");
            }
            this.drawingModule = drawingModule;
            return this;
        }

        public Builder fieldMaskingModule(FieldMaskingModule fieldMaskingModule) {
            if (fieldMaskingModule == null) {
                throw new NullPointerException("fieldMaskingModule");
            }
            this.fieldMaskingModule = fieldMaskingModule;
            return this;
        }

        public Builder lifecycleModule(LifecycleModule lifecycleModule) {
            if (lifecycleModule == null) {
                throw new NullPointerException("lifecycleModule");
            }
            this.lifecycleModule = lifecycleModule;
            return this;
        }

        public Builder networkCheckModule(NetworkCheckModule networkCheckModule) {
            if (networkCheckModule == null) {
                throw new NullPointerException("networkCheckModule");
            }
            this.networkCheckModule = networkCheckModule;
            return this;
        }

        public Builder phoneModule(PhoneModule phoneModule) {
            if (phoneModule == null) {
                throw new NullPointerException("phoneModule");
            }
            this.phoneModule = phoneModule;
            return this;
        }

        /**
         * Required before build(). A null argument fails here with NullPointerException, while
         * never calling this setter fails later in build() with IllegalStateException.
         */
        public Builder serviceModule(ServiceModule serviceModule) {
            if (serviceModule == null) {
                throw new NullPointerException("serviceModule");
            }
            this.serviceModule = serviceModule;
            return this;
        }

        public Builder soundModule(SoundModule soundModule) {
            if (soundModule == null) {
                throw new NullPointerException("soundModule");
            }
            this.soundModule = soundModule;
            return this;
        }

        public Builder screenModule(ScreenModule screenModule) {
            if (screenModule == null) {
                throw new NullPointerException("screenModule");
            }
            this.screenModule = screenModule;
            return this;
        }

        public Builder onboardingModule(OnboardingModule onboardingModule) {
            if (onboardingModule == null) {
                throw new NullPointerException("onboardingModule");
            }
            this.onboardingModule = onboardingModule;
            return this;
        }

        public Builder videoModule(VideoModule videoModule) {
            if (videoModule == null) {
                throw new NullPointerException("videoModule");
            }
            this.videoModule = videoModule;
            return this;
        }

        public Builder monitorModule(MonitorModule monitorModule) {
            if (monitorModule == null) {
                throw new NullPointerException("monitorModule");
            }
            this.monitorModule = monitorModule;
            return this;
        }

        /**
         * Last setter. Like the others it returns this for chaining, and the module it stores is
         * only read once build() runs the initialization passes.
         */
        public Builder liveAgentModule(LiveAgentModule liveAgentModule) {
            if (liveAgentModule == null) {
                throw new NullPointerException("liveAgentModule");
            }
            this.liveAgentModule = liveAgentModule;
            return this;
        }
    }
}
