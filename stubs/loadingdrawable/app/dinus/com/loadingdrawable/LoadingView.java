// Stand-in for the LoadingDrawable library's LoadingView, which no registry serves: a plain view
// that the layout colours, with only the constructor that inflation calls.
package app.dinus.com.loadingdrawable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
