/*
 * Holds one person's file attributes and decides whether that person falls inside a range given as
 * a serialized filter condition. Callers fill the private fields through the nested Builder, then
 * call isMatch. isMatch deserializes the condition into a FilterCondition, converts it to a
 * QFilter and evaluates it in memory against a DynamicObject that toDynamicObject builds fresh on
 * every call. In that object each attribute is stored under the dotted field path a filter row
 * names, so filter field names and property names must be the same strings.
 */
package kd.swc.hsas.common.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 人员的档案信息，用于判断人员是否在账户使用配置的人员范围内。
 * 过滤条件的字段名取人员（hsas_person）及发薪档案（hsas_salaryfile）上读取该值的字段路径，如 personalinfo.gender、payrollgroup.name。
 */
public class PersonRangeDTO {

    /**
     * All fields stay null until a Builder setter assigns them; toDynamicObject copies nulls
     * unchanged, so an unset attribute reaches the filter as a null property value.
     */
    private String empNumber;
    private String nationalityName;
    private String gender;
    private String marriageStatusName;
    private String companyName;
    private String adminorgName;
    private Date joinCompanyDate;
    private Date entryDate;
    private String enterpriseName;
    private Boolean isPrimary;
    private String laborrelTypeName;
    private String laborrelStatusName;
    private String jobName;
    private String jobLevelName;
    private String jobGradeName;
    private String payrollgroupName;
    private String depcyTypeName;
    private String empgroupName;
    private String payrollregioName;

    /**
     * Private so that instances come only from Builder, whose setters write these fields directly.
     */
    private PersonRangeDTO() {
    }

    /**
     * 人员是否满足过滤条件
     * @param filterConditionJson 过滤条件（FilterCondition 的 JSON），无条件时不匹配
     * @return 是否匹配
     */
    public boolean isMatch(String filterConditionJson) {
        // The early return skips deserialization, so a range with no condition never matches
        // anybody.
        if (SWCStringUtils.isEmpty(filterConditionJson)) {
            return false;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        // The conversion may give null, and the next line checks for that before testing.
        QFilter filter = PermCommonUtil.getQFilterFromFilterCondition(null, condition);
        // The short-circuit turns a null filter into false; otherwise the filter is tested against
        // a newly built object, with null passed as the second argument.
        return filter != null && filter.test(toDynamicObject(), null);
    }

    private DynamicObject toDynamicObject() {
        // A new type is built on each call. Every dotted path becomes one simple property whose
        // name is the whole string, not a chain of references.
        DynamicObjectType type = new DynamicObjectType("hsas_person");
        // Sixteen text paths, one for each String field. A new attribute needs both a registration
        // here and a set call below with exactly the same path.
        register(type, String.class, "empnumber", "personalinfo.nationality.name", "personalinfo.gender",
                "personalinfo.marriagestatus.name", "empposinfo.company.name", "empposinfo.adminorg.name",
                "empposinfo.enterprise.name", "empposinfo.laborreltype.name", "empposinfoent.laborrelstatus.name",
                "empposinfoent.job.name", "empposinfoent.joblevel.name", "empposinfoent.jobgrade.name",
                "payrollgroup.name", "depcytype.name", "empgroup.name", "payrollregion.name");
        // The two date attributes are registered as Date so the filter compares them as dates, not
        // as text.
        register(type, Date.class, "personalinfo.joincompanydate", "empposinfo.entrydate");
        // Registered as Boolean rather than boolean, so isPrimary can reach the filter as null as
        // well as true or false.
        register(type, Boolean.class, "empposinfo.isprimary");
        // Created only after all registrations, so every set call below targets a property the
        // type already declares.
        DynamicObject person = new DynamicObject(type);
        person.set("empnumber", empNumber);
        person.set("personalinfo.nationality.name", nationalityName);
        person.set("personalinfo.gender", gender);
        person.set("personalinfo.marriagestatus.name", marriageStatusName);
        person.set("empposinfo.company.name", companyName);
        person.set("empposinfo.adminorg.name", adminorgName);
        person.set("personalinfo.joincompanydate", joinCompanyDate);
        person.set("empposinfo.entrydate", entryDate);
        person.set("empposinfo.enterprise.name", enterpriseName);
        person.set("empposinfo.isprimary", isPrimary);
        person.set("empposinfo.laborreltype.name", laborrelTypeName);
        person.set("empposinfoent.laborrelstatus.name", laborrelStatusName);
        person.set("empposinfoent.job.name", jobName);
        person.set("empposinfoent.joblevel.name", jobLevelName);
        person.set("empposinfoent.jobgrade.name", jobGradeName);
        person.set("payrollgroup.name", payrollgroupName);
        person.set("depcytype.name", depcyTypeName);
        person.set("empgroup.name", empgroupName);
        person.set("payrollregion.name", payrollregioName);
        return person;
    }

    /**
     * Registers each name as a DynamicSimpleProperty of the given class, with null as the third
     * constructor argument. Called three times above, once per value class.
     */
    private static void register(DynamicObjectType type, Class<?> propertyType, String... names) {
        for (String name : names) {
            type.registerSimpleProperty(new DynamicSimpleProperty(name, propertyType, null));
        }
    }

    /**
     * Every setter writes straight into the single DTO created with the builder and returns the
     * builder for chaining. build hands back that same instance, so setter calls made after build
     * still change the returned DTO, and a second build returns the same object.
     */
    public static class Builder {
        private final PersonRangeDTO dto = new PersonRangeDTO();

        public Builder setEmpNumber(String empNumber) {
            dto.empNumber = empNumber;
            return this;
        }

        public Builder setNationalityName(String nationalityName) {
            dto.nationalityName = nationalityName;
            return this;
        }

        public Builder setGender(String gender) {
            dto.gender = gender;
            return this;
        }

        public Builder setMarriageStatusName(String marriageStatusName) {
            dto.marriageStatusName = marriageStatusName;
            return this;
        }

        public Builder setCompanyName(String companyName) {
            dto.companyName = companyName;
            return this;
        }

        public Builder setAdminorgName(String adminorgName) {
            dto.adminorgName = adminorgName;
            return this;
        }

        public Builder setJoinCompanyDate(Date joinCompanyDate) {
            dto.joinCompanyDate = joinCompanyDate;
            return this;
        }

        public Builder setEntryDate(Date entryDate) {
            dto.entryDate = entryDate;
            return this;
        }

        public Builder setEnterpriseName(String enterpriseName) {
            dto.enterpriseName = enterpriseName;
            return this;
        }

        /**
         * Sets the isPrimary field, which toDynamicObject stores under empposinfo.isprimary.
         */
        public Builder setPrimary(Boolean isPrimary) {
            dto.isPrimary = isPrimary;
            return this;
        }

        public Builder setLaborrelTypeName(String laborrelTypeName) {
            dto.laborrelTypeName = laborrelTypeName;
            return this;
        }

        public Builder setLaborrelStatusName(String laborrelStatusName) {
            dto.laborrelStatusName = laborrelStatusName;
            return this;
        }

        public Builder setJobName(String jobName) {
            dto.jobName = jobName;
            return this;
        }

        public Builder setJobLevelName(String jobLevelName) {
            dto.jobLevelName = jobLevelName;
            return this;
        }

        public Builder setJobGradeName(String jobGradeName) {
            dto.jobGradeName = jobGradeName;
            return this;
        }

        public Builder setPayrollgroupName(String payrollgroupName) {
            dto.payrollgroupName = payrollgroupName;
            return this;
        }

        public Builder setDepcyTypeName(String depcyTypeName) {
            dto.depcyTypeName = depcyTypeName;
            return this;
        }

        public Builder setEmpgroupName(String empgroupName) {
            dto.empgroupName = empgroupName;
            return this;
        }

        public Builder setPayrollregioName(String payrollregioName) {
            dto.payrollregioName = payrollregioName;
            return this;
        }

        /**
         * Returns the shared instance without copying or checking for unset fields.
         */
        public PersonRangeDTO build() {
            return dto;
        }
    }
}
