/*
 * Delete operation plug-in for portal schemes that also removes every row linked to the deleted
 * schemes. onAddValidators lists the linked entities whose references may be ignored, so the
 * delete is not refused because of them. endOperationTransaction then deletes rows in those same
 * entities whose scheme reference, or for card configs their layout reference, is one of the
 * deleted scheme ids.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.constant.scheme.RoleSchemeRel;
import kd.bos.portal.constant.scheme.UserSchemeRel;
import kd.bos.portal.constant.scheme.UserTypeSchemeRel;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SchemeDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        /**
         *  删除时忽略这些实体对方案的引用
         */
        List<String> entityDatas = Stream.of("portal_scheme_user_rel","bos_mainpagecardconfig", "protal_scheme_group_rel",
         UserSchemeRel.MAIN_ENTITY_TYPE, "bos_orgmainpage_rel", RoleSchemeRel.MAIN_ENTITY_TYPE, UserTypeSchemeRel.MAIN_ENTITY_TYPE).collect(Collectors.toList());
        // This list must match the entities deleted in endOperationTransaction. Otherwise
        // references either block the delete or are left behind.
        String pages = String.join(",", entityDatas);
        // The value is a comma-separated list of entity ids passed to the operation as the
        // "ignorerefentityids" option.
        this.getOption().setVariableValue("ignorerefentityids", pages);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] arrDObj = e.getDataEntities();
        /**
         *  删除方案时同时删除其关联数据，避免出现脏数据
          */

        try (TXHandle txHandle = TX.required()) {
            // All deletes share one transaction. Any exception marks it for rollback and is then
            // rethrown, so the related rows are not removed partway.
            try {
                // Collects the ids of all schemes in this operation, so related rows are removed
                // in one query per entity.
                List<Long> idList = new ArrayList<>(10);
                for (DynamicObject dObj : arrDObj) {
                    Long schemeId = dObj.getLong("id");
                    idList.add(schemeId);
                }
                /**
                 * 删除相关表的数据
                 */
                DeleteServiceHelper.delete("bos_mainpagecardconfig", new QFilter[]{new QFilter("mainpagelayout", "in", idList)});
                DeleteServiceHelper.delete("portal_scheme_user_rel", new QFilter[]{new QFilter("scheme", "in", idList)});
                DeleteServiceHelper.delete("protal_scheme_group_rel", new QFilter[]{new QFilter("scheme", "in", idList)});
                DeleteServiceHelper.delete(UserSchemeRel.MAIN_ENTITY_TYPE, new QFilter[]{new QFilter("scheme", "in", idList)});
                DeleteServiceHelper.delete("bos_orgmainpage_rel", new QFilter[]{new QFilter("scheme", "in", idList)});
                DeleteServiceHelper.delete(RoleSchemeRel.MAIN_ENTITY_TYPE, new QFilter[]{new QFilter("scheme", "in", idList)});
                DeleteServiceHelper.delete(UserTypeSchemeRel.MAIN_ENTITY_TYPE, new QFilter[]{new QFilter("scheme", "in", idList)});
            } catch (Exception ex) {
                txHandle.markRollback();
                // Rethrowing makes the whole delete operation fail instead of leaving related rows
                // half removed.
                throw ex;
            }
        }
    }
}
