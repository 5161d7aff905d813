// Stand-in for fab-transformation's FabSheetTransition: swaps the button and the sheet, no animation.
package fab.reveal.transform;

import android.view.View;

public class FabSheetTransition {
    private final View fab;

    private FabSheetTransition(View fab) {
        this.fab = fab;
    }

    public static FabSheetTransition with(View fab) {
        return new FabSheetTransition(fab);
    }

    public void show(View sheet) {
        fab.setVisibility(View.GONE);
        sheet.setVisibility(View.VISIBLE);
    }

    public void hide(View sheet) {
        sheet.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
    }
}
