/*
 * Callbacks a swipeable list reports to its listener: items opening, closing and moving, front or
 * back clicks, dismissals, choice-mode changes and reaching either end of the list. Only
 * onChangeSwipeMode returns a value, a swipe mode for each position.
 */
package com.telnolor.cyberlink.utils;

public interface SwipeListViewListener{
  void onOpened(int position, boolean toRight);
  void onClosed(int position, boolean fromRight);
  void onListChanged();
  void onMove(int position, float x);
  void onStartOpen(int position, int action, boolean right);
  void onStartClose(int position, boolean right);
  void onClickFrontView(int position);
  void onClickBackView(int position);
  void onDismiss(int[] reverseSortedPositions);
  int onChangeSwipeMode(int position);
  void onChoiceChanged(int position, boolean selected);
  void onChoiceStarted();
  void onChoiceEnded();
  void onFirstListItem();
  void onLastListItem();
 }
