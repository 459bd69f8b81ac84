/*
 * Keeps two pairs of records in step. Employee position records (hsas_empposinfo) feed the person
 * record (hsas_person), and transfer records (hsas_empposorgrel) feed the salary file
 * (hsas_salaryfile) and are copied back into position records and their entries.
 * isTheLatestEmpPosInfo decides which record counts as latest, and only a record that wins that
 * test is written into the person's or salary file's pointer fields. When a newer record wins, the
 * previous primary record with no end date gets an end date of the new start date minus one day,
 * and a new history version is saved before the update so that its vid matches. Two helpers also
 * build a change description from nested form views and load personal info fields.
 */
package kd.swc.hsas.business.person;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬福利云-人员管理-员工任职信息同步，同时涉及员工任职信息、员工调岗信息
 *
 * 1. 新增员工任职信息时，如果新增的是此人的最新任职信息，则把信息同步到人员表上，
 *    员工入职时并将前一个主任职信息的截止时间更新为【新增的任职信息的开始时间-1】
 * 2. 编辑员工任职信息时，如果是最新的信息，则更新人员任职信息
 * 2.1 编辑任职信息时，如果是主任职，修改之前主任职的截止时间
 */
public class EmpPosInfoSyncHelper {

    /**
     * 更新前一个任职信息的截止时间(任职时间记录)，并同步人员信息（新增员工任职信息时使用）
     * @param empPosInfoEntDyobj：    员工任职信息（新增时使用）
     */
    public static void updateSecEmpPosInfoAndPersonWhenAddNewEmpPosInfo(DynamicObject empPosInfoEntDyobj) {

        // The incoming object is a position entry; its parent position record is read from the
        // empposinfo field, and nothing happens unless that is a DynamicObject.
        Object empPosInfoObj = empPosInfoEntDyobj.get("empposinfo");
        if(null != empPosInfoObj && empPosInfoObj instanceof DynamicObject) {

            // 员工任职信息
            SWCDataServiceHelper empPosInfoServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
            // The parent is reloaded by id so that person.id, isprimary and the dates come from
            // the database rather than from the reference held on the entry.
            DynamicObject empPosInfoDyobj = empPosInfoServiceHelper.queryOne(((DynamicObject) empPosInfoObj).get("id"));
            String personId = empPosInfoDyobj.getString("person.id");

            if(!SWCStringUtils.isEmpty(personId)) {

                // 查询人员档案
                SWCDataServiceHelper personServiceHelper = new SWCDataServiceHelper("hsas_person");
                // Loads only the person's pointer fields and the current position's primary flag
                // and dates, which are enough for the latest-record comparison.
                DynamicObject personDyobj = getPersonDyobjWithEmpPosInfoAndEntInfo(personServiceHelper, null, personId);

                // 存在人员档案
                updateSecEmpPosInfoAndPersonWhenPersonDyobjExist(personDyobj, empPosInfoServiceHelper, empPosInfoDyobj, personServiceHelper, empPosInfoEntDyobj);
            }
        }
    }

    // 新增员工任职信息时，更新之前的任职信息和人员信息
    private static void updateSecEmpPosInfoAndPersonWhenPersonDyobjExist(DynamicObject personDyobj, SWCDataServiceHelper empPosInfoServiceHelper, DynamicObject empPosInfoDyobj, SWCDataServiceHelper personServiceHelper, DynamicObject empPosInfoEntDyobj) {

        if (null != personDyobj) {

            // Loads the position record the person currently points to. If the person has no
            // pointer, this is expected to yield null, and then nothing is updated.
            DynamicObject dbEmpPosInfoDyobj = empPosInfoServiceHelper.queryOne(personDyobj.get("empposinfo.id"));

            // 最新的员工任职信息对象
            if (null != personDyobj && null != dbEmpPosInfoDyobj
                    && isTheLatestEmpPosInfo(empPosInfoDyobj, dbEmpPosInfoDyobj)) {

                // The status is read from the entry being added, not from the person record. With
                // any status other than "C", the previous record keeps its end date, but the
                // person is still repointed to the new record when it wins.
                String personStatus = empPosInfoEntDyobj.getString("person.status");
                // 员工进行入职，才更新之前的任职信息
                if(SWCStringUtils.equals(personStatus, "C")) {

                    // 更新之前的主任职信息
                    updateTheSecEmpPosInfo(empPosInfoDyobj, dbEmpPosInfoDyobj);
                }

                // 更新最新员工任职信息到人员档案
                updateTheLatestEmpPosInfoIntoPerson(personServiceHelper, empPosInfoDyobj, empPosInfoEntDyobj.get("id"), personDyobj);
            }
        }

    }


    /**
     * 更新员工任职信息，以及更前一个任职信息的截止时间（编辑员工任职信息时使用）
     * @param empPosInfoDyobj：    员工任职信息（编辑时使用）
     */
    public static void updateSecEmpPosInfoAndPersonWhenModifyEmpPosInfo(DynamicObject empPosInfoDyobj) {

        // Runs after a position record has been edited. It does nothing when the record has no
        // person.
        String personId = empPosInfoDyobj.getString("person.id");
        if(!SWCStringUtils.isEmpty(personId)) {

            // 查询人员档案
            SWCDataServiceHelper personServiceHelper = new SWCDataServiceHelper("hsas_person");
            SWCDataServiceHelper empPosInfoServiceHelper = new SWCDataServiceHelper("hsas_empposinfo");
            DynamicObject personDyobj = getPersonDyobjWithEmpPosInfoAndEntInfo(personServiceHelper, empPosInfoDyobj, personId);

            if(null != personDyobj) {
                // The argument order differs from the add-flow overload with the same name. Java
                // picks this one by its four parameter types.
                updateSecEmpPosInfoAndPersonWhenPersonDyobjExist(empPosInfoDyobj, personDyobj, personServiceHelper, empPosInfoServiceHelper);
            }
        }
    }

    // 修改员工任职信息时，更新之前的任职信息和人员信息
    private static void updateSecEmpPosInfoAndPersonWhenPersonDyobjExist(DynamicObject empPosInfoDyobj, DynamicObject personDyobj, SWCDataServiceHelper personServiceHelper, SWCDataServiceHelper empPosInfoServiceHelper) {

        // Ids are compared as strings, so a record that is already the person's current one goes
        // to the else branch.
        if(!SWCStringUtils.equals(empPosInfoDyobj.getString("id"), personDyobj.getString("empposinfo.id"))) {

            // 员工数据中放置的最新员工任职信息
            DynamicObject dbEmpPosInfoDyobj = empPosInfoServiceHelper.queryOne(personDyobj.get("empposinfo.id"));

            // Here the edited record is a different record from the current one. If it beats the
            // stored current record, the current one is closed and the person is repointed to the
            // edited record.
            if(null != dbEmpPosInfoDyobj && isTheLatestEmpPosInfo(empPosInfoDyobj, dbEmpPosInfoDyobj)) {

                // 更新之前的主任职信息
                updateTheSecEmpPosInfo(empPosInfoDyobj, dbEmpPosInfoDyobj);

                // 更新最新员工任职信息到人员档案
                updateTheLatestEmpPosInfoIntoPerson(personServiceHelper, empPosInfoDyobj, null, personDyobj);
            }
        }else {

            // 是否是最新的的任职信息
            DynamicObject dbEmpPosInfoDyobj = getDBLatestEmpPosInfo(empPosInfoServiceHelper, personDyobj, empPosInfoDyobj);

            // The edited record is the current one, so the best of the person's other records is
            // compared against it. For example, if the edit turned the current record non-primary
            // while another primary record exists, that other record wins and the person is
            // repointed to it. In this branch no end date is changed.
            if(null != dbEmpPosInfoDyobj && isTheLatestEmpPosInfo(dbEmpPosInfoDyobj, empPosInfoDyobj)) {

                updateTheLatestEmpPosInfoIntoPerson(personServiceHelper, dbEmpPosInfoDyobj, null, personDyobj);

            }
        }
    }


    /**
     * 查询人员档案及员工任职信息及其分录
     * @param personServiceHelper
     * @param personId
     */
    private static DynamicObject getPersonDyobjWithEmpPosInfoAndEntInfo(SWCDataServiceHelper personServiceHelper,
                                                                        DynamicObject empPosInfoDyobj, String personId) {

        // Filters on the person id and returns a single row or null.
        QFilter qFilter = new QFilter("id", "=", personId);
        return personServiceHelper.queryOne("empposinfo.id, empposinfo.isprimary, empposinfo.posstartdate," +
                " empposinfo.posenddate, empposinfoent.id", new QFilter[]{qFilter});
    }

    /**
     * 获取当前的人员最新员工任职信息，使用更改人员信息中的员工任职信息时使用
     * @param empPosInfoServiceHelper
     * @param personDyobj
     * @param empPosInfoDyobj
     * @return
     */
    private static DynamicObject getDBLatestEmpPosInfo(SWCDataServiceHelper empPosInfoServiceHelper,
                                                       DynamicObject personDyobj, DynamicObject empPosInfoDyobj) {

        // Excludes the record being edited, so the result is the best alternative to it.
        QFilter qFilter = new QFilter("person.id", "=", personDyobj.get("id"));
        qFilter.and(new QFilter("id", "!=", empPosInfoDyobj.get("id")));
        // Sorting by start date descending makes the first primary record in the loop the most
        // recently started primary record.
        DynamicObject[] dbEmpPosInfoDyobjs = empPosInfoServiceHelper.query("id, isprimary, posstartdate, posenddate", new QFilter[]{qFilter}, "posstartdate desc");

        for (DynamicObject dbEmpPosInfoDyobj : dbEmpPosInfoDyobjs) {

            // 最新的主任职信息
            if(dbEmpPosInfoDyobj.getBoolean("isprimary")) {
                return dbEmpPosInfoDyobj;
            }
        }

        // 没有主任职则取最新的一条，没有其他任职信息则返回空
        return dbEmpPosInfoDyobjs.length > 0 ? dbEmpPosInfoDyobjs[0] : null;
    }

    /**
     * 更改之前的主任职信息记录截止时间 = 当前主任职信息记录开始时间 - 1
     * @param currEmpPosInfo:   当前的进行更改/新增的任职信息
     * @param dbEmpPosInfo:     需要更新的任职信息
     */
    public static void updateTheSecEmpPosInfo(DynamicObject currEmpPosInfo, DynamicObject dbEmpPosInfo) {

        // 必须是主任职分录 && 截至日期为空
        if (dbEmpPosInfo.getBoolean("isprimary") && null == dbEmpPosInfo.getDate("posenddate")) {

            // Precondition: the current record must have a start date, or setTime fails on null.
            // Calendar.add rolls across months, so a start on the 1st gives the last day of the
            // previous month as the end date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currEmpPosInfo.getDate("posstartdate"));
            // 截止日期 = 新增的任职时间开始时间 - 1
            calendar.add(Calendar.DATE, -1);
            dbEmpPosInfo.set("posenddate", calendar.getTime());
            // 处理旧的历史版本后生成新版本
            PersonHelper.abandonHisDataStatus("hsas_empposinfo", dbEmpPosInfo.getLong("id"));
            Long vid = SWCHisBaseDataHelper.createAndSaveBaseDataHis(dbEmpPosInfo, true);
            // The record's vid is set to the new history version before the record itself is
            // saved, so the saved row references the version that holds its current values.
            dbEmpPosInfo.set("vid", vid);
            SaveServiceHelper.update(dbEmpPosInfo);
        }
    }

    /**
     * 同步人档信息字段（最新的员工任职信息记录）
     * 拿最新的员工任职信息，更新人员档案的【员工任职信息】分录
     * @param serviceHelper:        人员数据服务帮助
     * @param empPosInfoDyobj:      员工任职信息
     * @param empPosInfoEntId:      员工任职信息任职记录
     * @param personDyobj:          人员档案
     */
    public static void updateTheLatestEmpPosInfoIntoPerson(SWCDataServiceHelper serviceHelper,
                                                     DynamicObject empPosInfoDyobj, Object empPosInfoEntId,
                                                           DynamicObject personDyobj) {

        // A null entry id means the caller has no entry at hand. One entry of that position record
        // is then looked up, and if none exists, empposinfoent is set to null.
        if(null == empPosInfoEntId) {

            empPosInfoEntId = getLastestEmpPosInfoEntId(empPosInfoDyobj);
        }

        // 更新人员的员工任职信息和员工任职信息分录
        personDyobj.set("empposinfo", empPosInfoDyobj.get("id"));
        personDyobj.set("empposinfoent", empPosInfoEntId);
        // The update always runs, even when the person already points to this record.
        serviceHelper.updateOne(personDyobj);
    }


    /**
     * 存在（将要）更新到人员档案的员工任职信息对象
     * @param empPosInfoDyobj:      员工任职信息
     * @return                      员工任职信息分录ID
     */
    public static Object getLastestEmpPosInfoEntId(DynamicObject empPosInfoDyobj) {

        // Returns the id of whichever entry queryOne yields for that position record, or null when
        // it has none.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfoent");
        QFilter qFilter = new QFilter("empposinfo.id", "=", empPosInfoDyobj.get("id"));
        DynamicObject empPosInfoEntDyobj = serviceHelper.queryOne(new QFilter[]{qFilter});
        if(null != empPosInfoEntDyobj) {
            return empPosInfoEntDyobj.get("id");
        }
        return null;
    }

    /**
     * 校验目标员工任职是否是最新的信息
     * 如果是主任职：
     * 1. 对比的任职信息也是主任职时，开始日期不早于其开始日期返回true，否则为false
     * 2. 对比的任职信息不是主任职，返回true
     *
     * 如果不是主任职：
     * 1. 对比的任职信息是主任职，返回false
     * 2. 否则开始日期不早于其开始日期返回true，否则为false
     *
     * @param targetEmpPosInfo:    目标员工任职信息
     * @param empPosInfo:           对比的员工任职信息
     * @return                      true:   目标员工任职信息  == 最新的任职员工信息
     *                              false： 目标员工任职信息 != 最新的任职信息
     */
    public static boolean isTheLatestEmpPosInfo(DynamicObject targetEmpPosInfo, DynamicObject empPosInfo) {

        // 目标员工任职信息是主任职
        if(targetEmpPosInfo.getBoolean("isprimary")) {
            // Results: primary against non-primary gives true, and non-primary against primary
            // gives false. When both flags are equal, the start dates decide, and an equal start
            // date counts as latest. For example, two primary records starting on the 10th and the
            // 12th give false for the one starting on the 10th.
            return isTheLatestEmpPosInfoWhenIsPrimary(targetEmpPosInfo, empPosInfo);

            // 目标员工任职信息不是主任职
        }else {
            return isTheLatestEmpPosInfoWhenNotPrimary(targetEmpPosInfo, empPosInfo);
        }

    }

    // 目标员工任职信息不是主任职
    private static boolean isTheLatestEmpPosInfoWhenNotPrimary(DynamicObject currEmpPosInfo, DynamicObject dbEmpPosInfo) {

        // A non-primary record can never beat a primary one.
        if(!dbEmpPosInfo.getBoolean("isprimary")) {

            // 当前的开始日期 >= 查询最新的开始日期，则返回true，否则返回false
            if(!currEmpPosInfo.getDate("posstartdate").before(dbEmpPosInfo.getDate("posstartdate"))) {
                return true;
            }
            return false;
        }
        return false;
    }


    // 目标员工任职信息是主任职
    private static boolean isTheLatestEmpPosInfoWhenIsPrimary(DynamicObject currEmpPosInfo, DynamicObject dbEmpPosInfo) {

        if(dbEmpPosInfo.getBoolean("isprimary")) {

            // 当前的开始日期 >= 查询最新的开始日期，则返回true，否则返回false
            if(!currEmpPosInfo.getDate("posstartdate").before(dbEmpPosInfo.getDate("posstartdate"))) {
                return true;
            }
            return false;

        }else {

            // A primary record always beats a non-primary one, whatever the dates.
            return true;
        }
    }

    /**
     * 更新前一个任职时间记录（新增员工调岗信息时使用）
     * @param empPosOrgRelEntDyobj
     */
    public static void updateSecEmpPosOrgRelAndSalaryFileWhenAddNewEmpPosOrgRel(DynamicObject empPosOrgRelEntDyobj) {

        // 员工调岗信息
        DynamicObject empPosOrgRelDyobj = empPosOrgRelEntDyobj.getDynamicObject("empposorgrel");
        // Reads the parent transfer record from the new transfer entry. It stops when there is no
        // parent or the parent has no salary file.
        if(null != empPosOrgRelDyobj) {
            String salaryFileId = empPosOrgRelDyobj.getString("salaryfile.id");
            if(!SWCStringUtils.isEmpty(salaryFileId)) {

                SWCDataServiceHelper salaryFileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                DynamicObject salaryFileDyobj = getSalaryFileWithEmpPosOrgRelAndEntInfo(salaryFileServiceHelper, salaryFileId);

                if(null != salaryFileDyobj) {

                    updateSecEmpPosOrgRelAndSalaryFileWhenSalaryFileDyobjExist(salaryFileDyobj, empPosOrgRelDyobj, empPosOrgRelEntDyobj, salaryFileServiceHelper);
                }

            }
        }

    }

    /**
     * This is the add-flow counterpart of the transfer modify flow. The salary file's empposinfo
     * field is resolved against the transfer entity, so it holds the salary file's current
     * transfer record.
     */
    private static void updateSecEmpPosOrgRelAndSalaryFileWhenSalaryFileDyobjExist(DynamicObject salaryFileDyobj,
                                                                                   DynamicObject empPosOrgRelDyobj,
                                                                                   DynamicObject empPosOrgRelEntDyobj,
                                                                                   SWCDataServiceHelper salaryFileServiceHelper) {

        // 员工调岗信息
        SWCDataServiceHelper empPosOrgRelServiceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
        // The id stored on the salary file is loaded from hsas_empposorgrel. If no such transfer
        // record exists, queryOne gives null and nothing is updated.
        DynamicObject dbEmpPosOrgRelDyobj = empPosOrgRelServiceHelper.queryOne(salaryFileDyobj.get("empposinfo.id"));

        // 最新的员工任职信息对象
        if(null != dbEmpPosOrgRelDyobj && isTheLatestEmpPosInfo(empPosOrgRelDyobj, dbEmpPosOrgRelDyobj)) {

            // 更新之前的员工调岗信息的任职时间和员工任职信息时间
            updateTheSecEmpPosOrgRelAndPersonEmpPosInfo(empPosOrgRelDyobj, dbEmpPosOrgRelDyobj, empPosOrgRelServiceHelper);

            // 更新最新的员工调岗信息到薪资档案
            updateTheLatestEmpPosOrgRelIntoSalaryFile(salaryFileServiceHelper, empPosOrgRelDyobj,
                    empPosOrgRelEntDyobj.get("id"), salaryFileDyobj);
        }
    }

    /**
     * 更新修改的员工任职信息所对应的记录，以及之前的时间记录记录（编辑员工调岗信息时调用）
     * @param empPosOrgRelDyobj:    员工调岗信息（编辑）
     */
    public static void updateSecEmpPosOrgRelAndSalaryFileWhenModifyEmpPosOrgRel(DynamicObject empPosOrgRelDyobj) {

        // Runs after a transfer record has been edited. It does nothing when the record has no
        // salary file.
        String salaryFileId = empPosOrgRelDyobj.getString("salaryfile.id");

        if(!SWCStringUtils.isEmpty(salaryFileId)) {

            // 查询薪资档案
            SWCDataServiceHelper salaryFileServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
            DynamicObject salaryFileDyobj = getSalaryFileWithEmpPosOrgRelAndEntInfo(salaryFileServiceHelper, salaryFileId);

            if(null != salaryFileDyobj) {
                updateSecEmpPosOrgRelAndSalaryFileWhenSalryFileDyobjExist(empPosOrgRelDyobj, salaryFileDyobj, salaryFileServiceHelper);
            }
        }
    }

    private static void updateSecEmpPosOrgRelAndSalaryFileWhenSalryFileDyobjExist(DynamicObject empPosOrgRelDyobj,
                                                                                  DynamicObject salaryFileDyobj,
                                                                                  SWCDataServiceHelper salaryFileServiceHelper) {

        // 获取最新员工调岗信息对象
        SWCDataServiceHelper empPosOrgRelServiceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
        // This is the transfer record the salary file currently points to. It is loaded before the
        // branch because both paths use it.
        DynamicObject dbEmpPosOrgRelDyobj = empPosOrgRelServiceHelper.queryOne(salaryFileDyobj.get("empposinfo.id"));

        if(!SWCStringUtils.equals(empPosOrgRelDyobj.getString("id"), salaryFileDyobj.getString("empposinfo.id"))) {

            // 更新之前的员工调岗信息的任职时间（调岗信息页面的时间）
            updateSecEmpPosOrgRelAndSalaryFile(empPosOrgRelDyobj, salaryFileDyobj, dbEmpPosOrgRelDyobj, salaryFileServiceHelper, empPosOrgRelServiceHelper);

        }else {
            // The edited record is the salary file's current one, so only the record loaded above
            // is passed on.
            updateEmpPosOrgRelAndSalaryFile(dbEmpPosOrgRelDyobj, salaryFileDyobj, salaryFileServiceHelper, empPosOrgRelServiceHelper);
        }

    }

    // 修改的任职信息就是最新的任职信息
    private static void updateEmpPosOrgRelAndSalaryFile(DynamicObject dbEmpPosOrgRelDyobj,
                                                     DynamicObject salaryFileDyobj,
                                                     SWCDataServiceHelper salaryFileServiceHelper,
                                                     SWCDataServiceHelper empPosOrgRelServiceHelper) {

        // 更新员工任职信息
        updateEmpPosInfo(dbEmpPosOrgRelDyobj);

        // 获取人员调岗信息中的最新任职记录
        DynamicObject dbLatestEmpPosOrgRelDyobj = getDBLatestEmpPosOrgRel(empPosOrgRelServiceHelper, salaryFileDyobj, dbEmpPosOrgRelDyobj);

        // Repoints only when another transfer record on the same salary file beats the current
        // one. Otherwise the salary file keeps pointing to the edited record.
        if(null != dbLatestEmpPosOrgRelDyobj && isTheLatestEmpPosInfo(dbLatestEmpPosOrgRelDyobj, dbEmpPosOrgRelDyobj)) {

            // 更新最新的员工调岗信息到薪资档案中
            updateTheLatestEmpPosOrgRelIntoSalaryFile(salaryFileServiceHelper, dbLatestEmpPosOrgRelDyobj, null, salaryFileDyobj);

            // The winning transfer record's position record is taken as the person's latest
            // position. The person is updated only if it points elsewhere and that position record
            // has an entry.
            updateTheLatestEmpPosInfoAndEntIntoPerson(dbLatestEmpPosOrgRelDyobj.getDynamicObject("empposinfo"));
        }
    }

    private static void updateSecEmpPosOrgRelAndSalaryFile(DynamicObject dbEmpPosOrgRelDyobj, DynamicObject salaryFileDyobj,
                                                           DynamicObject empPosOrgRelDyobj,
                                                           SWCDataServiceHelper salaryFileServiceHelper, SWCDataServiceHelper empPosOrgRelServiceHelper) {

        // 同步任职信息
        DynamicObject updateEmpPosInfoDyobj = updateEmpPosInfo(dbEmpPosOrgRelDyobj);

        // 当前修改的任职信息是最新的任职信息
        if (null != salaryFileDyobj.getDynamicObject("empposinfo")
                && isTheLatestEmpPosInfo(dbEmpPosOrgRelDyobj, salaryFileDyobj.getDynamicObject("empposinfo"))) {

            // 更新之前的员工调岗信息的任职时间和员工任职信息时间
            updateTheSecEmpPosOrgRelAndPersonEmpPosInfo(dbEmpPosOrgRelDyobj, empPosOrgRelDyobj, empPosOrgRelServiceHelper);

            // 更新最新的员工调岗信息到薪资档案
            updateTheLatestEmpPosOrgRelIntoSalaryFile(salaryFileServiceHelper, dbEmpPosOrgRelDyobj, null, salaryFileDyobj);

            // This is null when the transfer record has no position record, and then the person is
            // not touched.
            if(null != updateEmpPosInfoDyobj) {
                // 更新最新的员工任职信息 & 人员档案的员工任职信息分录
                updateTheLatestEmpPosInfoAndEntIntoPerson(updateEmpPosInfoDyobj);
            }
        }
    }

    // 更新员工任职信息
    private static DynamicObject updateEmpPosInfo(DynamicObject dbEmpPosOrgRelDyobj) {

        // This null-safe wrapper casts the result of updateOne back to a DynamicObject.
        if(null != dbEmpPosOrgRelDyobj) {
            DynamicObject updateEmpPosInfoDyobj = (DynamicObject) updatePersonEmpPosInfo(dbEmpPosOrgRelDyobj);
            return updateEmpPosInfoDyobj;
        }
        return null;
    }

    /**
     * 获取当前人员调岗信息中最后一次的调岗信息（主任职），不存在则返回最后一个次任职记录
     * @param empPosOrgRelServiceHelper
     * @param salaryFileDyobj
     * @param empPosOrgRelDyobj
     * @return
     */
    private static DynamicObject getDBLatestEmpPosOrgRel(SWCDataServiceHelper empPosOrgRelServiceHelper,
                                                  DynamicObject salaryFileDyobj, DynamicObject empPosOrgRelDyobj) {

        // Only transfer records of the same salary file are considered, excluding the one being
        // compared, and all fields of the entity are loaded.
        QFilter qFilter = new QFilter("salaryfile.id", "=", salaryFileDyobj.get("id"));
        qFilter.and(new QFilter("id", "!=", empPosOrgRelDyobj.get("id")));
        List<String> fieldKeys = SWCSalaryFileServiceHelper.getEntityFields("hsas_empposorgrel");
        DynamicObject[] dbEmpPosInfoDyobjs = empPosOrgRelServiceHelper.query(SWCBaseUtils.join(fieldKeys, ","),
                new QFilter[]{qFilter}, "posstartdate desc");

        for (DynamicObject dbEmpPosInfoDyobj : dbEmpPosInfoDyobjs) {

            // 最新的主任职信息
            if (dbEmpPosInfoDyobj.getBoolean("isprimary")) {
                return dbEmpPosInfoDyobj;
            }
        }

        // 没有主任职则取最新的一条，没有其他调岗信息则返回空
        return dbEmpPosInfoDyobjs.length > 0 ? dbEmpPosInfoDyobjs[0] : null;
    }

    /**
     * 查询薪资档案
     * @param salaryFileServiceHelper
     * @param salaryFileId
     */
    private static DynamicObject getSalaryFileWithEmpPosOrgRelAndEntInfo(SWCDataServiceHelper salaryFileServiceHelper, String salaryFileId) {

        // This queryOne overload loads the salary file by its id with the listed fields, or gives
        // null when the id does not exist.
        return salaryFileServiceHelper.queryOne("empposinfo.id, empposinfo.isprimary," +
                " empposinfo.posstartdate, empposinfo.posenddate, empposinfoent.id", salaryFileId);
    }

    /**
     * 更新员工任职信息（人员信息）分录（员工任职信息中的分录）
     * @param empPosOrgRelEntDyobj
     */
    public static void syncEmpPosInfoEntWhenModifyEmpPosOrgRelEnt(DynamicObject empPosOrgRelEntDyobj, String opType) {

        // The field list comes from the entity's metadata, so fields added to the entity are
        // copied automatically unless they are listed in the switch below.
        List<String> fieldKeys = SWCSalaryFileServiceHelper.getEntityFields("hsas_empposinfoent");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfoent");

        // 员工任职信息
        QFilter qFilter = new QFilter("empposinfo.id", "=", empPosOrgRelEntDyobj.get("empposorgrel.empposinfo.id"));
        DynamicObject empPosInfoEntDyobj = serviceHelper.queryOne(SWCBaseUtils.join(fieldKeys, ","), new QFilter[]{qFilter});
        if(null != empPosInfoEntDyobj) {

            for (String fieldKey : fieldKeys) {

                // Audit, numbering, status, version and parent-link fields are kept from the
                // position entry. Every other field takes the value of the same-named field on the
                // transfer entry.
                switch (fieldKey) {
                    case "creator":
                    case "createtime":
                    case "status":
                    case "enable":
                    case "number":
                    case "name":
                    case "issyspreset":
                    case "ismodify":
                    case "vid":
                    case "empposinfo":
                    case "empposorgrel":
                        break;
                    default:
                        empPosInfoEntDyobj.set(fieldKey, empPosOrgRelEntDyobj.get(fieldKey));
                        break;
                }

            }
            BaseDataHistoryFacade facade = new BaseDataHistoryFacade(empPosInfoEntDyobj.getDataEntityType().getName());
            // The history copy is taken after the fields are set, so the new version carries the
            // new values. opType is passed through to the history save.
            DynamicObject newHisDynamicObject = facade.copyCurrDyToHisDy(empPosInfoEntDyobj);
            List<DynamicObject> hisDys = new ArrayList<>(1);
            hisDys.add(newHisDynamicObject);
            facade.batchSaveAndConfirmDataHis(hisDys, opType);

            // Unlike the other history paths here, vid is not updated on the entry before it is
            // saved.
            serviceHelper.updateOne(empPosInfoEntDyobj);
        }

    }

    /**
     * 更新人员任职信息
     * @param empPosOrgRelDyobj
     */
    public static Object updatePersonEmpPosInfo(DynamicObject empPosOrgRelDyobj) {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");
        // As in the entry sync, the list comes from entity metadata, so any new field is copied
        // unless excluded below.
        List<String> fieldKeys = SWCSalaryFileServiceHelper.getEntityFields("hsas_empposinfo");

        // 员工任职信息
        DynamicObject empPosInfoDyobj = serviceHelper.queryOne(empPosOrgRelDyobj.get("empposinfo.id"));
        if(null != empPosInfoDyobj) {

            for (String fieldKey : fieldKeys) {

                // Besides audit and version fields, the salary-file link and the employment dates
                // (entry, regular, quit and last work) are kept on the position record and never
                // overwritten by transfer values.
                switch (fieldKey) {
                    case "creator":
                    case "createtime":
                    case "status":
                    case "enable":
                    case "number":
                    case "name":
                    case "issyspreset":
                    case "ismodify":
                    case "vid":
                    case "salaryfile":
                    case "entrydate":
                    case "regulardate":
                    case "quitdate":
                    case "lastworkdate":
                    case "lastworkday":
                        break;
                    default:
                        empPosInfoDyobj.set(fieldKey, empPosOrgRelDyobj.get(fieldKey));
                        break;
                }

            }

            BaseDataHistoryFacade facade = new BaseDataHistoryFacade(empPosInfoDyobj.getDataEntityType().getName());
            DynamicObject newHisDynamicObject = facade.copyCurrDyToHisDy(empPosInfoDyobj);
            List<DynamicObject> hisDys = new ArrayList<>(1);
            hisDys.add(newHisDynamicObject);
            // The history version is saved with the "delete" operation type. vid is not changed on
            // the record.
            facade.batchSaveAndConfirmDataHis(hisDys, "delete");

            // Returns the result of updateOne, which callers cast to DynamicObject, or null when
            // the position record does not exist.
            return serviceHelper.updateOne(empPosInfoDyobj);
        }
        return null;
    }

    /**
     * 更新人员档案【员工任职信息】&&【员工任职信息分录】
     * @param empPosInfoDyobj
     */
    public static void updateTheLatestEmpPosInfoAndEntIntoPerson(DynamicObject empPosInfoDyobj) {

        String empPosInfoId = empPosInfoDyobj.getString("id");

        // 人员信息
        SWCDataServiceHelper personService = new SWCDataServiceHelper("hsas_person");
        // The person is found through the position record's person.id, so the argument must carry
        // that field.
        QFilter personFilter = new QFilter("id", "=", empPosInfoDyobj.get("person.id"));
        DynamicObject personDyobj = personService.queryOne("empposinfo, empposinfoent", new QFilter[]{personFilter});

        // When the person already points to this position record, nothing is written.
        if(null != personDyobj && !SWCStringUtils.equals(personDyobj.getString("empposinfo.id"), empPosInfoId)) {

            SWCDataServiceHelper empPosInfoEntService = new SWCDataServiceHelper("hsas_empposinfoent");
            QFilter empPosInfoEntFilter = new QFilter("empposinfo.id", "=", empPosInfoId);
            DynamicObject empPosInfoEntDyobj = empPosInfoEntService.queryOne("id, empposinfo.id", new QFilter[]{empPosInfoEntFilter});
            // Both pointers are set together, so the person is left unchanged when the position
            // record has no entry.
            if(null != empPosInfoEntDyobj) {

                // 更新任职信息&分录
                personDyobj.set("empposinfo", empPosInfoId);
                personDyobj.set("empposinfoent", empPosInfoEntDyobj.get("id"));
                personService.updateOne(personDyobj);
            }
        }
    }

    /**
     * 更新最新的员工调岗信息（薪资档案）
     * @param serviceHelper：           薪资档案服务帮助
     * @param empPosOrgRelDyobj：   员工调岗信息
     * @param empPosOrgRelEntId：   员工调岗信息分录ID
     */
    private static void updateTheLatestEmpPosOrgRelIntoSalaryFile(SWCDataServiceHelper serviceHelper,
                                                               DynamicObject empPosOrgRelDyobj,
                                                                  Object empPosOrgRelEntId, DynamicObject salaryFileDyobj) {

        // Nothing is written when the salary file already points to this transfer record.
        String empPosOrgRelId = empPosOrgRelDyobj.getString("id");
        // 薪资档案中的调岗信息不是当前的调岗信息
        if(!SWCStringUtils.equals(salaryFileDyobj.getString("empposinfo.id"), empPosOrgRelId)) {

            if (null == empPosOrgRelEntId) {

                // When no entry id was passed, an entry is taken from hsas_empposorgrelentry under
                // this transfer record. It may be null, and then empposinfoent is cleared.
                empPosOrgRelEntId = getLastestEmpPosOrgRelEntId(empPosOrgRelDyobj);
            }

            // 更新薪资档案的员工任职信息和员工任职信息分录
            salaryFileDyobj.set("empposinfo", empPosOrgRelId);
            salaryFileDyobj.set("empposinfoent", empPosOrgRelEntId);
            serviceHelper.updateOne(salaryFileDyobj);
        }

    }


    /**
     * 存在（将要）更新到薪资档案的员工调岗信息对象
     * @param empPosOrgRelDyobj:    员工调岗信息
     * @return                      员工调岗信息分录ID
     */
    private static Object getLastestEmpPosOrgRelEntId(DynamicObject empPosOrgRelDyobj) {

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrelentry");
        QFilter qFilter = new QFilter("empposorgrel.id", "=", empPosOrgRelDyobj.get("id"));
        // Returns the id of whichever entry queryOne yields for the transfer record, or null.
        DynamicObject empPosOrgRelEntDyobj = serviceHelper.queryOne(new QFilter[]{qFilter});
        if(null != empPosOrgRelEntDyobj) {
            return empPosOrgRelEntDyobj.get("id");
        }
        return null;
    }


    /**
     * 更改之前的任职时间，之前的任职信息为目标人员的主任职，之前的员工调岗信息的人员任职信息为目标人员的主任职
     * @param currEmpPosOrgRel:         当前的人员调岗信息
     * @param dbEmpPosInfo:             数据库的员工任职信息（任职信息分录）
     * @param empPosOrgRelServiceHelper:    员工调岗信息服务帮助
     */
    public static void updateTheSecEmpPosOrgRelAndPersonEmpPosInfo(DynamicObject currEmpPosOrgRel,
                                                             DynamicObject dbEmpPosInfo,
                                                             SWCDataServiceHelper empPosOrgRelServiceHelper) {

        // Only an open-ended primary record is closed. A record that already has an end date, or
        // is not primary, keeps its values.
        if(null != dbEmpPosInfo && dbEmpPosInfo.getBoolean("isprimary") && null == dbEmpPosInfo.getDate("posenddate")) {

            Calendar calendar = Calendar.getInstance();
            // The current record must have a start date. For example, a start on the 15th gives an
            // end on the 14th.
            calendar.setTime(currEmpPosOrgRel.getDate("posstartdate"));
            // 截止日期 = 新增的任职时间开始时间 - 1
            calendar.add(Calendar.DATE, -1);
            dbEmpPosInfo.set("posenddate", calendar.getTime());
            BaseDataHistoryFacade facade = new BaseDataHistoryFacade(dbEmpPosInfo.getDataEntityType().getName());
            DynamicObject newHisDynamicObject = facade.copyCurrDyToHisDy(dbEmpPosInfo);
            List<DynamicObject> hisDys = new ArrayList<>(1);
            hisDys.add(newHisDynamicObject);
            // History is saved with the "delete" operation type. The returned list supplies the
            // new version id.
            List<DynamicObject> newHisDys = facade.batchSaveAndConfirmDataHis(hisDys, "delete");

            // When no history version comes back, the record is not saved at all, and the new end
            // date stays only in memory.
            if(!CollectionUtils.isEmpty(newHisDys)) {

                // 每次更新都要更新一下历史数据
                dbEmpPosInfo.set("vid", newHisDys.get(0).get("id"));
                Object returnEmpPosOrgRelObj = empPosOrgRelServiceHelper.updateOne(dbEmpPosInfo);
                // The saved transfer record is passed on so that its end date is copied to the
                // linked position record.
                updateTheSecLatestPersonEmpPosInfo(returnEmpPosOrgRelObj);
            }
        }

    }

    /**
     * 更新之前主任职员工任职信息（同步截止时间）
     * @param returnEmpPosOrgRelObj
     */
    public static void updateTheSecLatestPersonEmpPosInfo(Object returnEmpPosOrgRelObj) {

        if(null != returnEmpPosOrgRelObj) {

            // Expects the object returned by updateOne on a transfer record. A null value is
            // ignored.
            DynamicObject empPosOrgRelDyobj = (DynamicObject) returnEmpPosOrgRelObj;
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposinfo");

            // 员工任职信息
            DynamicObject empPosInfoDyobj = serviceHelper.queryOne(empPosOrgRelDyobj.get("empposinfo.id"));
            if(null != empPosInfoDyobj) {
                // 最新的截止时间
                empPosInfoDyobj.set("posenddate", empPosOrgRelDyobj.get("posenddate"));
                BaseDataHistoryFacade facade = new BaseDataHistoryFacade(empPosInfoDyobj.getDataEntityType().getName());
                DynamicObject newHisDynamicObject = facade.copyCurrDyToHisDy(empPosInfoDyobj);
                List<DynamicObject> hisDys = new ArrayList<>(1);
                hisDys.add(newHisDynamicObject);
                List<DynamicObject> newHisDys = facade.batchSaveAndConfirmDataHis(hisDys, "delete");

                // The same rule applies as for the transfer record: the position record is saved
                // only when a history version was created, with vid pointing to it.
                if (!CollectionUtils.isEmpty(newHisDys)) {

                    // 每次更新都要更新一下历史数据
                    empPosInfoDyobj.set("vid", newHisDys.get(0).get("id"));
                    serviceHelper.updateOne(empPosInfoDyobj);
                }
            }
        }
    }

    /**
     * 获取人员信息数据的改变的详细描述
     * @param view
     * @param pageCache
     */
    public static String getDataChangeDesc(IFormView view, SWCPageCache pageCache) {

        List<String> changeDesc = new ArrayList<String>(2);

        // The id of the position sub-view comes from the outer page cache. The entry sub-view's id
        // comes from the sub-view's own page cache.
        String empPosinfoPageId = pageCache.get("empposinfoflex", String.class);
        IFormView empPosInfoView = view.getView(empPosinfoPageId);
        if(null != empPosInfoView) {
            // Any exception here is swallowed. Descriptions already collected are still joined and
            // returned, and a failure can leave the result empty.
            try {

                if(empPosInfoView.getModel().getDataChanged()) {
                    String empPosInfoDesc = empPosInfoView.getModel().getChangeDesc();
                    if(!SWCStringUtils.isEmpty(empPosInfoDesc)){
                        changeDesc.add(empPosInfoDesc);
                    }
                }

                SWCPageCache empPosInfoCache = new SWCPageCache(empPosInfoView);
                String empPosInfoEntPageId = empPosInfoCache.get("empposinfoentflex", String.class);
                // The entry view is looked up through the outer view, not through the position
                // sub-view.
                IFormView empPosInfoEntView = view.getView(empPosInfoEntPageId);
                if(null != empPosInfoEntView) {

                    if(empPosInfoEntView.getModel().getDataChanged()){
                        String empPosInfoEntDesc = empPosInfoEntView.getModel().getChangeDesc();
                        if(!SWCStringUtils.isEmpty(empPosInfoEntDesc))
                        changeDesc.add(empPosInfoEntDesc.split("：")[1]);
                    }
                }
            }catch (Exception ignored) {

            }
        }

        // Joins the parts with a comma and returns an empty string when nothing changed.
        return String.join(",", changeDesc);
    }


    /**
     * 根据人员id，获取到人员的员工信息
     * @param personId: 人员ID
     */
    public static DynamicObject getPersonalInfoDyobj(Object personId) {

        // Loads only the company join date and service start date for the person, or null when the
        // person has no personal info record.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_personalinfo");
        QFilter qFilter = new QFilter("person.id", "=", personId);
        return serviceHelper.queryOne("joincompanydate, beginservicedate", new QFilter[]{qFilter});
    }
}
