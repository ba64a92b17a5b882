/*
 * Holds a static moderator-mode flag shared across the process, not per ViewModel instance.
 */
package com.quatalio.miraair.viewModel;

import androidx.lifecycle.ViewModel;

public class StateViewModel extends ViewModel {
  public static boolean isModeratorMode = false;
}
