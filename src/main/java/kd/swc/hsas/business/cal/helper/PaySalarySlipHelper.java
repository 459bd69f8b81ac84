/*
 * Backs the salary-slip release and recovery forms. It fills the caption, remark and pay-flow flag
 * from a chosen display scheme, checks the form input and the encryption settings, and builds the
 * query filters that pick which calculation records may be released. It then packs the form into a
 * CalSalarySlipViewDTO that goes back to the parent view, and hands the actual release or recovery
 * to CalSalarySlipService. State passes through the page cache: checkEncrypt writes encryptlevel
 * and encrypttype, which only it writes and setCalSalarySlipView reads, and payedLock stores its
 * key there for payedUnLock. An app-wide cache map under the payedlock tag holds every outstanding
 * key together with its record ids.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.service.CalSalarySlipService;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.PayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * 工资条调用接口
 *
 */
public class PaySalarySlipHelper {

    /**
     * Logger used only for the date-parse error and for failures from the release and recovery
     * services.
     */
    private static final Log LOG = LogFactory.getLog(PaySalarySlipHelper.class);
    /**
     * UN_PAY and UN_CREATE are condition tokens that showOperationConfirm passes to
     * setBoxInfoToParentView to choose the confirmation text for the parent.
     */
    private static final String UN_PAY = "1";
    private static final String UN_CREATE = "2";
    private static final String SELECTLIST = "selectList";
    private static final String VIEW = "view";
    private static final String USEOLDVIEW = "useoldview";
    /**
     * Release states accepted when a page asks for first and repeat releases together: the union
     * of the two single-mode sets in getQFilterData (release-failed and unreleased, plus recovered
     * and invalid).
     */
    private static final String[] array = { ReleaseStateEnum.RECOVERED.getCode(), ReleaseStateEnum.INVALID.getCode(), ReleaseStateEnum.UNRELEASE.getCode(), ReleaseStateEnum.RELEASEFAILED.getCode() };

    /**
     * 设置工资条显示方案相关参数
     * @param view 页面
     * @param model 模型
     * @param salaryView 工资条显示方案
     */
    public static void setSalaryViewValue(IFormView view, IDataModel model, DynamicObject salaryView) {

        // A null scheme clears the caption and remark and turns pay flow off, so values from an
        // earlier scheme do not linger.
        if (salaryView != null) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("id", "=", salaryView.get("id")));
            // The filter also requires enable = 1, so a disabled scheme id is not looked up as a
            // usable scheme.
            DynamicObject viewObject = helper.queryOriginalOne("defaulttitle,autoendnote,isshowpayflow,issendbyauto,issendbymail", new QFilter[] { filter });

            boolean isSend = viewObject.getBoolean("issendbyauto");
            // A scheme without auto-send is refused: the field is cleared and the method returns
            // before caption, remark and pay flow are overwritten, so they keep their previous
            // values.
            if (!isSend) {
                //不支持邮件发布的工资条显示方案不能选
                view.showErrorNotification(ResManager.loadKDString("暂不支持邮件发布，请重新选择显示方案。", "PaySalarySlipHelper_0", "swc-hsas-business",
                        new Object[0]));
                model.setValue("salaryview", "");
                return;
            }

            model.setValue("caption", viewObject.get("defaulttitle"));
            model.setValue("remark", viewObject.get("autoendnote"));
            model.setValue("isshowpayflow", viewObject.getBoolean("isshowpayflow"));
        } else {
            model.setValue("caption", "");
            model.setValue("remark", "");
            model.setValue("isshowpayflow", Boolean.FALSE);
        }
    }

    /**
     * 显示发放前置条件弹出窗口.
     * 
     * @param view the view
     * @param model the model
     */
    public static void showOperationConfirm(IFormView view, IDataModel model, String useview) {
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The pay state comes from a custom parameter set by whoever opened this form, not from
        // the model.
        String payState = (String) formShowParameter.getCustomParam("paystate");
        Boolean isShowPayFlow = (Boolean) model.getValue("isshowpayflow");
        // PAID passes a null condition, so the parent receives no warning text.
        if (PayStateEnum.PAID.getCode().equals(payState)) {
            setBoxInfoToParentView(view, model, null, useview);
        }
        if (!PayStateEnum.PAID.getCode().equals(payState)) {
            // Example: UNCREATE with pay flow shown gives the missing-pay-details warning.
            // UNCREATE without pay flow, or any other unpaid state, gives the unpaid warning.
            if (PayStateEnum.UNCREATE.getCode().equals(payState) && isShowPayFlow) {
                setBoxInfoToParentView(view, model, UN_CREATE, useview);
            } else {
                setBoxInfoToParentView(view, model, UN_PAY, useview);
            }
        }
    }

    /**
     * 页面交互-参数传递.
     * 
     *  @param view the view
     *  @param model the model
     *  @param condition the condition
     *  @param useview the useview
     */
    public static void setBoxInfoToParentView(IFormView view, IDataModel model, String condition, String useview) {

        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
        DynamicObject dyObj = (DynamicObject) model.getDataEntity();
        String msg = null;
        // When the condition matches neither token, msg stays null and content is returned as
        // null.
        if (UN_PAY.equals(condition)) {
            msg = ResManager.loadKDString("所选核算记录未完成付款，是否继续?", "PaySalarySlipHelper_2", "swc-hsas-business", new Object[0]);
        } else if (UN_CREATE.equals(condition)) {
            msg = ResManager.loadKDString("所选核算记录未生成发放明细，员工端工资条支付流向信息将为空，是否继续？", "PaySalarySlipHelper_3",
                    "swc-hsas-business", new Object[0]);
        }
        // The isClose flag goes into the page cache before the data is returned and the view
        // closes, so it is already set while the page shuts down.
        view.getPageCache().put("isClose", "1");
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("content", msg);
        // The DTO is built from the form's current data entity, so the scheme, caption and remark
        // must already be filled in at this point.
        returnData.put("calSalarySlipView", getCalSalarySlipViewDTO(dyObj));
        returnData.put("useview", useview);
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * 是否进行工资条加密
     * @param view
     * @return
     */
    public static boolean checkEncrypt(IFormView view, BeforeDoOperationEventArgs args) {
        // The result is true only when an encryptlevel parameter exists and, for level 1, at least
        // one secret key row is stored. In every failing case the operation is cancelled and an
        // error is shown.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
        String encryptLevel = "";
        if (paramMap != null && paramMap.get("encryptlevel") != null) {
            encryptLevel = paramMap.get("encryptlevel").toString();

            // 加密方式目前默认传1
            String encryptType = "1";
            // Both values are cached here because setCalSalarySlipView later reads them back into
            // the DTO, so this check must run first.
            view.getPageCache().put("encryptlevel", encryptLevel);
            view.getPageCache().put("encrypttype", encryptType);
            // Only level 1 needs a stored key. The count uses an empty filter array, so any row in
            // hsas_secretkey is enough.
            if ("1".equals(encryptLevel)) {
                // 取密钥
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                if (helper.count(new QFilter[0]) == 0) {
                    //加密级别为1但密钥还没设置，则提示；否则直接发工资条，无提示
                    args.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("发布工资条失败，请先联系薪酬主管进行主管密钥设置。", "PaySalarySlipHelper_5",
                            "swc-hsas-business", new Object[0]));
                    return false;
                }
            }
            // Any level other than 1 passes without the key check.
            return true;
        } else {
            args.setCancel(true);
            view.showErrorNotification(ResManager.loadKDString("为保证数据安全，请先前往薪酬基础服务-薪酬领域参数进行工资条加密的相关参数设置。",
                    "PaySalarySlipHelper_4", "swc-hsas-business", new Object[0]));
            return false;
        }
    }

    /**
     * 检查工资条加密方式的准入记录锁
     * @param view
     * @param args
     * @return
     */
    public static Boolean checkSalarySlipParameterLock(IFormView view, BeforeDoOperationEventArgs args) {
        // The mere existence of lock info under this name means the encryption setup is being
        // changed.
        DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
        if (null != lockInfo) {
            view.showErrorNotification(ResManager.loadKDString("正在进行工资条数据加密方式配置，请稍后再试。",
                    "PaySalarySlipHelper_8", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            // The return value is the reverse of checkEncrypt: TRUE here means the operation was
            // blocked and cancelled.
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }
    
    /**
     * 准入已发放的工资条
     * @param view
     * @param selectIds
     */
    public static void payedLock(IFormView view, Object[] selectIds) {
        // A random UUID suffix makes each call's key unique, so concurrent releases do not
        // overwrite each other's entries.
        String payedlock = "salaryreleaselock" + UUID.randomUUID().toString();
        ISWCAppCache appCache = SWCAppCache.get("payedlock");
        // Read-modify-write on one shared map: a missing map is created, the new entry is added,
        // and the whole map is put back under the same tag and key.
        Map<String, String> map = (Map<String, String>) appCache.get("payedlock", Map.class);
        if (map == null) {
            map = new HashMap<String, String>(16);
        }
        // The value is the string form of the selected ids; for example ids 1 and 2 are stored as
        // "[1, 2]".
        map.put(payedlock,Arrays.toString(selectIds));
        appCache.put("payedlock", map);
        // The key is kept in the page cache so the view-based payedUnLock can find it later.
        view.getPageCache().put("payedlock", payedlock);
    }
    
    public static void payedUnLock(IFormView view) {
        // Reads back the key that payedLock stored for this view.
        String payedlock = view.getPageCache().get("payedlock");
        payedUnLock(payedlock);
    }
    
    public static void payedUnLock(String payedlock) {
        unSalarySlipLock(payedlock, "payedlock");
        
    }
    
    /**
     * An empty key or a missing map leaves the cache untouched. Otherwise only this key's entry is
     * removed and the map is put back under the same tag.
     */
    public static void unSalarySlipLock(String lockKey,String lockTag) {
        if (SWCStringUtils.isNotEmpty(lockKey)) {
            ISWCAppCache appCache = SWCAppCache.get(lockTag);
            Map<String, String> map = (Map<String, String>) appCache.get(lockTag, Map.class);
            if (map != null) {
                map.remove(lockKey);
                appCache.put(lockTag, map);
            }
        }
    }
    
    /**
     * 根据权限获取过滤条件
     * 
     * @return
     */
    public static List<QFilter> getPermFilter() {

        List<QFilter> filters = new ArrayList<>(10);
        // A super user gets an empty list, meaning no permission restriction at all.
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return filters;
        }

        // 人力云授权单据类型 薪酬引擎功能点 功能点中文名称 薪酬引擎地址  核算表
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_caltablelist");
        QFilter orgFilter = null;
        // The org filter is added only when permitted orgs are returned. The admin-org and
        // employee-group filters are always added, whatever sets come back.
        if (permOrgResult.getHasPermOrgs() != null) {
            orgFilter = new QFilter("org", "in", permOrgResult.getHasPermOrgs());
            filters.add(orgFilter);
        }

        // 按管理组织拉过滤 人力云授权单据类型 薪酬引擎功能点 功能点中文名称 薪酬引擎地址  核算表
        Set<Long> adminOrgIds = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
        QFilter adminOrgFilter = new QFilter("adminorg", "in", adminOrgIds);
        filters.add(adminOrgFilter);

        // 按薪资核算方案核算人员范围 薪酬引擎功能点 功能点中文名称 核算表
        Set<Long> empgrpIds = SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", "hsas_caltablelist");
        QFilter empgrpFilter = new QFilter("salaryfilev.empgroup", "in", empgrpIds);
        filters.add(empgrpFilter);
        return filters;
    }

    /**
     * 组装过滤条件
     * 
     * @param qFilters
     * @param filters
     * @return
     */
    public static QFilter[] getQFilterArray(QFilter[] qFilters, List<QFilter> filters) {
        // The result holds the qFilters entries first, followed by the list entries in order.
        return (QFilter[]) ArrayUtils.addAll(qFilters, filters.toArray());
    }

    /**
     * 保存工资条发放记录
     * @param model
     */
    public static void saveSalarySlipReleaseRecord(IDataModel model) {
        //补充查询工资条方案信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipviewhis");
        DynamicObject viewObjct = (DynamicObject) model.getValue("salaryview");
        // Nothing is saved when no display scheme is selected.
        if (viewObjct != null) {
            QFilter filter = new QFilter("bo", "=", viewObjct.get("id"));
            // Looks up the history row whose bo is the chosen scheme, limited to data status 1, 2
            // or 0, to get the scheme version id.
            filter.and(new QFilter("datastatus", "in", new String[] { "1", "2", "0" }));
            DynamicObject viewV = helper.queryOriginalOne("id", new QFilter[] { filter });
            helper = new SWCDataServiceHelper("hsas_releasesalsliprecord");
            DynamicObject object = helper.generateEmptyDynamicObject();
            Date operateDate = new Date();
            object.set("salaryview", model.getValue("salaryview"));
            // The record stores both the scheme and that version id, tying the release to the
            // scheme version that was in force.
            object.set("salaryviewv", viewV.get("id"));
            object.set("caption", model.getValue("caption"));
            object.set("remark", model.getValue("remark"));
            // Creator and modifier are both the current user, and both timestamps share one Date
            // so they match exactly.
            object.set("creator", RequestContext.get().getUserId());
            object.set("modifier", RequestContext.get().getUserId());
            object.set("createtime", operateDate);
            object.set("modifytime", operateDate);
            helper.saveOne(object);
        }
    }

    /**
     * 获取查询条件过滤数据
     * @param taskIdList
     * @param isPayUnCreate
     * @param isPayCreate
     * @return
     */
    public static List<QFilter> getQFilterData(List<Long> taskIdList, boolean isPayUnCreate, boolean isPayCreate, boolean isFirst,
            boolean isRepeat, List<Long> calList) {
        List<QFilter> filters = new ArrayList<>(10);
        // caltask.id
        QFilter calTableFilter = new QFilter("caltask.id", "in", taskIdList);
        filters.add(calTableFilter);

        // An explicit list of record ids replaces the permission filters, so those ids are not
        // checked again against the user's orgs.
        if (calList != null) {
            QFilter calIdsFilter = new QFilter("id", "in", calList);
            filters.add(calIdsFilter);
        } else {
            filters.addAll(getPermFilter());
        }
        // 核算状态为 APPROVAL 或 APPROVALED
        QFilter calstateFilter = new QFilter("calstate", "=", CalStateEnum.APPROVAL.getCode());
        // Only records in APPROVAL or APPROVALED calculation state qualify.
        calstateFilter.or(new QFilter("calstate", "=", Integer.valueOf(CalStateEnum.APPROVALED.getCode())));
        filters.add(calstateFilter);

        //按工资条状态过滤
        if (isFirst && !isRepeat) {
            //发布页面，只选首发
            QFilter salaryFirstFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASEFAILED.getCode());
            salaryFirstFilter.or(new QFilter("salarystatus", "=", ReleaseStateEnum.UNRELEASE.getCode()));
            filters.add(salaryFirstFilter);
        } else if (isRepeat && !isFirst) {
            //重复发放页面，只选重发
            QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RECOVERED.getCode());
            salaryFilter.or(new QFilter("salarystatus", "=", ReleaseStateEnum.INVALID.getCode()));
            filters.add(salaryFilter);
        } else if (isFirst && isRepeat) {
            // 重发工资条 和发布工资条 页面 都调用该方法, 查询数据 区别 就是 查询 核算表时，工资条状态 添加不同条件
            QFilter salaryFilter = new QFilter("salarystatus", "in", Arrays.asList(array));
            filters.add(salaryFilter);
        }
        //若存在未生成的发放明细，核算记录不允许选择
        if (isPayUnCreate) {
            QFilter uncreateFilter = new QFilter("paystate", "!=", PayStateEnum.UNCREATE.getCode());
            filters.add(uncreateFilter);
        }
        //若存在未发放完成的明细，核算记录不允许选择
        if (isPayCreate) {
            QFilter unpayFilter = new QFilter("paystate", "!=", PayStateEnum.CREATEDBILL.getCode());
            unpayFilter.and(new QFilter("paystate", "!=", PayStateEnum.PAYING.getCode()));
            unpayFilter.and(new QFilter("paystate", "!=", PayStateEnum.UNPAY.getCode()));
            filters.add(unpayFilter);
        }

        return filters;
    }

    /**
     * 是否填写了工资条标题和工资条方案
     * @param model
     * @param view
     * @return
     */
    public static boolean checkValue(IDataModel model, IFormView view) {
        DynamicObject dyObj = (DynamicObject) model.getDataEntity();
        DynamicObject salaryView = dyObj.getDynamicObject("salaryview");
        String caption = dyObj.getString("caption");

        boolean isLegal = true;
        // Both checks always run, so a missing caption and a missing scheme each show their own
        // message. The result is false if either is missing.
        if (StringUtils.isEmpty(caption)) {
            String msg = ResManager.loadKDString("请填写 “工资条标题”", "PaySalarySlipHelper_7", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            isLegal = false;
        }

        if (salaryView == null) {
            String msg = ResManager.loadKDString("请填写 “工资条显示方案”", "PaySalarySlipHelper_6", "swc-hsas-business", new Object[0]);
            view.showErrorNotification(msg);
            isLegal = false;
        }
        return isLegal;
    }

    /**
     * model 转换成DTO
     * @param dyObj
     * @return
     */
    public static CalSalarySlipViewDTO getCalSalarySlipViewDTO(DynamicObject dyObj) {
        // Reads scheme fields through dotted paths on the salaryview reference, so that reference
        // must be loaded with these properties.
        Long salaryViewId = dyObj.getLong("salaryview.id");
        Long salaryviewvId = dyObj.getLong("salaryview.vid");
        int invalidDay = dyObj.getInt("salaryview.validduration");
        Boolean isunlimited = dyObj.getBoolean("salaryview.isunlimited");
        // Unlimited validity, or a duration of -1, gives the fixed far end date; any other
        // duration is counted in days from now.
        Date invalidDate = getInvalidDate(invalidDay, isunlimited);
        String caption = dyObj.getString("caption");
        String remark = dyObj.getString("remark");

        Boolean ispushnotify = dyObj.getBoolean("salaryview.ispushnotify");

        List<CalSalarySlipMSGDTO> msgdtos = new ArrayList(10);
        //消息体集合
        if (ispushnotify) {
            List<Long> msgIds = new ArrayList<>();
            // Collects the message template ids from the multi-select field through
            // fbasedataid_id, then reads each template's channel.
            DynamicObjectCollection msgs = dyObj.getDynamicObjectCollection("salaryview.msgtemplate");
            for (DynamicObject msg : msgs) {
                Long id = msg.getLong("fbasedataid_id");
                msgIds.add(id);
            }

            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            QFilter filter = new QFilter("id", "in", msgIds);
            DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[] { filter });

            //组装消息数据
            for (DynamicObject msg : query) {
                String channel = msg.getString("msgchannel");
                String msgscene = "hsas_releasesalaryslip";
                CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
                msgdto.setNotifyType(channel);
                msgdto.setTplScenel(msgscene);
                msgdtos.add(msgdto);
            }
        }
        return new CalSalarySlipViewDTO(salaryViewId, salaryviewvId, caption, remark, invalidDate, msgdtos);
    }

    /**
     * 根据失效日期转换成Date
     * @param invalidDay
     * @return
     */
    public static Date getInvalidDate(int invalidDay, Boolean isunlimited) {
        // isunlimited overrides any duration by forcing the -1 sentinel, so the check below treats
        // both cases the same.
        if (isunlimited) {
            invalidDay = -1;
        }
        if (invalidDay == -1) {
            String dataString = "2099-12-31 23:59:59";
            try {
                return SWCDateTimeUtils.parseDate(dataString);
            } catch (ParseException e) {
                LOG.error("datetime convert error");
            }
        }

        // Example: invalidDay 30 gives the current moment plus 30 days.
        return SWCDateTimeUtils.addDay(new Date(), invalidDay);
    }

    /**
     * 工资条内容放进缓存
     * @param view
     * @param dto
     * @param useView
     */
    public static void setDataToPageCache(IFormView view, CalSalarySlipViewDTO dto, Boolean useView) {
        // The DTO goes under view and the flag under useoldview, keys that the consuming page
        // reads back.
        SWCPageCache cache = new SWCPageCache(view);
        cache.put(VIEW, dto);
        cache.put(USEOLDVIEW, useView);
    }

    /**
     * 从缓存读取加密参数设置到工资条DTO
     */
    public static void setCalSalarySlipView(IFormView view, CalSalarySlipViewDTO dto) {
        SWCPageCache cache = new SWCPageCache(view);
        // These values come only from checkEncrypt on the same view, so that check must run before
        // this call.
        String encryptlevel = (String) cache.get("encryptlevel", String.class);
        String encrypttype = (String) cache.get("encrypttype", String.class);
        dto.setEncryptLevel(encryptlevel);
        dto.setEncryptType(encrypttype);
    }

    /**
     * 调用工资条发放服务
     * @param calSalarySlipViewDTO
     * @param taskIdList
     * @param calList
     * @param isUseOldView
     * @param isPayUnCreate
     * @param isPayCreate
     * @param payingLock
     * @param payedLock
     */
    public static void releaseSalarySlip(CalSalarySlipViewDTO calSalarySlipViewDTO, List<Long> taskIdList, List<Long> calList, Boolean isUseOldView,
            Boolean isPayUnCreate, Boolean isPayCreate, String payingLock, String payedLock) {

        CalSalarySlipService salarySlipService = new CalSalarySlipService();
        // All arguments, including the paying and payed lock keys, are bundled into one operation
        // DTO for the service.
        CalSalarySlipOperationDTO dto = new CalSalarySlipOperationDTO(calSalarySlipViewDTO, taskIdList, calList, isUseOldView, isPayUnCreate,
                isPayCreate, payingLock, payedLock);
        // Any exception is logged and swallowed, so the caller gets no failure signal from this
        // method.
        try {
            salarySlipService.sendSalarySlip(dto);
        } catch (Exception e) {
            LOG.error("release salaryslip error" + e);
        }

    }

    /**
     * 调用工资条召回服务
     * @param taskIdList
     * @param calList
     * @param recoverLock
     */
    public static  void recoverSalarySlip(List<Object> taskIdList, List<Long> calList,String recoverLock) {

        CalSalarySlipService salarySlipService = new CalSalarySlipService();

        // As with release, failures from the recovery service are only logged and never rethrown.
        try {
            salarySlipService.recoverSalarySlip(taskIdList, calList,recoverLock);
        } catch (Exception e) {
            LOG.error("recover salaryslip error" + e);
        }

    }

}
