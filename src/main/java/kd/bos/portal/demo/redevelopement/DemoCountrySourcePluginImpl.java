/*
 * Supplies a fixed country id through the privacy statement country source plugin interface.
 */
package kd.bos.portal.demo.redevelopement;

import kd.bos.portal.privacystatement.ICountrySourcePlugin;

public class DemoCountrySourcePluginImpl implements ICountrySourcePlugin {
    @Override
    public long getCountryId() {
        return 1000001L;
    }
}
