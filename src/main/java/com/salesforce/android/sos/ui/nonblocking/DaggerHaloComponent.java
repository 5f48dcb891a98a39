/*
 * Wires the halo overlay's view hierarchy for dependency injection, taking its bindings from a
 * required HaloModule and an optional HaloActivityModule. Callers get a Builder, supply the
 * modules and call build, which runs initialize once to chain providers and member injectors from
 * the leaves up. The chain runs from the event bus, context and camera validator, to the single
 * halo buttons, to the layouts holding them, to the halos holding the layouts, to Agent, and
 * finally to AgentController. The sole entry point, inject, hands an AgentController to that last
 * injector, which reaches the rest of the graph through the providers. Event bus, context, camera
 * validator and scale manager are cached per component, so every view built from one component
 * shares them.
 */
package com.salesforce.android.sos.ui.nonblocking;

import android.content.Context;
import android.os.Handler;

import com.salesforce.android.sos.camera.CameraValidator;
import com.salesforce.android.sos.screen.ScaleManager;
import com.salesforce.android.sos.tracker.ActivitySource;
import com.salesforce.android.sos.ui.nonblocking.views.Agent;
import com.salesforce.android.sos.ui.nonblocking.views.AgentVideoHolder;
import com.salesforce.android.sos.ui.nonblocking.views.AgentVideoHolder_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.Agent_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.Agent_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionHalo;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionHalo_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionHalo_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionLayout;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionLayout_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.CancelSessionLayout_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.ConnectingAnimatedHaloView;
import com.salesforce.android.sos.ui.nonblocking.views.ConnectingAnimatedHaloView_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.DecisionHalo;
import com.salesforce.android.sos.ui.nonblocking.views.DecisionHalo_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.DecisionHalo_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.DecisionLayout;
import com.salesforce.android.sos.ui.nonblocking.views.DecisionLayout_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.DecisionLayout_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.EndSessionHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.EndSessionHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.Halo;
import com.salesforce.android.sos.ui.nonblocking.views.Halo_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.MuteAudioHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.MuteAudioHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.MuteAudioHaloButton_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.PauseSessionHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.PauseSessionHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.PauseSessionHaloButton_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.PausedSessionHalo;
import com.salesforce.android.sos.ui.nonblocking.views.PausedSessionHalo_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.PausedSessionHalo_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.PausedSessionLayout;
import com.salesforce.android.sos.ui.nonblocking.views.PausedSessionLayout_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.PausedSessionLayout_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlFourLayout;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlFourLayout_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlFourLayout_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlHalo;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlHalo_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlHalo_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlThreeLayout;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlThreeLayout_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.SessionControlThreeLayout_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.Status;
import com.salesforce.android.sos.ui.nonblocking.views.Status_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.Status_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.TwoWayVideoHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.TwoWayVideoHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.UserResponseNoHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.UserResponseNoHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.UserResponseNoHaloButton_MembersInjector;
import com.salesforce.android.sos.ui.nonblocking.views.UserResponseYesHaloButton;
import com.salesforce.android.sos.ui.nonblocking.views.UserResponseYesHaloButton_Factory;
import com.salesforce.android.sos.ui.nonblocking.views.UserResponseYesHaloButton_MembersInjector;

import dagger2.MembersInjector;
import dagger2.internal.MembersInjectors;
import dagger2.internal.ScopedProvider;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

/**
 * Implements HaloComponent with a single injection target; every other object held here exists
 * only to satisfy AgentController's dependencies, directly or through Agent.
 */
public final class DaggerHaloComponent implements HaloComponent {
  /**
   * Every field is assigned exactly once, inside initialize, and only read afterwards; a
   * MembersInjector fills the injected fields of an object that already exists, while a Provider
   * hands out an instance on each get call.
   */
  private MembersInjector<AgentController> agentControllerMembersInjector;
  private MembersInjector<Agent> agentMembersInjector;
  private Provider<Agent> agentProvider;
  private Provider<AgentVideoHolder> agentVideoHolderProvider;
  private Provider<CancelSessionHaloButton> cancelSessionHaloButtonProvider;
  private MembersInjector<CancelSessionHalo> cancelSessionHaloMembersInjector;
  private Provider<CancelSessionHalo> cancelSessionHaloProvider;
  private MembersInjector<CancelSessionLayout> cancelSessionLayoutMembersInjector;
  private Provider<CancelSessionLayout> cancelSessionLayoutProvider;
  private Provider<ConnectingAnimatedHaloView> connectingAnimatedHaloViewProvider;
  private MembersInjector<DecisionHalo> decisionHaloMembersInjector;
  private Provider<DecisionHalo> decisionHaloProvider;
  private MembersInjector<DecisionLayout> decisionLayoutMembersInjector;
  private Provider<DecisionLayout> decisionLayoutProvider;
  private Provider<EndSessionHaloButton> endSessionHaloButtonProvider;
  private MembersInjector<Halo> haloMembersInjector;
  private MembersInjector<MuteAudioHaloButton> muteAudioHaloButtonMembersInjector;
  private Provider<MuteAudioHaloButton> muteAudioHaloButtonProvider;
  private MembersInjector<PauseSessionHaloButton> pauseSessionHaloButtonMembersInjector;
  private Provider<PauseSessionHaloButton> pauseSessionHaloButtonProvider;
  private MembersInjector<PausedSessionHalo> pausedSessionHaloMembersInjector;
  private Provider<PausedSessionHalo> pausedSessionHaloProvider;
  private MembersInjector<PausedSessionLayout> pausedSessionLayoutMembersInjector;
  private Provider<PausedSessionLayout> pausedSessionLayoutProvider;
  /**
   * Of the module bindings, only the four wrapped by ScopedProvider in initialize (camera
   * validator, context, scale manager, UX event bus) return one cached instance per component; the
   * handler and activity source providers are not cached here, so each request goes back to the
   * module method.
   */
  private Provider<CameraValidator> provideCameraValidatorProvider;
  private Provider<Context> provideContextProvider;
  private Provider<ActivitySource> provideHaloActivitySourceProvider;
  private Provider<Handler> provideHandlerProvider;
  private Provider<ScaleManager> provideScaleManagerProvider;
  private Provider<EventBus> provideUxEventBusProvider;
  private MembersInjector<SessionControlFourLayout> sessionControlFourLayoutMembersInjector;
  private Provider<SessionControlFourLayout> sessionControlFourLayoutProvider;
  private MembersInjector<SessionControlHalo> sessionControlHaloMembersInjector;
  private Provider<SessionControlHalo> sessionControlHaloProvider;
  private MembersInjector<SessionControlThreeLayout> sessionControlThreeLayoutMembersInjector;
  private Provider<SessionControlThreeLayout> sessionControlThreeLayoutProvider;
  private MembersInjector<Status> statusMembersInjector;
  private Provider<Status> statusProvider;
  private Provider<TwoWayVideoHaloButton> twoWayVideoHaloButtonProvider;
  private MembersInjector<UserResponseNoHaloButton> userResponseNoHaloButtonMembersInjector;
  private Provider<UserResponseNoHaloButton> userResponseNoHaloButtonProvider;
  private MembersInjector<UserResponseYesHaloButton> userResponseYesHaloButtonMembersInjector;
  private Provider<UserResponseYesHaloButton> userResponseYesHaloButtonProvider;

  /**
   * Private so that instances come only from Builder.build, which has already checked the modules
   * that initialize reads.
   */
  private DaggerHaloComponent(Builder builder) {  
    initialize(builder);
  }

  /**
   * Starts an empty Builder; haloModule must be set on it before build is called.
   */
  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters: every create call captures the provider or injector objects passed to it at
   * that moment, so reading a field before the line that assigns it would capture null. For
   * example, the halo injector on the next line needs the event bus provider assigned just above,
   * and Agent's injector near the end needs all four halo providers built first.
   */
  private void initialize(final Builder builder) {  
    // Scoped so that every Halo subclass, button and Status view injected from this component uses
    // the same event bus instance.
    this.provideUxEventBusProvider = ScopedProvider.create(HaloModule_ProvideUxEventBusFactory.create(builder.haloModule));
    // Halo has no injected superclass, hence the no-op parent injector; this injector is then
    // passed as the parent for each concrete halo, so their inherited event bus field is filled
    // along with their own fields.
    this.haloMembersInjector = Halo_MembersInjector.create(MembersInjectors.<Halo>noOp(), this.provideUxEventBusProvider);
    this.provideCameraValidatorProvider = ScopedProvider.create(HaloModule_ProvideCameraValidatorFactory.create(builder.haloModule));
    this.pauseSessionHaloButtonMembersInjector = PauseSessionHaloButton_MembersInjector.create(MembersInjectors.<PauseSessionHaloButton>noOp(), this.provideUxEventBusProvider);
    this.provideContextProvider = ScopedProvider.create(HaloModule_ProvideContextFactory.create(builder.haloModule));
    // Button factories take the shared context provider because the views are constructed with a
    // Context; the members injector then fills the remaining fields such as the event bus.
    this.pauseSessionHaloButtonProvider = PauseSessionHaloButton_Factory.create(pauseSessionHaloButtonMembersInjector, provideContextProvider);
    this.endSessionHaloButtonProvider = EndSessionHaloButton_Factory.create(MembersInjectors.<EndSessionHaloButton>noOp(), provideContextProvider);
    this.muteAudioHaloButtonMembersInjector = MuteAudioHaloButton_MembersInjector.create(MembersInjectors.<MuteAudioHaloButton>noOp(), this.provideUxEventBusProvider);
    this.muteAudioHaloButtonProvider = MuteAudioHaloButton_Factory.create(muteAudioHaloButtonMembersInjector, provideContextProvider);
    // The pause, end and mute button providers are reused below by the four-button and paused
    // layouts; none of these button providers is wrapped in ScopedProvider.
    this.sessionControlThreeLayoutMembersInjector = SessionControlThreeLayout_MembersInjector.create(MembersInjectors.<SessionControlThreeLayout>noOp(), pauseSessionHaloButtonProvider, endSessionHaloButtonProvider, muteAudioHaloButtonProvider);
    this.sessionControlThreeLayoutProvider = SessionControlThreeLayout_Factory.create(sessionControlThreeLayoutMembersInjector);
    this.twoWayVideoHaloButtonProvider = TwoWayVideoHaloButton_Factory.create(MembersInjectors.<TwoWayVideoHaloButton>noOp(), provideContextProvider);
    // The four-button variant adds the two-way video button ahead of the three shared ones.
    this.sessionControlFourLayoutMembersInjector = SessionControlFourLayout_MembersInjector.create(MembersInjectors.<SessionControlFourLayout>noOp(), twoWayVideoHaloButtonProvider, pauseSessionHaloButtonProvider, endSessionHaloButtonProvider, muteAudioHaloButtonProvider);
    this.sessionControlFourLayoutProvider = SessionControlFourLayout_Factory.create(sessionControlFourLayoutMembersInjector);
    // SessionControlHalo receives both layout providers along with the camera validator and event
    // bus, layered on top of the Halo parent injector.
    this.sessionControlHaloMembersInjector = SessionControlHalo_MembersInjector.create(haloMembersInjector, provideUxEventBusProvider, provideCameraValidatorProvider, sessionControlThreeLayoutProvider, sessionControlFourLayoutProvider);
    this.sessionControlHaloProvider = SessionControlHalo_Factory.create(sessionControlHaloMembersInjector, provideContextProvider);
    this.userResponseYesHaloButtonMembersInjector = UserResponseYesHaloButton_MembersInjector.create(MembersInjectors.<UserResponseYesHaloButton>noOp(), this.provideUxEventBusProvider);
    this.userResponseYesHaloButtonProvider = UserResponseYesHaloButton_Factory.create(userResponseYesHaloButtonMembersInjector, provideContextProvider);
    this.userResponseNoHaloButtonMembersInjector = UserResponseNoHaloButton_MembersInjector.create(MembersInjectors.<UserResponseNoHaloButton>noOp(), this.provideUxEventBusProvider);
    this.userResponseNoHaloButtonProvider = UserResponseNoHaloButton_Factory.create(userResponseNoHaloButtonMembersInjector, provideContextProvider);
    // Both answer buttons get the shared event bus from their own injectors and are then composed
    // into DecisionLayout, which DecisionHalo receives on the next lines.
    this.decisionLayoutMembersInjector = DecisionLayout_MembersInjector.create(MembersInjectors.<DecisionLayout>noOp(), userResponseYesHaloButtonProvider, userResponseNoHaloButtonProvider);
    this.decisionLayoutProvider = DecisionLayout_Factory.create(decisionLayoutMembersInjector);
    this.decisionHaloMembersInjector = DecisionHalo_MembersInjector.create(haloMembersInjector, decisionLayoutProvider);
    this.decisionHaloProvider = DecisionHalo_Factory.create(decisionHaloMembersInjector, provideContextProvider);
    // The cancel button has no injected fields of its own, so its factory is paired with a no-op
    // injector.
    this.cancelSessionHaloButtonProvider = CancelSessionHaloButton_Factory.create(MembersInjectors.<CancelSessionHaloButton>noOp(), provideContextProvider);
    this.cancelSessionLayoutMembersInjector = CancelSessionLayout_MembersInjector.create(MembersInjectors.<CancelSessionLayout>noOp(), cancelSessionHaloButtonProvider);
    this.cancelSessionLayoutProvider = CancelSessionLayout_Factory.create(cancelSessionLayoutMembersInjector);
    this.cancelSessionHaloMembersInjector = CancelSessionHalo_MembersInjector.create(haloMembersInjector, cancelSessionLayoutProvider);
    this.cancelSessionHaloProvider = CancelSessionHalo_Factory.create(cancelSessionHaloMembersInjector, provideContextProvider);
    // The paused layout reuses the pause and end buttons but not the mute button.
    this.pausedSessionLayoutMembersInjector = PausedSessionLayout_MembersInjector.create(MembersInjectors.<PausedSessionLayout>noOp(), pauseSessionHaloButtonProvider, endSessionHaloButtonProvider);
    this.pausedSessionLayoutProvider = PausedSessionLayout_Factory.create(pausedSessionLayoutMembersInjector);
    this.pausedSessionHaloMembersInjector = PausedSessionHalo_MembersInjector.create(haloMembersInjector, pausedSessionLayoutProvider);
    this.pausedSessionHaloProvider = PausedSessionHalo_Factory.create(pausedSessionHaloMembersInjector, provideContextProvider);
    // These two views need only a Context, so they come from plain factories with no-op injectors.
    this.agentVideoHolderProvider = AgentVideoHolder_Factory.create(MembersInjectors.<AgentVideoHolder>noOp(), provideContextProvider);
    this.connectingAnimatedHaloViewProvider = ConnectingAnimatedHaloView_Factory.create(MembersInjectors.<ConnectingAnimatedHaloView>noOp(), provideContextProvider);
    // Unlike the other HaloModule bindings, this handler provider is not wrapped in
    // ScopedProvider, so each Status injection gets whatever the module method returns on that
    // call.
    this.provideHandlerProvider = HaloModule_ProvideHandlerFactory.create(builder.haloModule);
    this.statusMembersInjector = Status_MembersInjector.create(MembersInjectors.<Status>noOp(), provideUxEventBusProvider, provideHandlerProvider);
    this.statusProvider = Status_Factory.create(statusMembersInjector, provideContextProvider);
    // Agent gathers every halo, the video holder, the connecting animation, the status view and
    // the event bus; providers are handed over rather than instances, so Agent's fields are filled
    // by calling get on each one at injection time.
    this.agentMembersInjector = Agent_MembersInjector.create(MembersInjectors.<Agent>noOp(), sessionControlHaloProvider, decisionHaloProvider, cancelSessionHaloProvider, pausedSessionHaloProvider, agentVideoHolderProvider, connectingAnimatedHaloViewProvider, statusProvider, provideUxEventBusProvider);
    this.agentProvider = Agent_Factory.create(agentMembersInjector, provideContextProvider);
    // The activity source is the only binding drawn from HaloActivityModule, which build defaults
    // when the caller supplies none.
    this.provideHaloActivitySourceProvider = HaloActivityModule_ProvideHaloActivitySourceFactory.create(builder.haloActivityModule);
    this.provideScaleManagerProvider = ScopedProvider.create(HaloModule_ProvideScaleManagerFactory.create(builder.haloModule));
    // Root of the graph, used only by inject; it shares the scoped event bus and scale manager
    // with the views it reaches through agentProvider.
    this.agentControllerMembersInjector = AgentController_MembersInjector.create(provideUxEventBusProvider, agentProvider, provideHaloActivitySourceProvider, provideScaleManagerProvider);
  }

  /**
   * Fills the given controller's injected fields in place and returns the same object so the call
   * can be chained.
   */
  @Override
  public AgentController inject(AgentController agentController) {
    agentControllerMembersInjector.injectMembers(agentController);
    return agentController;
  }

  /**
   * Collects the modules; each setter rejects null at once, and build checks that the required
   * module was supplied.
   */
  public static final class Builder {
    private HaloActivityModule haloActivityModule;
    private HaloModule haloModule;
    
    private Builder() {  
    }
    
    /**
     * haloActivityModule is optional and defaults to a new no-argument instance, while haloModule
     * has no default, so a missing one fails with IllegalStateException before any wiring happens.
     * Calling build again on the same Builder returns a new component with its own scoped
     * instances.
     */
    public HaloComponent build() {  
      if (haloActivityModule == null) {
        this.haloActivityModule = new HaloActivityModule();
      }
      if (haloModule == null) {
        throw new IllegalStateException("haloModule must be set");
      }
      return new DaggerHaloComponent(this);
    }
    
    /**
     * Throws NullPointerException naming the module rather than storing null, which build would
     * otherwise replace silently with the default.
     */
    public Builder haloActivityModule(HaloActivityModule haloActivityModule) {  
      if (haloActivityModule == null) {
        throw new NullPointerException("haloActivityModule");
      }
      this.haloActivityModule = haloActivityModule; 
      return this;
    }
    
    /**
     * Rejects null here; leaving the module unset is caught later by build instead.
     */
    public Builder haloModule(HaloModule haloModule) {  
      if (haloModule == null) {
        throw new NullPointerException("haloModule");
      }
      this.haloModule = haloModule; 
      return this;
    }
  }
}
