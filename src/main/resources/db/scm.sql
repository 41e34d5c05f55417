-- The credit-control tables on the scm route.
CREATE TABLE t_ccm_globalconfig (fid BIGINT PRIMARY KEY, fkey VARCHAR(100), fvalue VARCHAR(255));
CREATE TABLE t_ccm_billstrategy (fid BIGINT PRIMARY KEY, fstatus CHAR(1), fissys CHAR(1), fentityid VARCHAR(100),
    freduceops VARCHAR(500), fincreaseops VARCHAR(500), fcheckops VARCHAR(500), fcloseops VARCHAR(500), funcloseops VARCHAR(500));
