/*
 * Holds two progress states, primary and secondary, each with a current value, a maximum and an
 * int message, all through plain getters and setters. Every field starts at -1, meaning not set.
 */
package com.ixlatec.team.sport.util;

/**
 * Generic class to provide generic progress update information.
 */
public class ProgressUpdate {
  private int progress = -1;
  private int maxProgress = -1;
  private int progressMessage = -1;
  private int secondaryProgress = -1;
  private int maxSecondaryProgress = -1;
  private int secondaryProgressMessage = -1;

  public int getProgress() {
    return progress;
  }

  public void setProgress(int progress) {
    this.progress = progress;
  }

  /**
   * Adds to the current value as it stands, without checking for the -1 start, so addProgress(5)
   * on a fresh object gives 4.
   */
  public void addProgress(int add) {
    this.progress += add;
  }

  public int getSecondaryProgress() {
    return secondaryProgress;
  }

  public void setSecondaryProgress(int secondaryProgress) {
    this.secondaryProgress = secondaryProgress;
  }

  /**
   * Works like addProgress, so the same -1 start carries into the secondary sum.
   */
  public void addSecondaryProgress(int add) {
    this.secondaryProgress += add;
  }

  public int getMaxProgress() {
    return maxProgress;
  }

  public void setMaxProgress(int maxProgress) {
    this.maxProgress = maxProgress;
  }

  public int getMaxSecondaryProgress() {
    return maxSecondaryProgress;
  }

  public void setMaxSecondaryProgress(int maxSecondaryProgress) {
    this.maxSecondaryProgress = maxSecondaryProgress;
  }

  public int getProgressMessage() {
    return progressMessage;
  }

  public void setProgressMessage(int progressMessage) {
    this.progressMessage = progressMessage;
  }

  public int getSecondaryProgressMessage() {
    return secondaryProgressMessage;
  }

  public void setSecondaryProgressMessage(int secondaryProgressMessage) {
    this.secondaryProgressMessage = secondaryProgressMessage;
  }
}
