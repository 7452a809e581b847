// Stand-in for the host platform: runs an operation as the host does: plug-in events, validators, then the store's save or delete.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class OperationRunner {
    private OperationRunner() {
    }

    /**
     * Runs the operation over the data entities; returns the validation errors. Entities with an
     * error are left out; the rest are saved ("delete" deletes them) in one transaction.
     */
    public static List<String> run(AbstractOperationServicePlugIn plugin, String entity, String operateKey, DynamicObject[] dataEntities) {
        return run(plugin == null ? List.of() : List.of(plugin), entity, operateKey, dataEntities);
    }

    /**
     * A form's or list's operation on data entities: the operation plug-ins that "opplugins" of the entity's
     * "host_formconfig" row names for the operation ({operation: class names, comma-separated}) run as above;
     * without any, the store saves (or, for "delete", deletes) them at once.
     */
    public static List<String> runConfigured(String entity, String operateKey, DynamicObject[] dataEntities) {
        List<DynamicObject> config = Store.select("host_formconfig", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", entity)}, null, 1);
        DynamicObject byOperation = config.isEmpty() ? null : config.get(0).getDynamicObject("opplugins");
        String names = byOperation == null ? null : byOperation.getString(operateKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : names == null ? new String[0] : names.split(",")) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (plugins.isEmpty() && "delete".equals(operateKey)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject o : dataEntities) {
                pks.add(o.getPkValue());
            }
            Store.deleteByPks(entity, pks);
        } else if (plugins.isEmpty()) {
            Store.save(dataEntities);
        }
        return plugins.isEmpty() ? List.of() : run(plugins, entity, operateKey, dataEntities);
    }

    private static List<String> run(List<AbstractOperationServicePlugIn> plugins, String entity, String operateKey, DynamicObject[] dataEntities) {
        OperateOption option = OperateOption.create();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(operateKey, option);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(addArgs);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        List<String> errors = new ArrayList<>();
        boolean[] failed = new boolean[dataEntities.length];
        for (AbstractValidator validator : addArgs.getValidators()) {
            validator.init(extended, entity, operateKey, option);
            validator.initialize();
            validator.validate();
            for (String[] err : validator.getErrors()) {
                failed[Integer.parseInt(err[1])] = true;
                errors.add("data " + err[0] + ": " + err[2]);
            }
        }
        if ("delete".equals(operateKey)) {
            referenceCheck(entity, dataEntities, failed, errors, option);
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed[i]) {
                passed.add(dataEntities[i]);
            }
        }
        DynamicObject[] objs = passed.toArray(new DynamicObject[0]);
        if (objs.length == 0) {
            return errors;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operateKey, objs);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                errors.add("cancelled by the plug-in");
                return errors;
            }
        }
        try (TXHandle tx = TX.required()) {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, objs));
            }
            if ("delete".equals(operateKey)) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : objs) {
                    pks.add(o.getPkValue());
                }
                Store.deleteByPks(entity, pks);
            } else {
                Store.save(objs);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(operateKey, objs));
            }
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, objs));
        }
        return errors;
    }

    /**
     * The host's reference check before a delete: a row that a base data field of another entity
     * refers to (the field's type "basedata:ENTITY" in that entity's "fields" of host_formconfig) is
     * not deleted, unless the option "ignorerefentityids" names that entity (comma-separated).
     */
    private static void referenceCheck(String entity, DynamicObject[] objs, boolean[] failed, List<String> errors, OperateOption option) {
        List<String> ignored = java.util.Arrays.asList(option.getVariableValue("ignorerefentityids", "").split(","));
        for (String other : Store.entities()) {
            if (other.equals(entity) || ignored.contains(other)) {
                continue;
            }
            for (java.util.Map.Entry<String, String> field : FormHost.fieldTypes(other).entrySet()) {
                if (!("basedata:" + entity).equals(field.getValue())) {
                    continue;
                }
                for (int i = 0; i < objs.length; i++) {
                    kd.bos.orm.query.QFilter refers = new kd.bos.orm.query.QFilter(field.getKey() + ".id", "=", objs[i].getPkValue());
                    if (!failed[i] && !Store.select(other, new kd.bos.orm.query.QFilter[]{refers}, null, 1).isEmpty()) {
                        failed[i] = true;
                        errors.add("data " + objs[i].getPkValue() + ": referenced by " + other + "." + field.getKey());
                    }
                }
            }
        }
    }
}
