-- Version: 1
CREATE TABLE t_deploy_after (id INT);
