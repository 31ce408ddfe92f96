CREATE TABLE t_deploy_unversioned (id INT);
