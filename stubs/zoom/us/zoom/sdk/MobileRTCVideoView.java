// Stands in for the Zoom Meeting SDK's MobileRTCVideoView (us.zoom.sdk), which is not served: the view that shows a
// meeting video. No video comes here, so it stays an empty dark area.
package us.zoom.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MobileRTCVideoView extends View {
    public MobileRTCVideoView(Context context) {
        this(context, null);
    }

    public MobileRTCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }
}
