-- Geo schema: locations, IP ranges (/24) and ISPs, filled by the program as it resolves addresses.
-- Made from the SQL in src/main/java, which names this schema with a fixed prefix.
SET NAMES utf8mb4;
CREATE DATABASE IF NOT EXISTS `erprev_geoloc` DEFAULT CHARACTER SET utf8mb4;
USE `erprev_geoloc`;

CREATE TABLE `ipby24` (
  `ip24` INT UNSIGNED NOT NULL,
  `ipdata` VARCHAR(255) DEFAULT '',
  `lat` INT DEFAULT 0,
  `lon` INT DEFAULT 0,
  `ispno` INT DEFAULT 0,
  PRIMARY KEY (`ip24`)
);

CREATE TABLE `isp` (
  `sn` INT NOT NULL AUTO_INCREMENT,
  `code` VARCHAR(255) DEFAULT '',
  `description` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`sn`)
);

CREATE TABLE `location` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `lat` INT DEFAULT 0,
  `lon` INT DEFAULT 0,
  `streetno` VARCHAR(255) DEFAULT '',
  `area` VARCHAR(255) DEFAULT '',
  `region` VARCHAR(255) DEFAULT '',
  `country` VARCHAR(255) DEFAULT '',
  PRIMARY KEY (`id`)
);
