-- Version: 1
DELIMITER $$
DROP PROCEDURE IF EXISTS t_deploy_proc$$
CREATE PROCEDURE t_deploy_proc()
BEGIN
    SELECT 1;
    SELECT 2;
END$$
