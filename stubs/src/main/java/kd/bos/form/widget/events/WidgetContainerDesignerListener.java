// Stand-in for the host platform: hears a widget container's designer (the plug-in of a console page whose
// widgets are laid out by the user).
package kd.bos.form.widget.events;

import java.util.EventListener;

public interface WidgetContainerDesignerListener extends EventListener {
}
