// Stand-in for the ad service's native-ad template view (ads are not rebuilt): an empty frame that
// keeps the style it is given.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import templatestyle.NativeTemplateStyle;

public class TemplateView extends FrameLayout {
    private NativeTemplateStyle styles;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        // Only stored here; Google's TemplateView also applies the style to its views.
        this.styles = styles;
    }
}
