package com.galvedor.gyro.history;

import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.vs.IVSComponent;

/**
 * An entry of the application history: what to focus (or do) going backward and going forward.
 */
public interface IAppHistoryEntry {

  /**
   * Sets the UI component to focus going backward.
   *
   * @return True if changed.
   */
  boolean setBackwardInfo(UIComp backwardUIFocus);

  /**
   * Sets the UI component to focus going forward.
   *
   * @return True if changed.
   */
  boolean setForwardInfo(UIComp forwardUIFocus);

  /**
   * Sets the VS component to focus going backward.
   *
   * @return True if changed.
   */
  boolean setBackwardInfo(IVSComponent backwardVSFocus);

  /**
   * Sets the VS component to focus going forward.
   *
   * @return True if changed.
   */
  boolean setForwardInfo(IVSComponent forwardVSFocus);

  /**
   * Sets a custom backward operation.
   *
   * @return True if changed.
   */
  boolean setBackwardInfo(IAppHistoryBackward backwardOperation);

  /**
   * Sets a custom forward operation.
   *
   * @return True if changed.
   */
  boolean setForwardInfo(IAppHistoryForward forwardOperation);

  /**
   * Sets the panel animation going backward.
   *
   * @return True if changed.
   */
  boolean setBackwardAnimation(int animation);

  /**
   * Sets the panel animation going forward.
   *
   * @return True if changed.
   */
  boolean setForwardAnimation(int animation);

  /**
   * Returns the reference of the UI component to focus going backward, or <code>null</code>.
   */
  String getBackwardUIFocus();

  /**
   * Returns the reference of the UI component to focus going forward, or <code>null</code>.
   */
  String getForwardUIFocus();

  /**
   * Returns the VS component to focus going backward, or <code>null</code>.
   */
  IVSComponent getBackwardVSFocus();

  /**
   * Returns the VS component to focus going forward, or <code>null</code>.
   */
  IVSComponent getForwardVSFocus();

  /**
   * Returns the custom backward operation, or <code>null</code>.
   */
  IAppHistoryBackward getBackwardOperation();

  /**
   * Returns the custom forward operation, or <code>null</code>.
   */
  IAppHistoryForward getForwardOperation();

  /**
   * Returns the panel animation going backward, <code>-1</code> for none.
   */
  int getBackwardAnimation();

  /**
   * Returns the panel animation going forward, <code>-1</code> for none.
   */
  int getForwardAnimation();

  /**
   * Checks whether going backward is possible.
   *
   * @return <code>null</code> if enabled, otherwise the reason why not.
   */
  String isBackwardEnabled(IClientSessionGyro senderSession);

  /**
   * Checks whether going forward is possible.
   *
   * @return <code>null</code> if enabled, otherwise the reason why not.
   */
  String isForwardEnabled(IClientSessionGyro senderSession);

  /**
   * Goes backward: performs the custom operation or restores the backward focus.
   *
   * @return <code>null</code> if done or started, otherwise the reason why not.
   */
  String performBackward(IClientSessionGyro senderSession, IAppHistoryOperationCompleted callback);

  /**
   * Goes forward: performs the custom operation or restores the forward focus.
   *
   * @return <code>null</code> if done or started, otherwise the reason why not.
   */
  String performForward(IClientSessionGyro senderSession, IAppHistoryOperationCompleted callback);

  /**
   * Checks whether the backward focus can be set.
   *
   * @return <code>null</code> if it can, otherwise the reason why not.
   */
  String isBackwardFocusEnabled(IClientSessionGyro senderSession);

  /**
   * Checks whether the forward focus can be set.
   *
   * @return <code>null</code> if it can, otherwise the reason why not.
   */
  String isForwardFocusEnabled(IClientSessionGyro senderSession);

  /**
   * Sets the backward focus.
   *
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  String setBackwardFocus(IClientSessionGyro senderSession);

  /**
   * Sets the forward focus.
   *
   * @return <code>null</code> on success, otherwise the reason of the failure.
   */
  String setForwardFocus(IClientSessionGyro senderSession);
}
