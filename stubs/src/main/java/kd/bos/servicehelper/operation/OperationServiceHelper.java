/* Stand-in for the host platform: runs an operation on entity objects with the platform's plain rules:
 * save checks must-input fields and assigns ids; submit A->B, audit B->C, unsubmit B->A, unaudit C->A on the status
 * field ("billstatus" for bills, "status" for basedata); delete; enable/disable set "enable" to 1/0.
 * An object that breaks a rule is left as it is and its reason goes into the result.
 */
package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    /**
     * The option is never read here, and no validators or operation plugins of the entity run,
     * unlike the platform's operation service: only the fixed rules in apply decide each object's
     * outcome.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String statusField = type.getProperty("billstatus") != null ? "billstatus" : "status";
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            String error = apply(operationKey, type, statusField, obj);
            if (error == null) {
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                Object number = type.getProperty("number") != null ? obj.get("number")
                        : type.getProperty("billno") != null ? obj.get("billno") : obj.getPkValue();
                String message = String.format("%s: %s", number, error);
                result.setSuccess(false);
                result.getAllErrorOrValidateInfo().add(() -> message);
            }
        }
        return result;
    }

    /** 执行一个对象的操作，违反规则时返回原因 */
    private static String apply(String operationKey, MainEntityType type, String statusField, DynamicObject obj) {
        switch (operationKey) {
            case "save":
                String missing = missingField(obj);
                if (missing != null) {
                    return String.format("“%s”是必录项", missing);
                }
                stamp(obj);
                break;
            case "submit":
                return move(obj, statusField, "A", "B", "只有暂存状态的数据才能提交");
            case "audit":
                return move(obj, statusField, "B", "C", "只有已提交状态的数据才能审核");
            case "unsubmit":
                return move(obj, statusField, "B", "A", "只有已提交状态的数据才能撤销");
            case "unaudit":
                return move(obj, statusField, "C", "A", "只有已审核状态的数据才能反审核");
            case "delete":
                Store.delete(type, obj.getPkValue());
                return null;
            case "enable":
            case "disable":
                if (type.getProperty("enable") == null) {
                    return "该实体没有启用字段";
                }
                obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                break;
            default:
                return String.format("不支持的操作: %s", operationKey);
        }
        Store.save(obj);
        return null;
    }

    private static String move(DynamicObject obj, String statusField, String from, String to, String refusal) {
        if (!from.equals(obj.getString(statusField))) {
            return refusal;
        }
        obj.set(statusField, to);
        Store.save(obj);
        return null;
    }

    /** 第一个未填写的必录字段（含分录行）的名称 */
    private static String missingField(DynamicObject obj) {
        for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
            boolean mustInput = property instanceof FieldProp ? ((FieldProp) property).isMustInput()
                    : property instanceof BasedataProp && ((BasedataProp) property).isMustInput();
            Object value = property instanceof DynamicCollectionProperty ? null : obj.get(property.getName());
            if (mustInput && (value == null || value.toString().trim().isEmpty())) {
                return property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue();
            }
            if (property instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(property.getName())) {
                    String missing = missingField(row);
                    if (missing != null) {
                        return missing;
                    }
                }
            }
        }
        return null;
    }

    /** 创建、修改时间和人 */
    private static void stamp(DynamicObject obj) {
        Date now = new Date();
        long user = RequestContext.get().getCurrUserId();
        if (obj.getDynamicObjectType().getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", now);
        }
        if (obj.getDynamicObjectType().getProperty("modifytime") != null) {
            obj.set("modifytime", now);
        }
        if (obj.getDynamicObjectType().getProperty("creator") != null && obj.get("creator_id").equals(0L)) {
            obj.set("creator", user);
        }
    }
}
