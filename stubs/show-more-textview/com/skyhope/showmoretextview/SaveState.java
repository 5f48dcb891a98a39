// Stands in for ShowMoreTextView's SaveState (com.skyhope.showmoretextview), which is not served: whether the next
// text set on a ShowMoreTextView starts folded; a tap on a view writes its new state here.
package com.skyhope.showmoretextview;

public class SaveState {
    public static boolean isCollapse = true;

    private SaveState() {
    }
}
