/*
 * Contract for plugins that supply the country id used to match statements.
 */
package kd.bos.portal.privacystatement;

public interface ICountrySourcePlugin
{
	long getCountryId();

}
