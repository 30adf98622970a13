/*
 * An empty class marked with the data-binding build annotation; it holds no state.
 */
package com.elberix;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingInfo {

  public DataBindingInfo() {
  }
}
