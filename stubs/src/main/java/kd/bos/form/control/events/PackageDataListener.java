// Stand-in for the host platform: hears each cell a grid packs for the client.
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
