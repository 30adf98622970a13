/*
 * Registers ReactSeekBar with React Native as "SeekBar", creating one view per component instance;
 * it declares no props or commands.
 */
package com.elberix.rn.viewmanager;

import com.elberix.rn.view.ReactSeekBar;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class VerticalSeekBarViewManager extends SimpleViewManager<ReactSeekBar> {
    /**
     * The JS component name, which differs from both this class name and the view class name.
     */
    private static final String REACT_CLASS = "SeekBar";

  private static final String PROP_MAX = "max";
    private static final String PROP_PROGRESS = "progress";

  @Override
    public String getName() {
        return REACT_CLASS;
    }

  /**
     * 创建原生视图实例
     */
    @Override
    protected ReactSeekBar createViewInstance(ThemedReactContext reactContext) {
        return new ReactSeekBar(reactContext);
    }

}
