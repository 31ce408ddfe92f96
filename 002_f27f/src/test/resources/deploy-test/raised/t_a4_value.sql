-- Version: 2
INSERT INTO t_deploy_value VALUES (2);
