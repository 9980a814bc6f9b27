/*
 * Stand-in for the FancyButton library's button, which no registry here serves: a plain Button.
 * It has no icon font, so an icon given by its glyph is not drawn.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(String icon) {
    }
}
