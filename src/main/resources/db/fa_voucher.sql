-- Route "fa" (finance): general-ledger vouchers, and the intelligent-accounting tracker that links a source bill
-- (FSOURCEBILLID, e.g. a hsas_allotbill id) to the voucher built from it. FISPOST '1' = posted.
CREATE TABLE T_GL_VOUCHER (
    FID BIGINT NOT NULL PRIMARY KEY,
    FSOURCEBILLID BIGINT DEFAULT 0,
    FBILLSTATUS CHAR(1) DEFAULT 'A',
    FISPOST CHAR(1) DEFAULT '0'
);
CREATE TABLE T_AI_DAPTRACKER (
    FID BIGINT NOT NULL PRIMARY KEY,
    FSOURCEBILLID BIGINT DEFAULT 0,
    FVOUCHERID BIGINT DEFAULT 0
)
