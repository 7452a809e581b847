// Stand-in for the host platform: the print service. Templates are the rows of the store entity "host_print_tpl"
// (id, number, name, formid, plugin; the module's own ship in printtemplates.json); printing loads each task's data of the template's form, fires the
// template's plug-in (beforeExport, file name = template name), writes the file on local disk and records it
// as a row of the store entity "host_print_attach" (taskid, attachid, filename, filepath, pkids).
package kd.bos.print.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeExportEvent;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BosPrintServiceHelper {
    private static final String TPL = "host_print_tpl";

    /** The id of the template with this number, or null. */
    public static String getTplIdByNum(String number) {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(TPL, "id,number", new QFilter[]{new QFilter("number", "=", number)});
        return tpl == null ? null : tpl.getString("id");
    }

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        attach.setTaskId(String.valueOf(Store.nextId()));
        for (PrintTask task : work.getTaskList()) {
            DynamicObject tpl = task.getTplId() == null ? null : BusinessDataServiceHelper.loadSingle(task.getTplId(), TPL);
            if (tpl == null) {
                continue;
            }
            BeforeExportEvent evt = new BeforeExportEvent(tpl.getString("name"));
            String plugin = tpl.getString("plugin");
            if (plugin != null && !plugin.isEmpty()) {
                try {
                    ((AbstractPrintPlugin) Class.forName(plugin).getDeclaredConstructor().newInstance()).beforeExport(evt);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("print plug-in " + plugin, e);
                }
            }
            StringBuilder text = new StringBuilder();
            for (Object pk : task.getPkIds()) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, tpl.getString("formid"));
                text.append(data == null ? "" : data.toString()).append('\n');
            }
            String fileName = evt.getFileTplName() + "." + (work.getExpType() == null ? "pdf" : work.getExpType());
            String attachId = String.valueOf(Store.nextId());
            Path file = Paths.get(System.getProperty("java.io.tmpdir"), "host-print", attach.getTaskId(), fileName);
            try {
                Files.createDirectories(file.getParent());
                Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            PrtAttach.AttachDetail detail = new PrtAttach.AttachDetail();
            detail.setAttachId(attachId);
            detail.setFileName(fileName);
            detail.setFilePath(file.toString());
            attach.getAttachDetail().add(detail);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("host_print_attach");
            row.set("taskid", attach.getTaskId());
            row.set("attachid", attachId);
            row.set("filename", fileName);
            row.set("filepath", file.toString());
            row.set("pkids", String.valueOf(task.getPkIds()));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return attach;
    }
}
