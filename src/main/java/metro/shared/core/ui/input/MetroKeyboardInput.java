package metro.shared.core.ui.input;

import android.app.Activity;

import com.gallatec.transittracker.ui.input.KeyboardListener;
import com.gallatec.transittracker.ui.input.TransitKeyboardView;

/**
 * The Metro keyboard input; the distance flag is kept, no key of the two keyboards uses it.
 */
public class MetroKeyboardInput extends KeyboardListener {

    protected final boolean allowDistance;

    public MetroKeyboardInput(Activity activity, TransitKeyboardView keyboardView, boolean allowDistance) {
        super(activity, keyboardView);
        // Protected for subclasses; this class itself never reads it.
        this.allowDistance = allowDistance;
    }
}
