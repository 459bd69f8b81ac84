-- Calculation details: one row per calc row run by a calculation record (FRECORDID = the hsas_calrecord id),
-- FCALSTATUS '2' = failed, FFAILTYPE the kind of failure.
CREATE TABLE T_HSAS_CALDETAIL (
    FID BIGINT NOT NULL PRIMARY KEY,
    FRECORDID BIGINT DEFAULT 0,
    FCALTABLEID BIGINT DEFAULT 0,
    FCALSTATUS CHAR(1) DEFAULT '0',
    FFAILTYPE VARCHAR(20) DEFAULT ' '
)
