-- Version: 1
CREATE TABLE t_deploy_value (v INT);
INSERT INTO t_deploy_value VALUES (1);
