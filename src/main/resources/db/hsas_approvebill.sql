-- Calculation approval bills (hsas_approvebill) and their calc rows (entry calentryentity: FID = the bill id,
-- FCALTABLEID the hsas_caltable id, FAUDITSTATUS '1' = to be audited again).
-- rows of hsas_approvebill
CREATE TABLE T_HSAS_APPROVEBILL (
    FID BIGINT NOT NULL PRIMARY KEY,
    FCALTASKID BIGINT DEFAULT 0
);
-- rows of hsas_approvebill.calentryentity
CREATE TABLE T_HSAS_APPROVEBILLENT (
    FENTRYID BIGINT NOT NULL PRIMARY KEY,
    FID BIGINT NOT NULL,
    FCALTABLEID BIGINT DEFAULT 0,
    FAUDITSTATUS CHAR(1) DEFAULT '0'
)
