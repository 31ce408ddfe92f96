-- Makes the database, its user and the table that ScriptDeploymentService records scripts in.
-- Run once as the server's root: mysql < bootstrap.sql
CREATE DATABASE IF NOT EXISTS f27f;
CREATE USER IF NOT EXISTS 'f27f'@'localhost' IDENTIFIED BY 'f27f';
CREATE USER IF NOT EXISTS 'f27f'@'127.0.0.1' IDENTIFIED BY 'f27f';
GRANT ALL PRIVILEGES ON f27f.* TO 'f27f'@'localhost';
GRANT ALL PRIVILEGES ON f27f.* TO 'f27f'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS f27f.db_script (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    version INT NOT NULL
);
