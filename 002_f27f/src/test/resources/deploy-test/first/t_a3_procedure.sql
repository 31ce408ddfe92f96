-- Version: 1
CREATE TABLE t_deploy_around (v INT);
INSERT INTO t_deploy_around VALUES (1);
DELIMITER $$
DROP PROCEDURE IF EXISTS t_deploy_proc$$
CREATE PROCEDURE t_deploy_proc()
BEGIN
    SELECT 1;
    SELECT 2;
END$$
DELIMITER ;
INSERT INTO t_deploy_around VALUES (2);
INSERT INTO t_deploy_around VALUES (3);
