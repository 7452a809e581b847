// Stand-in for the host platform: the main-page facade of a tenant.
package kd.bos.login;

public interface IMainPageFacadeService {
    String getLogoUrl();
}
