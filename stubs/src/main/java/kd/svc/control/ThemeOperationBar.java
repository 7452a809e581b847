// Stand-in for the host platform: the theme editor's operation bar, a custom control that shows and
// edits a theme on the client.
package kd.svc.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class ThemeOperationBar extends Control {
    public void initThemeInfo(Map<String, Object> themeInfo) {
        record("initThemeInfo(" + str(themeInfo) + ")");
    }

    public void updateThemeId(String id) {
        record("updateThemeId(" + str(id) + ")");
    }

    public void restoreToDefaultTheme(Map<String, Object> themeInfo) {
        record("restoreToDefaultTheme(" + str(themeInfo) + ")");
    }
}
