/*
 * Base for background actions coordinated by an ActionManager. Each action carries a state and a
 * message, and any real change to them is reported to the manager so its listeners can react.
 * Subclasses implement init, start, retry and the two enable setters, and use schedule to run work
 * on the manager's shared timer.
 */
package com.galnelor.air.video.common.remote.action;

import com.galnelor.air.video.common.remote.RemoteLogger;
import com.galnelor.common.log.Logger;
import com.galnelor.common.util.Objects;

import java.util.TimerTask;

public abstract class Action {
  private final ActionManager actionManager;

  public ActionManager getActionManager() {
    return actionManager;
  }

  public Action(ActionManager actionManager) {
    this.actionManager = actionManager;
    state = State.INACTIVE;
  }

  // state getting/setting

  public enum State {
    INACTIVE, IN_PROGRESS, IDLE, ERROR, ERROR_WITH_RETRY
  }

  private State state;

  private String message;

  /**
   * Compares and updates under the object lock, but notifies the manager only after releasing it.
   * A call with the same state and an equal message, nulls included, triggers no notification.
   */
  public void setState(State state, String message) {
    boolean changed = false;
    synchronized (this) {
      if (this.state != state || !Objects.equal(this.message, message)) {
        this.state = state;
        this.message = message;
        changed = true;
      }
    }
    if (changed) {
      actionManager.stateChanged();
    }
  }

  public State getState() {
    return state;
  }

  public String getMessage() {
    return message;
  }

  public String getClassName() {
    return getClass().getSimpleName();
  }

  // interface methods

  public abstract void init(boolean enableRemote, boolean enablePortMapping);

  public abstract void start();

  public abstract void retry();

  public abstract void setEnableRemote(boolean enableRemote);

  public abstract void setEnablePortMapping(boolean enable);

  // helper methods

  protected void schedule(TimerTask task, long delay) {
    // Keeps only the simple part of the name, so com.x.PortMapperAction$1 becomes
    // PortMapperAction$1. The identity hash tells instances of one class apart in the log.
    String className = task.getClass().getName();
    className = className.substring(className.lastIndexOf('.') + 1);

    getLogger().logNewLine(
        "Scheduling task " + className + " (" + System.identityHashCode(task) + ")");
    try {
      getActionManager().getTimer().schedule(task, delay);
    } catch (IllegalStateException e) {
      // this can happen if the timer is stopped
      getLogger().logNewLine(
          "Scheduling FAILED for task" + className + " (" + System.identityHashCode(task) + "): "
              + e.getMessage());
    }
  }

  private Logger getLogger() {
    return RemoteLogger.get(getClass().getSimpleName());
  }
}
