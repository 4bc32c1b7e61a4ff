/*
 * Owns the fixed set of remote-access actions and the timer they schedule work on. It fans
 * configuration calls out to every action and relays any action's state change to registered
 * listeners. init configures every action, then starts them all, then subscribes to wake-up events
 * so computerWokeUp can pass them to the timer.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.common.util.FixedTimer;
import com.galnelor.common.util.SleepDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActionManager implements SleepDetector.WakeUpCallback {

  private List<Action> actions = new ArrayList<Action>();

  private void addAction(Action action) {
    actions.add(action);
  }

  /**
   * Four actions in a fixed order, which is also the order in which init, the enable setters and
   * retry visit them.
   */
  public ActionManager() {
    addAction(new ServerPinAction(this));
    addAction(new PortMapperAction(this));
    addAction(new StatusReportAction(this));
    addAction(new TestConnectionAction(this));
  }

  public void init(boolean enableRemote, boolean enablePortMapping) {
    // Every action is initialised before any is started, so each start runs with all actions
    // already configured.
    for (Action action : actions) {
      action.init(enableRemote, enablePortMapping);
    }
    for (Action action : actions) {
      action.start();
    }
    
    SleepDetector.getInstance().registerCallback(this);
  }

  public void setEnableRemote(boolean enableRemote) {
    for (Action action : actions) {
      action.setEnableRemote(enableRemote);
    }
  }

  public void setEnablePortMapping(boolean enable) {
    for (Action action : actions) {
      action.setEnablePortMapping(enable);
    }
  }

  /**
   * Matches the exact runtime class, so a subclass of actionClass is not found. Returns null when
   * no action matches.
   */
  public <T extends Action> T getAction(Class<T> actionClass) {
    for (Action action : actions) {
      if (action.getClass().equals(actionClass)) {
        @SuppressWarnings("unchecked")
        T result = (T) action;
        return result;
      }
    }
    return null;
  }

  public List<Action> getActions() {
    return new ArrayList<Action>(actions);
  }

  public void retry() {
    // Only actions currently in ERROR_WITH_RETRY are retried; the others are left alone.
    for (Action action : getActions()) {
      if (action.getState() == Action.State.ERROR_WITH_RETRY) {
        action.retry();
      }
    }
  }

  public void stateChanged() {
    // The copy-on-write list lets listeners register or unregister while this loop runs without
    // disturbing it.
    for (ActionStateChangeListener listener : listeners) {
      listener.actionStateChanged();
    }
  }

  public static interface ActionStateChangeListener {
    public void actionStateChanged();
  }

  private List<ActionStateChangeListener> listeners = new CopyOnWriteArrayList<ActionStateChangeListener>();

  public void registerActionStateChangeListener(ActionStateChangeListener actionStateChangeListener) {
    if (!listeners.contains(actionStateChangeListener)) {
      listeners.add(actionStateChangeListener);
    }
  }

  public void unregisterActionStateChangeListener(ActionStateChangeListener actionStateChangeListener) {
    listeners.remove(actionStateChangeListener);
  }

  private final FixedTimer timer = new FixedTimer("actionManagerTimer", true);

  public Timer getTimer() {
    return timer;
  }

  /**
   * @see com.galnelor.common.util.SleepDetector.WakeUpCallback#computerWokeUp()
   */
  public void computerWokeUp() {
    timer.notifyQueue();
  }
}
