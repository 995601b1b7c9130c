-- The table that SECE_server reads and writes, its columns in the order of its INSERT.
CREATE DATABASE IF NOT EXISTS SECE;
CREATE TABLE IF NOT EXISTS SECE.devices (
	ServiceName VARCHAR(255),
	ServiceType VARCHAR(255),
	ServiceIP VARCHAR(255),
	HostName VARCHAR(255),
	PORT VARCHAR(255),
	ServiceState VARCHAR(255)
);
